/*
 * Describes one order for a DownloadRunnable: an action, the first byte offset, the byte count,
 * and a delay in milliseconds slept after each chunk passed to the callback.
 */
package com.torsazo.appstore.client2.download;

public class DownloadJob {
	public static final int DOWNLOADJOB_ACTION_START = 1;
	public static final int DOWNLOADJOB_ACTION_PAUSE = 2;
	public static final int DOWNLOADJOB_ACTION_CONTINUE = 3;
	public static final int DOWNLOADJOB_ACTION_STOP = 4;
	
	/**
	 * The default is pause, so a DownloadRunnable given an untouched job keeps waiting instead of
	 * downloading.
	 */
	private int mAction = DOWNLOADJOB_ACTION_PAUSE;
	private int mStart;
	private int mLength;
	private int mDelay;

	public DownloadJob(){		
	}
	public DownloadJob(int action, int start, int length, int delay){
		mAction = action;
		mStart = start;
		mLength = length;
		mDelay = delay;
	}
	
	public void setAction(int action){
		mAction = action;
	}
	public int getAction(){
		return mAction;
	}
	public void setStart(int start){
		mStart = start;
	}
	public int getStart(){
		return mStart;
	}
	public void setLength(int length){
		mLength = length;
	}
	public int getLength(){
		return mLength;
	}
	public void setDelay(int delay){
		mDelay = delay;
	}
	public int getDelay(){
		return mDelay;
	}
}
