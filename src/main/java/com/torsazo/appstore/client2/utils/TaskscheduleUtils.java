/*
 * Sends a message with a fixed what code to a Handler, once immediately and then every
 * scheduleTime milliseconds, from the Timer's own thread until cancelled.
 */
package com.torsazo.appstore.client2.utils;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class TaskscheduleUtils {

	
	private Handler handler;
	private int what;
	private long scheduleTime;
	private Timer timer = new Timer();  //设置一个定时器
	
	public TaskscheduleUtils(Handler handler, int what, long scheduleTime){
		this.handler = handler;
		this.what = what;
		this.scheduleTime = scheduleTime;
	}
	
	/**
	 * Each call adds another task to the same Timer; once cancelled, the Timer rejects new tasks
	 * with IllegalStateException, and scheduleTime must be positive.
	 */
	public void addTaskSchedule(){
		// 设置定时器，立即执行run()中的内容，然后每隔scheduleTime毫秒执行一次。
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = what;
				handler.sendMessage(msg);
			}
		}, 0, scheduleTime);
	}
	
	public void cancelTaskSchedule(){
		timer.cancel();
	}
}
