/*
 * Activity that only displays the share layout; it has no logic or state of its own.
 */
package com.torsazo.appstore.client2.activities;

import android.app.Activity;
import android.os.Bundle;

import com.torsazo.appstore.client2.R;

/**
 * 分享
 */
public class ShareActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
	}
}
