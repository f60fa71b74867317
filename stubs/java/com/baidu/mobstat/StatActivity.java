/*
 * Stand-in for the analytics SDK's StatActivity, which no package registry serves:
 * a plain Activity base with no statistics.
 */
package com.baidu.mobstat;

import android.app.Activity;

public class StatActivity extends Activity {
}
