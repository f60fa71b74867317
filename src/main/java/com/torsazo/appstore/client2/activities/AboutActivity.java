/*
 * Shows the about layout with this app's installed version name filled into its second child.
 */
package com.torsazo.appstore.client2.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsazo.appstore.client2.R;

/**
 * 关于：显示应用商店的版本
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewGroup about = (ViewGroup) View.inflate(this, R.layout.about, null);
		try {
			// Reads this app's own version. If the package lookup fails, the version text is not
			// set, but the layout is still shown.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			// 第二个子视图显示版本号
			((TextView) about.getChildAt(1)).setText(getString(R.string.version_msg, versionName));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		setContentView(about);
	}
}
