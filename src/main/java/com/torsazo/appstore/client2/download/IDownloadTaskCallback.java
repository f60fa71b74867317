/*
 * Contract between a download task and its owner: notifyEvent carries an action code and a result
 * code, and notifyProgress carries byte counts, speed and remaining time. GeneralDownloadManager
 * maps each result to a STATE_ERR_ code and each action to a hook.
 */
package com.torsazo.appstore.client2.download;

public interface IDownloadTaskCallback {

	// events of download tasks...
    public static final int DOWNLOADTASK_ACTION_INITIALIZED = 1;
    public static final int DOWNLOADTASK_ACTION_START = 2;
    public static final int DOWNLOADTASK_ACTION_PAUSE = 3;
    public static final int DOWNLOADTASK_ACTION_RUN = 4;
    public static final int DOWNLOADTASK_ACTION_RESUME = 5;
    public static final int DOWNLOADTASK_ACTION_STOP = 6;
    public static final int DOWNLOADTASK_ACTION_FINISH = 7;
    
    
    // results of download tasks...
    public static final int DOWNLOADTASK_RESULT_OK = 0;
    public static final int DOWNLOADTASK_RESULT_FAIL_NETWORK = 1;
    public static final int DOWNLOADTASK_RESULT_FAIL_FILEIO = 2;
    public static final int DOWNLOADTASK_RESULT_FAIL_STATE = 3;
    public static final int DOWNLOADTASK_RESULT_FAIL_OTHERS = 4;
    public static final int DOWNLOADTASK_RESULT_FAIL_NOSPACE = 5;

    /**
     * freshDB true asks the receiver to store completed in the task's database record.
     */
    public void notifyProgress(long id, int total, int completed, int avgSpeed, int remainTimes,boolean freshDB);

    public void notifyEvent(long id, int action, int result);
    
}
