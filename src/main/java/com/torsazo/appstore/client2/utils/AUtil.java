/*
 * Toggles the soft keyboard through the application context's InputMethodManager after a short
 * delay, on a one-shot Timer whose task cancels that timer once it has run.
 */
package com.torsazo.appstore.client2.utils;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.torsazo.appstore.client2.MainApplication;

import java.util.Timer;
import java.util.TimerTask;

public class AUtil {
	
	/**
	 * Waits 100 ms, then toggles with no show flags; if the keyboard is up, HIDE_IMPLICIT_ONLY
	 * hides it only when it was shown implicitly.
	 */
	public static void showVirturalKeyboard() {
		Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) MainApplication.getMainApplication().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
				// Cancelling inside the task lets the Timer thread end after this single run.
				timer.cancel();
			}
		};
		timer.schedule(timerTask, 100);
	}
	
	/**
	 * Same one-shot toggle after 50 ms, but with HIDE_NOT_ALWAYS, which hides unless the keyboard
	 * was forced open.
	 */
	public static void ForbidVirturalKeyboard() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) MainApplication.getMainApplication().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
				}
				timer.cancel();
			}

		}, 50);
	}
}
