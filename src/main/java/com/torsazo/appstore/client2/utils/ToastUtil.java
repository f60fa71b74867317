/*
 * Shows messages through one shared Toast that is created on first use and then reused, so a new
 * message replaces the one on screen rather than queuing behind it. Every call starts a new
 * thread, which posts the update to the main looper, where the toast is touched.
 */
package com.torsazo.appstore.client2.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 实现可连续弹出的Toast类
 */
public class ToastUtil {
	/**
	 * Bound to the main looper, so the posted runnables run on the UI thread whichever thread
	 * calls showMessage.
	 */
	static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Created from the Context of the first call and kept for the process; later calls change only
	 * its text, gravity and duration.
	 */
	static Toast toast = null;
	static Object synObj = new Object();
	
	
	public static void showMessage(final Context act, final String msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}
	
	
	public static void showMessage(final Context act, final int msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}
	
	
	public static void showMessage(final Context act, final String msg, final int len) {
		
		new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
							if (toast != null) {
								
								toast.setText(msg);
								toast.setGravity(Gravity.BOTTOM, 0, 0);
								toast.setDuration(len);
							} else {
							
								toast = Toast.makeText(act, msg, len);
								toast.setGravity(Gravity.BOTTOM, 0, 0);
							}
							toast.show();
						}
					}
				});
			}
		}).start();
	}
	
	
	public static void showMessage(final Context act, final int msg, final int len) {
		
		new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
							if (toast != null) {
								
								toast.setText(msg);
								
								// Resource-id messages are centred, while String messages sit at
								// the bottom.
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.setDuration(len);
							} else {
							
								toast = Toast.makeText(act, msg, len);
								toast.setGravity(Gravity.CENTER, 0, 0);
							}
							toast.show();
						}
					}
				});
			}
		}).start();
	}
}
