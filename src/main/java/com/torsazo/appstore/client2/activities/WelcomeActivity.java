/*
 * Shows the welcome layout and, one second after creation, runs a startup chain: a network check,
 * an update check, a server connect, a navigation request, and finally MainActivity. The
 * controllers report back through onCheckUpdate and onQuestNavigations, and the update dialog
 * reports back through doConfirmClick, doCancelClick and doQuitClick. A failure at any step ends
 * in getDialog with a negative code, and that dialog's only button finishes the activity.
 * appStoreClient is set only when an update is offered, and doCancelClick reads it.
 */
package com.torsazo.appstore.client2.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.baidu.mobstat.StatService;
import com.torsazo.appstore.client2.R;
import com.torsazo.appstore.client2.api.listener.DefaultErrorListener;
import com.torsazo.appstore.client2.api.model.Server;
import com.torsazo.appstore.client2.api.model.bean.AppStoreClient;
import com.torsazo.appstore.client2.controller.LaunchController;
import com.torsazo.appstore.client2.controller.LaunchControllerListener;
import com.torsazo.appstore.client2.controller.NavigationsController;
import com.torsazo.appstore.client2.controller.NavigationsControllerListener;
import com.torsazo.appstore.client2.controller.NetWorkController;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class WelcomeActivity extends Activity implements
		LaunchControllerListener, NavigationsControllerListener,
		UpdateDialogFragment.UpdateDialogClickListener {

	/**
	 * Both controllers are obtained in onCreate with this activity passed as their listener, so
	 * their results come back through the callback methods below.
	 */
	private LaunchController mlaunchcontroller = null;
	private NavigationsController mnavigationsController = null;
	private final String TAG = "WelcomeActivity";
	private final int MESSAGE_INIT = 1;
	private Handler mhandle = null;
	private AppStoreClient appStoreClient = null;

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);
		mlaunchcontroller = LaunchController.getInstance(
				getApplicationContext(), this);
		mnavigationsController = NavigationsController.getInstance(
				getApplicationContext(), this);

		// The Handler is built in onCreate on the main thread, so Init and everything it starts
		// run on the UI thread.
		mhandle = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MESSAGE_INIT:
					Init();
					break;
				}
			}
		};
		// The 1000 ms delay keeps the welcome layout on screen for at least a second before any
		// network work begins.
		mhandle.sendEmptyMessageDelayed(MESSAGE_INIT, 1000);

	}

	private void Init() {
		NetWorkController mnetWorkController = new NetWorkController(null, this);
		// Only the disconnected state stops the chain here; any other state goes on to the update
		// check, whose answer arrives in onCheckUpdate.
		if (mnetWorkController.checkNetWorkState() == NetWorkController.NETWORK_NOT_CONNECT) {
			getDialog(-1);
		} else {
			mlaunchcontroller.checkUpdate();
		}
	}

	/**
	 * The codes are -1 for no network, -2 for a failed navigation request and -3 for a failed
	 * connect. Any other value sets no message, so only the title shows.
	 */
	public void getDialog(int result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (result) {
		case -1:
			builder.setMessage(getResources()
					.getString(R.string.net_connect_fail));
			break;
		case -2:
			builder.setMessage(getResources()
					.getString(R.string.navgationtip));
			break;
		case -3:
			builder.setMessage(getResources()
					.getString(R.string.deviceRegister_fail));
			break;	
		}
		builder.setTitle(getResources().getString(R.string.presentation));
		builder.setPositiveButton(
				getResources().getString(R.string.confirm),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						doQuitClick();
					}
				});
		AlertDialog dialog = builder.create();
		// The dialog cannot be cancelled, so the back key cannot dismiss it; the confirm button is
		// the only way out, and it always finishes the activity.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	public void checkConnect(){
		Response.Listener<JSONObject> connectListener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Server apiReturn = Server.parseJsonObject(response, null);
				String status = apiReturn.getServer().getResponse().getResult();
				// The status must equal RESULT_SUCCEEDED, ignoring case; any other text shows the
				// -3 dialog, and the navigation answer comes back in onQuestNavigations.
				if(!status.equalsIgnoreCase("RESULT_SUCCEEDED")){
					getDialog(-3);
				}else{
					//没有问题
					mnavigationsController.requestNavagations();
				}
			}

		};

		Response.ErrorListener mErrorListener = new DefaultErrorListener(
				WelcomeActivity.this) {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Calling super first shows the default toast and logs the error, and then the -3
				// dialog follows.
				super.onErrorResponse(error);
				getDialog(-3);
			}
		};
		mlaunchcontroller.connect(connectListener,mErrorListener); 
	}
	
	@Override
	public void onCheckUpdate(boolean bnewVersion) {
		if (!bnewVersion) {
			checkConnect();
		} else {
			// 新的版本
			appStoreClient = mlaunchcontroller.getmClientapp();
			UpdateDialogFragment pdf = UpdateDialogFragment.newInstance(
					appStoreClient, this, this);
			pdf.show(getFragmentManager(), TAG);
		}
	}

	@Override
	public void onQuestNavigations(boolean bresult) {
		Log.d(TAG, " navgation result is" + bresult);
		if (bresult)
			startMainActivity();
		else {
			getDialog(-2);
		}
	}

	@Override
	public void onQuestNavigationApps(String command, boolean bresult) {
	}

	@Override
	public void finish() {
		Log.d(TAG, "finish()调用");
		super.finish();
	}

	/**
	 * The override does not call super, so no instance state is written for this screen.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		// Finishing after the start removes the welcome screen, so pressing back in MainActivity
		// does not return here.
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

	@Override
	protected void onDestroy() {
		// A screen closed within its first second runs no Init.
		mhandle.removeMessages(MESSAGE_INIT);
		super.onDestroy();
	}

	@Override
	public void doConfirmClick() {
		// Confirming continues startup just as if no new version existed.
		onCheckUpdate(false);
	}

	@Override
	public void doCancelClick() {
		// Only an enforcement value of exactly 1 makes cancel quit the app; null or any other
		// value, such as 0, continues startup.
		if (appStoreClient.getIsEnforcement() != null && appStoreClient.getIsEnforcement() == 1) {
			doQuitClick();
		} else {
			onCheckUpdate(false);
		}
	}

	@Override
	public void doQuitClick() {
		finish();
	}

}
