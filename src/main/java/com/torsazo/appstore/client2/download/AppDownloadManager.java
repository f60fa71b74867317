/*
 * Keeps one in-memory list of app download requests and mirrors it in a table in "appdowninfo.db",
 * while the base GeneralDownloadManager drives the transfers and calls back the on* hooks. Each
 * hook updates the request's state, keeps the list and database in step, and posts the event to
 * registered listeners. Progress goes to a separate set of progress listeners. When a task pauses,
 * stops or finishes, autoDownloadStart picks the first waiting request, so queued downloads run
 * one after another. A finished file that fails the package parse check is reset and restarted a
 * bounded number of times before the task is destroyed.
 */
package com.torsazo.appstore.client2.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageParser;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.appmanager.PackageUtil;
import com.torsazo.appstore.client2.controller.Configuration;

import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class AppDownloadManager extends GeneralDownloadManager<AppDownloadRequest> {
    private static final String TAG = "AppDownloadManager";
    private static AppDownloadManager mAppDownloadManager = null;
    /**
     * Counts failed integrity checks per actual download URL. It is static, so the count persists
     * across calls for the life of the process.
     */
    private static Hashtable<String, Integer> numOfInstall = new Hashtable<String, Integer>();
    private final List<AppDownloadRequest> mAppDownloadRequests = new LinkedList<AppDownloadRequest>();
    private AppInfoDBOperator mAppInfoDBOps = null;
    private final List<DownloadEventListener> mAppDownloadEventListeners = new LinkedList<DownloadEventListener>();
    private final List<DownloadProgressListener> mAppDownloadProgressListeners = new LinkedList<DownloadProgressListener>();

    private Context mContext;

    private long mlCommReqeustURLId;
    private String retURL;

    private AppDownloadManager(Context c) {
        super(c, "appdownstatus.db");

        mContext = c;

        mAppInfoDBOps = new AppInfoDBOperator(c, "appdowninfo.db");
    }

    /**
     * Lazily creates the single instance and runs recoverTasks once, on first creation only. Later
     * calls ignore the Context argument.
     */
    public static AppDownloadManager getDownLoadManager(Context c) {
        if (mAppDownloadManager == null) {
            mAppDownloadManager = new AppDownloadManager(c);
            mAppDownloadManager.recoverTasks();
        }
        return mAppDownloadManager;
    }

    /**
     * Returns false for null or for a listener already registered, so each event listener is
     * notified at most once per event.
     */
    public boolean addDownloadEventListener(DownloadEventListener listener) {
        boolean added = false;
        if (listener != null) {
            synchronized (mAppDownloadEventListeners) {
                if (!mAppDownloadEventListeners.contains(listener)) {
                    mAppDownloadEventListeners.add(listener);
                    added = true;
                }
            }
        }
        return added;
    }

    public boolean removeDownloadEventListener(DownloadEventListener listener) {
        boolean removed = false;
        if (listener != null) {
            synchronized (mAppDownloadEventListeners) {
                if (mAppDownloadEventListeners.contains(listener)) {
                    mAppDownloadEventListeners.remove(listener);
                    removed = true;
                }
            }
        }

        return removed;
    }

    /**
     * Listeners are called on the caller's thread while the listener list lock is held.
     */
    private void PostDownloadEvent(AppDownloadRequest appDownloadRequest, int action, int result) {
        synchronized (mAppDownloadEventListeners) {
            for (DownloadEventListener l : mAppDownloadEventListeners) {
                Log.v(TAG, "PostDownloadEvent, l=" + l);
                l.onReceiveDownloadEvent(appDownloadRequest, action, result);
            }
        }
    }

    /**
     * Unlike event listeners, duplicates are not filtered here, so a listener added twice receives
     * each progress update twice.
     */
    public boolean addDownloadProgressListener(DownloadProgressListener listener) {
        boolean added = false;
        if (listener == null) {
            added = false;
        } else {
            synchronized (mAppDownloadProgressListeners) {
                mAppDownloadProgressListeners.add(listener);
                added = true;
            }
        }
        return added;
    }
    
    public void removeAllDownloadProgressListener(){
        synchronized (mAppDownloadProgressListeners) {
            mAppDownloadProgressListeners.clear();
          }
    }

    private void PostDownloadProgress(AppDownloadRequest appDownloadRequest, long bytesTotal, long bytesCompleted, long speed, long remainTimes) {
        synchronized (mAppDownloadProgressListeners) {
            for (int i = 0; i < mAppDownloadProgressListeners.size(); i++) {
                mAppDownloadProgressListeners.get(i).updateProgress(appDownloadRequest, bytesTotal, bytesCompleted, speed, remainTimes);
            }
        }
    }

    /**
     * Matches by identity and returns true only when that exact instance was registered.
     */
    public boolean removeDownloadProgressListener(DownloadProgressListener listener) {
        if (listener == null) {
            return false;
        }

        synchronized (mAppDownloadProgressListeners) {
            for (int i = 0; i < mAppDownloadProgressListeners.size(); i++) {
                if (mAppDownloadProgressListeners.get(i) == listener) {
                    mAppDownloadProgressListeners.remove(listener);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first request in list order whose App has this package name, or null if none
     * matches.
     */
    public AppDownloadRequest getAppRequestByPackageName(String packageName) {
        AppDownloadRequest r = null;
        synchronized (mAppDownloadRequests) {
            for (AppDownloadRequest appDownloadRequest : mAppDownloadRequests) {
                if (appDownloadRequest.getApp().getPackageName().equals(packageName)) {
                    r = appDownloadRequest;
                    break;
                }
            }
        }
        return r;
    }

    public AppDownloadRequest getAppDownloadRequest(App app) {
        if (app != null) {
            synchronized (mAppDownloadRequests) {
                for (AppDownloadRequest appDownloadRequest : mAppDownloadRequests) {
                    if (appDownloadRequest.getApp().equals(app)) {
                        return appDownloadRequest;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Holds the request list lock for the whole loop, so hooks fired synchronously by startTask
     * wait on or re-enter that lock.
     */
    public void startAllDownloadTasks() {
        synchronized (mAppDownloadRequests) {
            for (AppDownloadRequest r : mAppDownloadRequests) {
                startTask(r);
            }
        }
    }

    /**
     * Starts every request except those of TYPE_USER, which are left for the user to start.
     */
    public void startAllDownloadBySystem() {
        synchronized (mAppDownloadRequests) {
            for (AppDownloadRequest r : mAppDownloadRequests) {
                if (r.getType() != AppDownloadRequest.TYPE_USER) {
                    startTask(r);
                }
            }
        }
    }

    public void stopAllDownloadTasks() {
        synchronized (mAppDownloadRequests) {
            for (AppDownloadRequest r : mAppDownloadRequests) {
                stopTask(r);
            }
        }
    }

    /**
     * For TYPE_ALL this returns the manager's own list rather than a copy, so the caller sees
     * later additions and removals. Any other type gets a new filtered list.
     */
    public List<AppDownloadRequest> getAllAppDownloadRequest(int type) {
        List<AppDownloadRequest> newAppRequests;
        if (type == AppDownloadRequest.TYPE_ALL) {
            return mAppDownloadRequests;
        } else {
            newAppRequests = new LinkedList<AppDownloadRequest>();
            synchronized (mAppDownloadRequests) {
                for (AppDownloadRequest r : mAppDownloadRequests) {
                    if (r.getType() == type) {
                        newAppRequests.add(r);
                    }
                }
            }
        }
        return newAppRequests;
    }

    /**
     * Destroying the task runs onDestroy, which drops the list entry and database record and
     * deletes the stored file.
     */
    public void deleteItemWhenUninstall(String pkgName) {
        AppDownloadRequest req = getAppRequestByPackageName(pkgName);
        if (req != null) {
            destroyTask(req);
        }
    }

    /**
     * Counts requests in the RUN, START or RESUME state. onPause compares this count with
     * Configuration.DOWN_THREAD_NUM before pulling in a waiting task.
     */
    public int getDownloadingTask() {
        int count = 0;
        synchronized (mAppDownloadRequests) {
            for (AppDownloadRequest r : mAppDownloadRequests) {
                if (STATE_TASK_RUN == r.getState()
                        || STATE_TASK_START == r.getState()
                        || STATE_TASK_RESUME == r.getState()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Returns the earliest waiting request in list order, which is creation or recovery order, so
     * the queue is first-in first-out.
     */
    public AppDownloadRequest getWaitingTask() {
        AppDownloadRequest currentWaitRequest = null;
        synchronized (mAppDownloadRequests) {
            for (AppDownloadRequest r : mAppDownloadRequests) {
                if (STATE_TASK_WAIT == r.getState()) {
                    currentWaitRequest = r;
                    break;
                }
            }
        }
        return currentWaitRequest;
    }

    @Override
    protected String getResURL(AppDownloadRequest o) {
        // The source URL comes from the App's download URI, while getObj matches on the URL later
        // stored by setResURL.
        return o.getApp().getDownloadUri();
    }

    @Override
    protected void setResURL(AppDownloadRequest o, String resURL) {
        if (o != null) {
            o.setActualDownloadURL(resURL);
        }
    }

    @Override
    protected AppDownloadRequest getObj(String url) {
        synchronized (mAppDownloadRequests) {
            for (AppDownloadRequest r : mAppDownloadRequests) {
                if (r.getActualDownloadURL().equals(url)) {
                    return r;
                }
            }
        }
        return null;
    }

    @Override
    protected String getStoragePath(AppDownloadRequest o) {
        return o.getStoredFilePath();
    }

    @Override
    protected List<AppDownloadRequest> getRecoverObjs() {
        // Rebuilds request objects from the app info database. Each one then goes through
        // onRecover.
        return mAppInfoDBOps.recoverAllAppInfo();
    }

    @Override
    protected void onCreate(AppDownloadRequest obj, int err) {
        super.onCreate(obj, err);

        // On success the path reported by the task replaces the one computed in the request's
        // constructor. The request is then listed and persisted. On failure the request only gets
        // STATE_TASK_NO and is never added.
        if (STATE_ERR_OK == err) {
            obj.setStoredFilePath(getTask(obj).getPath());
            obj.setState(STATE_TASK_CREATE);
            synchronized (mAppDownloadRequests) {
                mAppDownloadRequests.add(obj);
                mAppInfoDBOps.createAppInfoRecord(obj);
            }
        } else {
            obj.setState(STATE_TASK_NO);
        }
        // Posted in both branches, so listeners must check err to know whether creation worked.
        PostDownloadEvent(obj, STATE_TASK_CREATE, err);
    }

    @Override
    protected void onStart(AppDownloadRequest obj, int err) {
        super.onStart(obj, err);
        obj.setState(STATE_TASK_START);
        PostDownloadEvent(obj, STATE_TASK_START, err);

    }

    @Override
    protected void onWait(AppDownloadRequest obj, int err) {
        super.onWait(obj, err);
        obj.setState(STATE_TASK_WAIT);
        PostDownloadEvent(obj, STATE_TASK_WAIT, err);

    }

    @Override
    protected void onPause(AppDownloadRequest obj, int err) {
        super.onPause(obj, err);
        Log.d(TAG, "AppDownloadManager onPause + " + err);
        obj.setState(STATE_TASK_PAUSE);
        PostDownloadEvent(obj, STATE_TASK_PAUSE, err);
        // A paused task frees a slot, so a waiting task is started only while running tasks are
        // below the configured limit.
        if (getDownloadingTask() < Configuration.DOWN_THREAD_NUM) {
            autoDownloadStart();
        }

    }

    @Override
    protected void onReset(AppDownloadRequest obj, int err) {
        super.onResume(obj, err);
        Log.d(TAG, "AppDownloadManager onReset + " + err);
        obj.setState(STATE_TASK_RESET);
        PostDownloadEvent(obj, STATE_TASK_RESET, err);
    }

    @Override
    protected void onResume(AppDownloadRequest obj, int err) {
        super.onResume(obj, err);
        Log.d(TAG, "AppDownloadManager onResume + " + err);
        obj.setState(STATE_TASK_RESUME);
        PostDownloadEvent(obj, STATE_TASK_RESUME, err);
    }

    @Override
    protected void onStop(AppDownloadRequest obj, int err) {
        super.onStop(obj, err);
        Log.d(TAG, "AppDownloadManager onStop + " + err);
        obj.setState(STATE_TASK_STOP);
        PostDownloadEvent(obj, STATE_TASK_STOP, err);

        // 开始下一个任务
        autoDownloadStart();

    }

    @Override
    protected void onDestroy(AppDownloadRequest obj, int err) {
        super.onDestroy(obj, err);
        Log.d(TAG, "AppDownloadManager onDestroy + " + err);
        obj.setState(STATE_TASK_DESTROY);

        // List removal, record deletion and file deletion happen under one lock, so a concurrent
        // lookup never sees a request whose file is already gone.
        synchronized (mAppDownloadRequests) {
            mAppDownloadRequests.remove(obj);
            mAppInfoDBOps.deleteAppInfoRecord(obj);

            //删除apk文件
            File tmpFile = new File(obj.getStoredFilePath());
            Log.d("DownloadDebug", "onDestroy  --->  StoredFilePath:" + obj.getStoredFilePath() + "  ||  exists:" + tmpFile.exists());
            if (null != tmpFile && tmpFile.exists()) {
                tmpFile.delete();
            }
        }

        PostDownloadEvent(obj, STATE_TASK_DESTROY, err);
    }

    /**
     * Treats the file as intact only if it exists and the platform parser can read a package from
     * it. A truncated or corrupt APK yields null.
     */
    private boolean checkIntegrity(File packageFile) {
        boolean result = false;

        if (packageFile.exists()) {
            PackageParser.Package packageInfo = PackageUtil.getPackageInfo(Uri.fromFile(packageFile));
            result = packageInfo != null;
        }
        return result;
    }

    @Override
    protected void onFinish(AppDownloadRequest obj, int err) {
        super.onFinish(obj, err);
        if (null == numOfInstall) {
            numOfInstall = new Hashtable<String, Integer>();
            Log.e("InstallDebug", "numOfInstall=null");
        }
        Log.d(TAG, "AppDownloadManager onFinish + " + err);
        obj.setState(STATE_TASK_FINISHED);

        Log.e("DownloadDebug", "--------onFinish  ||  obj.getStoredFilePath():" + obj.getStoredFilePath());
        File tmpFile = new File(obj.getStoredFilePath());
        Log.e("DownloadDebug", "外设路径:" + Environment.getExternalStorageDirectory().getPath());

        /**apk文件完整性校验**/
        if (!checkIntegrity(tmpFile)) {
            Log.d("DownloadDebug", "###Due to the installation of the apk file integrity verification failed, destruction of task###");

            String downloadURL = obj.getActualDownloadURL();

            if (numOfInstall.containsKey(downloadURL)) {
                Integer i = numOfInstall.get(downloadURL);
                if (i >= 3) {
                    numOfInstall.remove(downloadURL);
                    destroyTask(obj);
                    return;
                } else {
                    numOfInstall.remove(downloadURL);
                    i += 1;
                    numOfInstall.put(downloadURL, i);
                }
            } else {
                numOfInstall.put(downloadURL, 1);
            }

            // Reset comes before start so the retry downloads the file again instead of reusing
            // the broken one.
            resetTask(obj);

            startTask(obj);
        } else {
            // Listeners learn of completion only after the file passes the check. A failed check
            // posts no FINISHED event.
            PostDownloadEvent(obj, STATE_TASK_FINISHED, err);
            // 开始下一个任务
            autoDownloadStart();

            // Only user downloads and the store client's own update open the system installer.
            // Other types finish without a prompt.
            if (err == STATE_ERR_OK
                    && (obj.getType() == AppDownloadRequest.TYPE_USER
                    || obj.getType() == AppDownloadRequest.TYPE_APPSTORE_CLIENT_UPDATE)) {
                Log.e("InstallCheck", "err == STATE_ERR_OK && type == TYPE_USER && type == TYPE_APPSTORE_CLIENT_UPDATE");
                Log.e("InstallCheck", "MainActivity.IS_SYSTEM_APP is false");
                Intent intent = new Intent();
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Context that is
                // not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.putExtra("source", mContext.getPackageName());
                intent.setDataAndType(Uri.fromFile(tmpFile), "application/vnd.android.package-archive");
                mContext.startActivity(intent);
                // A successful install prompt clears any retry count left for this URL.
                if (numOfInstall.containsKey(obj.getActualDownloadURL())) {
                    numOfInstall.remove(obj.getActualDownloadURL());
                }
            }
        }
    }

    @Override
    protected void onRecover(AppDownloadRequest obj, int err, int total, int completed) {
        super.onRecover(obj, err, total, completed);
        Log.d(TAG, "AppDownloadManager onRecover + " + err);
        obj.setByteCompleted(completed);
        obj.setSizeTotal(total);
        obj.setStoredFilePath(getTask(obj).getPath());
        obj.setState(STATE_TASK_RECOVER);
        PostDownloadEvent(obj, STATE_TASK_RECOVER, err);

        // The request is listed whatever err is, so recovered entries are visible even when
        // recovery reported an error.
        synchronized (mAppDownloadRequests) {
            mAppDownloadRequests.add(obj);
        }
        if (STATE_ERR_OK == err) {
            if (obj.getType() == AppDownloadRequest.TYPE_USER) {
                // For TYPE_USER the saved byte counts decide the outcome: equal counts mean the
                // file is complete, fewer completed bytes leave the task stopped for the user to
                // resume, and more completed than total destroys the task. Other types keep
                // STATE_TASK_RECOVER.
                if (total == completed) {
                    obj.setState(STATE_TASK_FINISHED);
                } else if (total > completed) {
                    stopTask(obj);
                    Log.e("AppDownloadRequest", "obj:" + obj.getByteCompleted());
                } else {
                    // 异常故障
                    destroyTask(obj);
                }
            }
        }
    }

    @Override
    protected void onProgress(AppDownloadRequest obj, int err, int total, int completed, int avgSpeed, int remainTimes) {
        super.onProgress(obj, err, total, completed, avgSpeed, remainTimes);

        // Progress with an error code is dropped. The request's fields and the progress listeners
        // are updated only on STATE_ERR_OK.
        if (STATE_ERR_OK == err) {
            obj.setSizeTotal(total);
            obj.setByteCompleted(completed);
            obj.setSpeed(avgSpeed);
            obj.setRemainTimes(remainTimes);
            PostDownloadProgress(obj, total, completed, avgSpeed, remainTimes);
        }
    }

    public void autoDownloadStart() {
        AppDownloadRequest curReq = getWaitingTask();
        //如果存在等待任务
        if (null == curReq) {
            return;
        }
        // downFlag records how the task should continue: when it equals STATE_TASK_RESUME the
        // partial download is resumed, and otherwise the task is started.
        if (STATE_TASK_RESUME == curReq.getDownFlag()) {
            resumeTask(curReq);
        } else {
            startTask(curReq);
        }
    }

}
