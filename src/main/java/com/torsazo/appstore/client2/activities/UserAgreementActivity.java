/*
 * Shows agreement text passed in the "agree" extra in a scrollable view and, when the button is
 * clicked, returns whether the checkbox is ticked. The same "agree" key carries text going in and
 * a boolean coming back.
 */
package com.torsazo.appstore.client2.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.torsazo.appstore.client2.R;

public class UserAgreementActivity extends Activity {
	private CheckBox mcheckbox;
	private final String TAG = "UserAgreementActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_manager_agreement);

		TextView textView = (TextView) findViewById(R.id.usermanager_agreecontent);
		Intent intent = getIntent();
		if (intent != null) {
			String agreementContent = (String) intent.getExtra("agree");
			textView.setText(agreementContent);
		}

		// Lets the TextView scroll its own content, so long agreement text is readable without an
		// enclosing ScrollView.
		textView.setMovementMethod(ScrollingMovementMethod.getInstance());

		mcheckbox = (CheckBox) findViewById(R.id.usermanager_agreecheckBox);
		ImageButton btn = (ImageButton) findViewById(R.id.usermanager_agreebtn);
		btn.requestFocus();
		btn.setOnFocusChangeListener(new FocusLargeSmallChangeListener(this));
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				onAgreeClick();

			}
		});

	}

	private void onAgreeClick() {
		Intent intent = new Intent();
		// The result is sent with code 100 and the checkbox state under "agree", so the caller
		// reads a boolean; finish() then closes the screen.
		intent.putExtra("agree", mcheckbox.isChecked());
		setResult(100, intent);
		finish();
	}

	public void onResume() {
		super.onResume();
		StatService.onResume(this);
	}

	public void onPause() {
		super.onPause();
		StatService.onPause(this);
	}
}
