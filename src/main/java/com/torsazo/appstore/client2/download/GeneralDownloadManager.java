/*
 * Runs download commands for a subclass's request type T on one background HandlerThread, keyed by
 * the URL that getResURL returns. Public methods only queue a message, and ManagerTaskHandler
 * later runs the matching taskXxx step; results reach the subclass through the overridable on*
 * hooks, each with a STATE_ERR_ code. Each live DownloadTask sits in mDownloadTasks, and its
 * record is kept through mDownloadDBOps so getRecoverObjs and taskRecover can rebuild it later.
 * Tasks report back through the single shared mDownloadTasksCallback, which maps a task id to its
 * URL and then to T through getObj before it calls a hook. Data is written to path + ".tmp" and
 * renamed to path when the finish event arrives.
 */
package com.torsazo.appstore.client2.download;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class GeneralDownloadManager<T> {

    private static final String TAG = GeneralDownloadManager.class.getSimpleName();

    /**
     * Holds one record per task: taskCreate creates it, progress updates it when freshDB is set,
     * taskDestroy deletes it, and taskRecover reads it back by URL.
     */
    private final DownloadDBOperator mDownloadDBOps;

    /**
     * Progress calls are serialized with each other and event calls with each other, each on its
     * own lock, so a progress report and an event can run at the same time.
     */
    private Object notifyProgressLock = new Object();
    private Object notifyEventLock = new Object();

    /**
     * Live tasks, guarded by synchronizing on the list itself because hasTask, getTask and the
     * callbacks may run on threads other than the manager thread; taskCreate and taskRecover
     * refuse a URL already present, so each URL appears at most once.
     */
    private final List<DownloadTask> mDownloadTasks = new LinkedList<DownloadTask>();

    /**
     * Registered on every task in taskCreate and taskRecover and unregistered in taskDestroy;
     * tasks identify themselves only by their database id.
     */
    private final IDownloadTaskCallback mDownloadTasksCallback = new IDownloadTaskCallback() {

        @Override
        public void notifyProgress(long id, final int total,
                final int completed, final int avgSpeed, final int remainTimes, boolean freshDB) {
            // If the id is no longer in the list (for example after taskDestroy) or getObj returns
            // null, the report is dropped, including the database update.
            synchronized (notifyProgressLock) {
                synchronized (mDownloadTasks) {
                    String url = null;
                    T obj = null;
                    synchronized (mDownloadTasks) {
                        Iterator<DownloadTask> i = mDownloadTasks.iterator();
                        while (i.hasNext()) {
                            DownloadTask dc = i.next();
                            if (dc.getId() == id) {
                                url = dc.getURL();
                                break;
                            }
                        }
                        if (null != url) {
                            obj = getObj(url);
                        }
                    }
                    if (obj != null) {
                        // The task decides through freshDB when a write is worth doing; only the
                        // completed count is stored, so a recovered task resumes from the last
                        // written value, not the last reported one.
                        if(freshDB){
                            mDownloadDBOps.updateTaskRecord(id, completed);
                        }
                        onProgress(obj, STATE_ERR_OK, total, completed, avgSpeed, remainTimes);
                    }
                }
            }
        }

        @Override
        public void notifyEvent(long id, int action, int result) {
            // Unknown result codes fall to STATE_ERR_TASK_OTHERS, the same as
            // DOWNLOADTASK_RESULT_FAIL_OTHERS.
            int err=0;
            switch(result){
            case IDownloadTaskCallback.DOWNLOADTASK_RESULT_OK:
                err=STATE_ERR_OK;
                break;
            case IDownloadTaskCallback.DOWNLOADTASK_RESULT_FAIL_STATE:
                err=STATE_ERR_TASK_STAGE;
                break;
            case IDownloadTaskCallback.DOWNLOADTASK_RESULT_FAIL_FILEIO:
                err=STATE_ERR_TASK_FILEIO;
                break;
            case IDownloadTaskCallback.DOWNLOADTASK_RESULT_FAIL_NETWORK:
                err=STATE_ERR_TASK_NETWORK;
                break;
            case IDownloadTaskCallback.DOWNLOADTASK_RESULT_FAIL_NOSPACE:
                err=STATE_ERR_TASK_NO_SPACE;
                break;
            case IDownloadTaskCallback.DOWNLOADTASK_RESULT_FAIL_OTHERS:
                err=STATE_ERR_TASK_OTHERS;
                break;
                default:
                    err=STATE_ERR_TASK_OTHERS;
                    break;
            }
            // Lock order is notifyEventLock, then mDownloadTasks; the hooks run after the list
            // lock is released but while the event lock is still held.
            synchronized (notifyEventLock) {
                String url = null;
                T obj = null;
                DownloadTask myDT = null;
                synchronized (mDownloadTasks) {
                    Iterator<DownloadTask> i = mDownloadTasks.iterator();
                    while (i.hasNext()) {
                        DownloadTask dc = i.next();
                        if (dc.getId() == id) {
                            url = dc.getURL();
                            myDT = dc;
                            break;
                        }
                    }
                    if (null != url) {
                        obj = getObj(url);
                    }
                }

                if (obj != null) {
                    // DOWNLOADTASK_ACTION_RUN has no case and is dropped; both INITIALIZED and
                    // START reach onStart.
                    switch (action) {
                    case IDownloadTaskCallback.DOWNLOADTASK_ACTION_INITIALIZED:
                        onStart(obj, err);
                        break;
                    case IDownloadTaskCallback.DOWNLOADTASK_ACTION_FINISH:
                        // move the finished .tmp file to its final path
                        if(myDT!=null){
                            File tmpFile = new File(myDT.getPath()+".tmp");
                            File realFile = new File(myDT.getPath());
                            Log.d("alice","tmpFile:"+tmpFile.exists());
                            Log.d("alice","realFile:"+realFile.exists());
                            // The rename runs when the .tmp file exists, replacing any file
                            // already at the final path, or when nothing is at the final path; it
                            // is skipped only when .tmp is gone and the final file exists, as
                            // after an earlier finish already renamed it.
                            if(tmpFile.exists() || !realFile.exists()){
                                Log.d("alice", ".tmp文件重命名为.apk文件  --->  START");
                                realFile.delete();
                                boolean renameTo = tmpFile.renameTo(realFile);
                                Log.d("alice", ".tmp文件重命名为.apk文件  --->  END  --->  renameTo:"+renameTo);
                            }else{
                                Log.d("alice", "Do Nothing");
                            }
                        }
                        // onFinish is passed STATE_ERR_OK whatever the mapped result or the
                        // outcome of the rename.
                        onFinish(obj, STATE_ERR_OK);
                        break;
                    case IDownloadTaskCallback.DOWNLOADTASK_ACTION_PAUSE:
                        onPause(obj, err);
                        break;
                    case IDownloadTaskCallback.DOWNLOADTASK_ACTION_RESUME:
                        onResume(obj, err);
                        break;
                    case IDownloadTaskCallback.DOWNLOADTASK_ACTION_START:
                        onStart(obj, err);
                        break;
                    case IDownloadTaskCallback.DOWNLOADTASK_ACTION_STOP:
                        onStop(obj, err);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Started in the constructor; its looper drives mManagerTaskHandler.
     */
    private HandlerThread mManagerHandleThread;

    /**
     * Runs each taskXxx on the manager thread, one message at a time and in the order sent, so the
     * blocking HTTP request and file allocation in taskCreate stay off the caller's thread.
     */
    private final class ManagerTaskHandler extends Handler {

        public ManagerTaskHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case STATE_TASK_CREATE:
                taskCreate((T) msg.obj);
                break;
            case STATE_TASK_START:
                taskStart((T) msg.obj);
                break;
            case STATE_TASK_PAUSE:
                taskPause((T) msg.obj);
                break;
            case STATE_TASK_RESUME:
                taskResume((T) msg.obj);
                break;
            case STATE_TASK_STOP:
                taskStop((T) msg.obj);
                break;
            case STATE_TASK_DESTROY:
                // An exception from taskDestroy is printed rather than left to escape
                // handleMessage on the looper thread.
                try {
                    taskDestroy((T) msg.obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case STATE_TASK_RECOVER:
                taskRecover((T) msg.obj);
                break;
            case STATE_TASK_RESET:
                taskReset((T) msg.obj);
                break;
            case STATE_TASK_WAIT:
            	taskWait((T) msg.obj);
            default:
                break;
            }
        }
    }

    /**
     * Message codes; STATE_TASK_NO, RUN and FINISHED have no case in handleMessage and are ignored
     * if sent.
     */
    public static final int STATE_TASK_NO = 0x00;
    public static final int STATE_TASK_CREATE = 0x01;
    public static final int STATE_TASK_START = 0x02;
    public static final int STATE_TASK_RUN = 0x03;
    public static final int STATE_TASK_PAUSE = 0x04;
    public static final int STATE_TASK_RESUME = 0x05;
    public static final int STATE_TASK_STOP = 0x06;
    public static final int STATE_TASK_DESTROY = 0x07;
    public static final int STATE_TASK_FINISHED = 0x08;
    public static final int STATE_TASK_RECOVER = 0x09;
    public static final int STATE_TASK_RESET = 0x0A;
    public static final int STATE_TASK_WAIT = 0x00B;

    /**
     * Error codes handed to the on* hooks; 100 means success, and 105 to 109 mirror the task
     * result codes mapped in notifyEvent.
     */
    public static final int STATE_ERR_OK = 100;

    public static final int STATE_ERR_INVALID_ARG = 101;

    public static final int STATE_ERR_TASK_EXISTED = 102;
    public static final int STATE_ERR_TASK_NOT_EXISTED = 103;
    public static final int STATE_ERR_TASK_GET_SIZE = 104;
    public static final int STATE_ERR_TASK_NETWORK = 105;
    public static final int STATE_ERR_TASK_FILEIO = 106;
    public static final int STATE_ERR_TASK_STAGE = 107;
    public static final int STATE_ERR_TASK_NO_SPACE = 108;
    public static final int STATE_ERR_TASK_OTHERS = 109;


    /**
     * The handler exists once this returns, so every public command can be called right after
     * construction.
     */
    public GeneralDownloadManager(Context c, String dbName) {
        	mDownloadDBOps = new DownloadDBOperator(c, dbName);

            mManagerHandleThread = new HandlerThread(" DownloadManager process thread --> "+c.getPackageName());
            mManagerHandleThread.start();
            Looper looper = mManagerHandleThread.getLooper();
            mManagerTaskHandler = new ManagerTaskHandler(looper);
    }

    /**
     * Recovery is asynchronous: one STATE_TASK_RECOVER message per object from getRecoverObjs,
     * each answered later through onRecover.
     */
    public void recoverTasks() {
        List<T> objs = getRecoverObjs();
        synchronized (mDownloadTasks) {
            for (int i = 0, len = objs.size(); i < len; i++) {
                T obj = objs.get(i);
                Message message = mManagerTaskHandler.obtainMessage();
                message.what = STATE_TASK_RECOVER;
                message.obj = obj;
                mManagerTaskHandler.sendMessage(message);
            }
        }
    }

    private ManagerTaskHandler mManagerTaskHandler;

    /**
     * The hooks do nothing by default; they are called on the manager thread for command results
     * and on the thread that invokes the task callback for task events.
     */
    protected void onCreate(T obj, int errCode) {
        // do nothing here...
    }

    protected void onStart(T obj, int errCode) {
        // do nothing here...
    }

    protected void onPause(T obj, int errCode) {
        // do nothing here...
    }

    protected void onResume(T obj, int errCode) {
        // do nothing here...
    }

    protected void onStop(T obj, int errCode) {
        // do nothing here...
    }

    protected void onDestroy(T obj, int errCode) {
        // do nothing here...
    }

    protected void onFinish(T obj, int errCode) {
        // do nothing here...
    }

    /**
     * total and completed come from the live task when it already exists, from the database on
     * success, and are 0 on error.
     */
    protected void onRecover(T obj, int errCode, int total, int completed) {
        // do nothing here...
    }

    protected void onReset(T obj, int errCode) {
        // do nothing here...
    }
    
    protected void onWait(T obj, int errCode) {
    
    }

    /**
     * Called with STATE_ERR_OK for each progress report whose task still resolves through getObj.
     */
    protected void onProgress(T obj, int errCode, int total, int completed,
            int avgSpeed, int remainTimes) {
        // do nothing here...
    }

    /**
     * Maps a task URL back to the caller's object; returning null makes the callbacks drop that
     * notification.
     */
    protected abstract T getObj(String szUrl);

    /**
     * The URL is the only key used to find a task, so it must stay stable for the object's
     * lifetime.
     */
    protected abstract String getResURL(T obj);

    /**
     * Called after a successful create with the same URL that getResURL returned.
     */
    protected abstract void setResURL(T obj, String szUrl);

    /**
     * Final file path; the download itself goes to this path plus ".tmp".
     */
    protected abstract String getStoragePath(T obj);

    protected abstract List<T> getRecoverObjs();

    /**
     * Creation only fetches the size, allocates the file and records the task; nothing downloads
     * until startTask is sent.
     */
    public void createTask(T obj) {
    	Log.e("GeneralDownloadManager", "createTask");
        Message message = mManagerTaskHandler.obtainMessage();
        message.what = STATE_TASK_CREATE;
        message.obj = obj;
        mManagerTaskHandler.sendMessage(message);
    }

    public void startTask(T obj) {
    	Log.e("GeneralDownloadManager", "startTask");
        Message message = mManagerTaskHandler.obtainMessage();
        message.what = STATE_TASK_START;
        message.obj = obj;
        mManagerTaskHandler.sendMessage(message);
    }
    
    public void waitTask(T obj) {
    	Log.e("GeneralDownloadManager", "waitTask");
    	Message message = mManagerTaskHandler.obtainMessage();
    	message.what = STATE_TASK_WAIT;
    	message.obj = obj;
    	mManagerTaskHandler.sendMessage(message);
    }

    public void pauseTask(T obj) {
    	Log.e("GeneralDownloadManager", "pauseTask");
        Message message = mManagerTaskHandler.obtainMessage();
        message.what = STATE_TASK_PAUSE;
        message.obj = obj;
        mManagerTaskHandler.sendMessage(message);
    }

    public void resumeTask(T obj) {
    	Log.e("GeneralDownloadManager", "resumeTask");
        Message message = mManagerTaskHandler.obtainMessage();
        message.what = STATE_TASK_RESUME;
        message.obj = obj;
        mManagerTaskHandler.sendMessage(message);
    }

    public void resetTask(T obj) {
    	Log.e("GeneralDownloadManager", "resumeTask");
        Message message = mManagerTaskHandler.obtainMessage();
        message.what = STATE_TASK_RESET;
        message.obj = obj;
        mManagerTaskHandler.sendMessage(message);
    }

    public void stopTask(T obj) {
    	Log.e("GeneralDownloadManager", "stopTask");
        Message message = mManagerTaskHandler.obtainMessage();
        message.what = STATE_TASK_STOP;
        message.obj = obj;
        mManagerTaskHandler.sendMessage(message);
    }

    public void destroyTask(T obj) {
    	Log.e("GeneralDownloadManager", "destroyTask");
        Message message = mManagerTaskHandler.obtainMessage();
        message.what = STATE_TASK_DESTROY;
        message.obj = obj;
        mManagerTaskHandler.sendMessage(message);
    }

    /**
     * Read-only check that may run on any thread; it compares against the URLs of tasks already
     * added by taskCreate or taskRecover.
     */
    public boolean hasTask(T obj) {
        String url = getResURL(obj);
        synchronized (mDownloadTasks) {
            Iterator<DownloadTask> i = mDownloadTasks.iterator();
            while (i.hasNext()) {
                DownloadTask dt = i.next();
                if (dt.getURL().equals(url)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null when the object has no URL or no live task matches it.
     */
    public DownloadTask getTask(T obj) {
        String url = getResURL(obj);
        if (url == null)
            return null;
        return getTask(url);
    }

    /**
     * Linear search under the list lock, returning the first task whose URL equals szUrl.
     */
    private DownloadTask getTask(String szUrl) {
        synchronized (mDownloadTasks) {
            Iterator<DownloadTask> i = mDownloadTasks.iterator();
            while (i.hasNext()) {
                DownloadTask dt = i.next();
                if (dt.getURL().equals(szUrl)) {
                    return dt;
                }
            }
        }
        return null;
    }

    /**
     * Returns the Content-Length from a GET with a 5 s connect and a 20 s read timeout. It returns
     * 0 on any status other than 200/304 or on an exception, and -1 when no length is sent.
     * taskCreate rejects all of these, so the usable size tops out at Integer.MAX_VALUE bytes.
     */
    private int getTotalSize(String szUrl) {
        int size = 0;
        HttpURLConnection conn=null;
        try {
            URL url = new URL(szUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(20000);
            conn.setRequestMethod("GET");
            conn.connect();
            
            // A 304 is accepted too, and its Content-Length is returned as the size.
            if (conn.getResponseCode() == 200
                    || conn.getResponseCode() == 304) {
                size = conn.getContentLength();
                conn.disconnect();
                conn = null;
            } else {
                conn.disconnect();
                conn = null;
            }
        } catch (Exception e) {
             e.printStackTrace();
             size = 0;
        }
        // conn is still set only when an exception came after openConnection, so this closes that
        // connection.
        if(conn!=null){
            conn.disconnect();
        }
        return size;
    }

    /**
     * Checks run in order: argument, duplicate URL, remote size, file allocation; each failure
     * goes to onCreate with its own code. For example, a server sending no Content-Length gives -1
     * and STATE_ERR_TASK_GET_SIZE.
     */
    private void taskCreate(T obj) {
        if (obj == null) {
            onCreate(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        String url = getResURL(obj);
        String path = getStoragePath(obj);
        if ((url == null) || (path == null)) {
            onCreate(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        if (getTask(url) != null) {
            onCreate(obj, STATE_ERR_TASK_EXISTED);
            return;
        }
        int size = getTotalSize(url);
        if (size <= 0) {
             onCreate(obj, STATE_ERR_TASK_GET_SIZE);
            return;
        }
        
       String pathtmp=path+".tmp";
        // PrepareFile returns 1 for a full device, which maps to STATE_ERR_TASK_NO_SPACE, and 2
        // for any other failure, which maps to STATE_ERR_TASK_FILEIO.
        int prepareFile_result = PrepareFile(pathtmp, size);
        if (prepareFile_result != 0) {
        	if(prepareFile_result == 1){
                onCreate(obj, STATE_ERR_TASK_NO_SPACE);
        	}else{
                onCreate(obj, STATE_ERR_TASK_FILEIO);
        	}
            return;
        }


        // The record and task get the final path with 0 bytes completed; the ".tmp" suffix is
        // added only where the files are handled in this class.
        long id = mDownloadDBOps.createTaskRecord(url, path, size);
        DownloadTask newdt = new DownloadTask(id, url, size, 0, path);
        newdt.registerDownloadTaskCallback(mDownloadTasksCallback);
        synchronized (mDownloadTasks) {
            mDownloadTasks.add(newdt);
        }
        setResURL(obj, url);
        onCreate(obj, STATE_ERR_OK);
    }

    /**
     * Only failures are reported here; success arrives later as a START event from the task.
     */
    private void taskStart(T obj) {
        if (obj == null) {
            onStart(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        String url = getResURL(obj);
        if (url == null) {
            onStart(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        
        DownloadTask dt = getTask(url);
        if (dt == null) {
            onStart(obj, STATE_ERR_TASK_NOT_EXISTED);
            return;
        }

        dt.start();
    }
    /**
     * Touches no task and only validates the object; the errors are reported through onStart, and
     * success through onWait.
     */
    private void taskWait(T obj){
        if (obj == null) {
            onStart(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        String url = getResURL(obj);
        if (url == null) {
            onStart(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        onWait(obj,STATE_ERR_OK);
        return;
    }
    /**
     * Success is reported later by the task's PAUSE event; only lookup failures are reported here.
     */
    private void taskPause(T obj) {
        if (obj == null) {
            onPause(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        String url = getResURL(obj);
        if (url == null) {
            onPause(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        DownloadTask dt = getTask(url);
        if (dt == null) {
            onPause(obj, STATE_ERR_TASK_NOT_EXISTED);
            return;
        }
        dt.pause();
    }

   /**
    * The whole reset runs under the list lock, so no other thread sees the task between the file
    * removal and dt.reset().
    */
   private void taskReset(T obj) {
        if (obj == null) {
            onReset(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        String url = getResURL(obj);
        if (url == null) {
            onReset(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        synchronized (mDownloadTasks) {
            DownloadTask downloadTask = getTask(url);
            if (downloadTask == null) {
                onReset(obj, STATE_ERR_TASK_NOT_EXISTED);
                return;
            }
            // The .tmp file is deleted here and not allocated again.
            RemoveFile(downloadTask.getPath()+".tmp");
            // AppDownloadRequest objects with isDelete set also lose the finished file at the
            // final path.
            if(obj instanceof AppDownloadRequest){
            	AppDownloadRequest appRequest =(AppDownloadRequest) obj;
            	if(appRequest.isDelete()){
            		RemoveFile(downloadTask.getPath());
            	}
            }
            downloadTask.reset();
            onReset(obj, STATE_ERR_OK);
        }
    }

    /**
     * Success is reported later by the task's RESUME event.
     */
    private void taskResume(T obj) {
        if (obj == null) {
            onResume(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        String url = getResURL(obj);
        if (url == null) {
            onResume(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        DownloadTask dt = getTask(url);
        if (dt == null) {
            onResume(obj, STATE_ERR_TASK_NOT_EXISTED);
            return;
        }
        dt.resume();
    }

    /**
     * Success is reported later by the task's STOP event.
     */
    private void taskStop(T obj) {
        if (obj == null) {
            onStop(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        String url = getResURL(obj);
        if (url == null) {
            onStop(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        DownloadTask dt = getTask(url);
        if (dt == null) {
            onStop(obj, STATE_ERR_TASK_NOT_EXISTED);
            return;
        }
        dt.stop();
    }

    private void taskDestroy(T obj) {
        if (obj == null) {
            onDestroy(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        String url = getResURL(obj);
        if (url == null) {
            onDestroy(obj, STATE_ERR_INVALID_ARG);
            return;
        }
        DownloadTask dt = getTask(url);
        if (dt == null) {
            onDestroy(obj, STATE_ERR_TASK_NOT_EXISTED);
            return;
        }
        // The task is stopped before its files are deleted; the database record is removed next,
        // and only then is the task unregistered and taken out of the list, so late callbacks with
        // its id find nothing.
        dt.stop();
        //delete file.tmp res
        RemoveFile(dt.getPath()+".tmp");

        if(obj instanceof AppDownloadRequest){
        	AppDownloadRequest appRequest =(AppDownloadRequest) obj;
        	if(appRequest.isDelete()){
        		RemoveFile(dt.getPath());
        	}
        }
        mDownloadDBOps.deleteTaskRecord(dt.getId());
        
        dt.unregister(mDownloadTasksCallback);
        synchronized (mDownloadTasks) {
            mDownloadTasks.remove(dt);
        }
        onDestroy(obj, STATE_ERR_OK);
    }

    /**
     * A URL that is already live is answered with STATE_ERR_TASK_EXISTED and the live counts
     * instead of being loaded again.
     */
    private void taskRecover(T obj) {
        if (obj == null) {
            Log.e("onRecover", "STATE_ERR_INVALID_ARG1");
            onRecover(obj, STATE_ERR_INVALID_ARG, 0, 0);
            return;
        }
        String url = getResURL(obj);
        if (url == null) {
            Log.e("onRecover", "STATE_ERR_INVALID_ARG2");
            onRecover(obj, STATE_ERR_INVALID_ARG, 0, 0);
            return;
        }
        DownloadTask dt = getTask(url);
        if (dt != null) {
            Log.e("onRecover", "STATE_ERR_TASK_EXISTED");
            onRecover(obj, STATE_ERR_TASK_EXISTED, dt.getTotal(),
                    dt.getCompleted());
            return;
        }
        // Loads the task from the database by URL; a URL with no record gives
        // STATE_ERR_TASK_NOT_EXISTED.
        dt = mDownloadDBOps.recoverTask(url);
        if (dt == null) {
            Log.e("onRecover", "STATE_ERR_TASK_NOT_EXISTED");
            onRecover(obj, STATE_ERR_TASK_NOT_EXISTED, 0, 0);
            return;
        }
        dt.registerDownloadTaskCallback(mDownloadTasksCallback);
        synchronized (mDownloadTasks) {
            mDownloadTasks.add(dt);
        }
        Log.e("onRecover", "STATE_ERR_OK getTotal:"+dt.getTotal()+"getCompleted()" + dt.getCompleted());
        onRecover(obj, STATE_ERR_OK, dt.getTotal(), dt.getCompleted());
    }

    /**
     * Returns 0 on success, 1 when the device is full and 2 for any other failure, including size
     * <= 0. The full length is set up front, so a size of 1048576 yields a 1 MiB file and a lack
     * of space shows up at creation rather than mid-download.
     */
    private int PrepareFile(String szPath, int size) {
        int bFail = 0;
        if (size > 0) {
            Log.d("bob","file path is-->"+ szPath);
            RandomAccessFile randOut = null;
            try {
                File f = new File(szPath);
                f.createNewFile();
                randOut = new RandomAccessFile(f, "rw");
                randOut.setLength(size);
                randOut.close();
                randOut = null;
    			// Makes the file readable by every user; a failure here is only logged and still
    			// returns 0.
    			if (!f.setReadable(true, false)) {
    				Log.e("carol", "setReadable failed: " + szPath);
    			}
            } catch (Exception e) {
                e.printStackTrace();
                if (randOut != null) {
                    try {
                        randOut.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                // A full device is recognised only by this text in the exception message.
                if(e.getMessage() != null && e.getMessage().contains("No space left on device")){
                	bFail=1;
                }else{
                    bFail = 2;
                }
            }
        } else {
            bFail = 2;
        }
        return bFail;
    }
    
    /**
     * Free bytes on external storage, or 0 when it is not mounted; blockSize is a long, so the
     * product is computed in long, for example 1000 blocks × 4096 = 4096000.
     */
    public long getAvailableSize() {
    	long availableBlockSize = 0;
    	if ( Environment.getExternalStorageState().equals( 
    			Environment.MEDIA_MOUNTED) ){ 
    		File path = Environment.getExternalStorageDirectory(); 
    		StatFs stat = new StatFs(path.getPath()); 
    		long blockSize = stat.getBlockSize(); 
    		long availableBlocks = stat.getAvailableBlocks(); 
    		availableBlockSize = availableBlocks * blockSize;
    	}
    	
	    return availableBlockSize;
	} 
    
    /**
     * The result of delete() is not checked, so a failed removal goes unnoticed.
     */
    private void RemoveFile(String path){
    	File f = new File(path);
    	if(f.exists()){
        f.delete();
    	}
    }

}
