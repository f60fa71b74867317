/*
 * Queues app lists from callers onto a background handler thread, which decides for each kind of
 * list whether to download, silently install, silently uninstall or only record apps as possible
 * updates. The public entry points only post a message. The handler thread then checks installed
 * state through AppManagerImpl and hands download requests to the download manager, which starts
 * them or queues them under a concurrency limit. As a download listener it removes an app from the
 * possible-update list once its task is created successfully, and it installs finished compulsory
 * or possible-update downloads without UI. The possible-update list is shared between the handler
 * thread and download callbacks, is guarded by its own monitor, and each change to it is announced
 * to registered listeners.
 */
package com.torsazo.appstore.client2.appmanager;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.torsazo.appstore.client2.MainApplication;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.controller.Configuration;
import com.torsazo.appstore.client2.download.AppDownloadManager;
import com.torsazo.appstore.client2.download.AppDownloadRequest;
import com.torsazo.appstore.client2.download.DownloadEventListener;
import com.torsazo.appstore.client2.download.GeneralDownloadManager;
import com.torsazo.appstore.client2.utils.Utils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class LocalAppsManager implements DownloadEventListener {

    private static final String TAG = "LocalAppsManager";

    public static final int STATE_UPDATING = 0x87;
    public static final int STATE_NORMAL = 0x86;

    // for action of request.
    public static final int ACTION_UPDATE_CLIENT = 1;
    public static final int ACTION_ADD_POSSIBLE_UPDATE = 2;
    public static final int ACTION_ADD_FORCE_UPDATE = 3;
    public static final int ACTION_ADD_FORCE_INSTALL = 4;
    public static final int ACTION_ADD_FORCE_UNINSTALL = 5;
    public static final int ACTION_DOWNLOAD_AND_UPDATE = 6;

    // for action of download manager.
    public static final int ACTION_APP_DOWNLOADING = 7;

    /**
     * Owns the looper that mRequestHandler runs on; it is started in the constructor.
     */
    private final HandlerThread mHandlerThread;

    /**
     * Runs each request message one at a time, in the order posted, on mHandlerThread, so every
     * install or download decision happens there rather than on the caller's thread.
     */
    private final RequestHandler mRequestHandler;

    // listeners
    private final LinkedList<LocalAppsManagerEventListener> mLocalAppsManagerEventListeners;

    /**
     * Apps whose versions isUpdate accepted, kept as a snapshot of the last list posted. Doubles
     * as its own lock because the handler thread rewrites it, download callbacks trim it and
     * getPossibleUpdate reads it.
     */
    private List<App> mPossibleUpdate;

    private AppDownloadManager mDownloadManager;

    private AppManagerImpl mAppManager;

    /**
     * The order of steps matters: the thread must be running before its looper is taken, and
     * registering with the download manager is what routes create and finish events to
     * onReceiveDownloadEvent.
     */
    private LocalAppsManager() {
        // start the thread that handles the requests.

        mHandlerThread = new HandlerThread("LocalAppsManager-HT");
        // Must come before getLooper, which returns null for a thread that has not been started.
        mHandlerThread.start();

        mRequestHandler = new RequestHandler(mHandlerThread.getLooper());
        mLocalAppsManagerEventListeners = new LinkedList<LocalAppsManagerEventListener>();
        mPossibleUpdate = new LinkedList<App>();

        mDownloadManager = AppDownloadManager.getDownLoadManager(MainApplication
                .getMainApplication().getContext());
        mDownloadManager.addDownloadEventListener(this);

        mAppManager = AppManagerImpl.getAppManager(MainApplication.getMainApplication()
                .getContext());
    }

    /**
     * Only makes sure the download manager exists; because this is an instance method, the
     * constructor has already done the same by the time it runs.
     */
    public void prepare() {
        // makes sure the download manager is created.
        AppDownloadManager.getDownLoadManager(MainApplication
                .getMainApplication().getContext());
    }

    /**
     * INSTANCE is built on the first getInstance call, and JVM class initialization guarantees it
     * is built once even with concurrent callers.
     */
    private static class LocalAppsManagerHolder {
        public static final LocalAppsManager INSTANCE = new LocalAppsManager();
    }

    public static LocalAppsManager getInstance() {
        return LocalAppsManagerHolder.INSTANCE;
    }

    /**
     * Posts a list for the handler thread to act on according to action; a null list is ignored.
     */
    public void put(List<App> apps, int action) {
        if (apps == null) {
            return;
        }
        // Drops apps that already have a download request of any type. contains and remove use
        // App.equals and edit the caller's list in place. Example: apps [A, B, C] with a pending
        // request for A posts [B, C].
        List<AppDownloadRequest> appDownloadRequests = mDownloadManager
                .getAllAppDownloadRequest(AppDownloadRequest.TYPE_ALL);
        if (appDownloadRequests != null) {
            for (AppDownloadRequest appDownloadRequest : appDownloadRequests) {
                if (appDownloadRequest != null) {
                    App appTemp = appDownloadRequest.getApp();
                    if (appTemp != null && apps.contains(appTemp)) {
                        apps.remove(appTemp);
                    }
                }
            }
        }

        Log.i(TAG, "put, action=" + action);

        // The action goes through unchecked as message.what; a value with no case in handleMessage
        // is logged and ignored.
        Message message = mRequestHandler.obtainMessage();
        message.what = action;
        message.obj = apps;
        mRequestHandler.sendMessage(message);
    }

    /**
     * Leads to a client-update download request, which is downloaded even when that exact version
     * is already installed.
     */
    public void updateClient(App newClient) {
        if (newClient == null) {
            return;
        }

        Log.i(TAG, "updateClient, newClient=" + newClient);

        Message message = mRequestHandler.obtainMessage();
        message.what = ACTION_UPDATE_CLIENT;
        message.obj = newClient;
        mRequestHandler.sendMessage(message);
    }

    /**
     * Leads to a user-type download request, skipped if the same package and version are already
     * installed.
     */
    public void downloadAndUpdate(App newApp) {
        if (newApp == null) {
            return;
        }

        Log.i(TAG, "downloadAndUpdate, newApp=" + newApp);

        Message message = mRequestHandler.obtainMessage();
        message.what = ACTION_DOWNLOAD_AND_UPDATE;
        message.obj = newApp;
        mRequestHandler.sendMessage(message);
    }

    /**
     * Returns a copy taken under the list's lock, so the caller can iterate it while the handler
     * thread or download callbacks change the original.
     */
    public List<App> getPossibleUpdate() {
        synchronized (mPossibleUpdate) {
            return new LinkedList<App>(mPossibleUpdate);
        }
    }

    /**
     * Returns true only when the listener is newly added; null and duplicates give false.
     */
    public boolean addLocalAppsManagerEventListener(LocalAppsManagerEventListener listener) {
        if (listener == null) {
            return false;
        }
        synchronized (mLocalAppsManagerEventListeners) {
            if (!mLocalAppsManagerEventListeners.contains(listener)) {
                mLocalAppsManagerEventListeners.add(listener);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the listener was registered and has been removed.
     */
    public boolean removeLocalAppsManagerEventListener(LocalAppsManagerEventListener listener) {
        if (listener == null) {
            return false;
        }
        synchronized (mLocalAppsManagerEventListeners) {
            if (mLocalAppsManagerEventListeners.contains(listener)) {
                mLocalAppsManagerEventListeners.remove(listener);
                return true;
            }
        }
        return false;
    }

    /**
     * Listeners run synchronously on the calling thread while the listener lock is held, and at
     * both call sites the possible-update lock as well. A slow listener therefore stalls request
     * handling or download callbacks.
     */
    private void sendLocalAppsManagerEvent(LocalAppsManagerEvent event) {
        if (event == null) {
            return;
        }
        synchronized (mLocalAppsManagerEventListeners) {
            for (LocalAppsManagerEventListener listener : mLocalAppsManagerEventListeners) {
                listener.onReceiveLocalAppsManagerEvent(event);
            }
        }
    }

    private class RequestHandler extends Handler {
        public RequestHandler(Looper looper) {
            super(looper);
        }

        /**
         * Each case casts obj to what the posting method stored: an App for the client-update and
         * download-and-update actions, a List<App> for the others.
         */
        @Override
        public void handleMessage(Message m) {
            if (m == null) {
                return;
            }

            Log.i(TAG, "handleMessage, message.what=" + m.what);
            switch (m.what) {
                case ACTION_UPDATE_CLIENT: {
                    App newClient = (App) m.obj;
                    requestDownload(newClient, AppDownloadRequest.TYPE_APPSTORE_CLIENT_UPDATE);
                    break;
                }
                case ACTION_ADD_POSSIBLE_UPDATE: {
                    Log.e(TAG, "@@@@@@" + ((List<App>) m.obj).size());
                    // Before the list is stored, its size is broadcast as the "size" extra; when
                    // Utils.mContext is null only the stored list changes.
                    Intent mIntent = new Intent("TVAssMainActivity_Broadcast");
                    int size = ((List<App>) m.obj).size();
                    mIntent.putExtra("size", size);
                    if (Utils.mContext != null) {
                        Utils.mContext.sendBroadcast(mIntent);
                    }
                    addPossibleUpdate((List<App>) m.obj);
                    break;
                }
                case ACTION_ADD_FORCE_UPDATE: {
                    List<App> forceUpdate = (List<App>) m.obj;
                    addForceUpdate(forceUpdate);
                    break;
                }
                case ACTION_ADD_FORCE_INSTALL: {
                    List<App> forceInstall = (List<App>) m.obj;
                    addForceInstall(forceInstall);
                    break;
                }
                case ACTION_ADD_FORCE_UNINSTALL: {
                    List<App> forceUninstall = (List<App>) m.obj;
                    addForceUninstall(forceUninstall);
                    break;
                }

                case ACTION_DOWNLOAD_AND_UPDATE: {
                    App newApp = (App) m.obj;
                    requestDownload(newApp, AppDownloadRequest.TYPE_USER);
                    break;
                }

            }
        }

        /**
         * Reconciles the stored list with the new one. New apps that isUpdate accepts are added,
         * and stored apps absent from the new list are removed. Example: stored [A, B] and new [B,
         * C] with C accepted gives [B, C] and one event.
         */
        public void addPossibleUpdate(List<App> possibleUpdate) {

            Log.d(TAG, "addPossibleUpdate:" + possibleUpdate.size());

            if (possibleUpdate == null) {
                return;
            }
            boolean changed = false;
            synchronized (mPossibleUpdate) {
                for (App app : possibleUpdate) {
                    if (app != null && mAppManager.isUpdate(app.getPackageName(), app
                            .getVersionCode())) {
                        if (!mPossibleUpdate.contains(app)) {
                            mPossibleUpdate.add(app);
                            if (!changed) {
                                changed = true;
                            }
                        }
                    }
                }
                // Removal only checks whether the app is absent from the new list, so an app still
                // listed but no longer accepted by isUpdate stays; an empty new list clears
                // everything.
                for (Iterator<App> iterator = mPossibleUpdate.iterator(); iterator.hasNext(); ) {
                    App oldApp = iterator.next();

                    if (oldApp != null && !possibleUpdate.contains(oldApp)) {
                        iterator.remove();

                        if (!changed) {
                            changed = true;
                        }
                    }

                }
                // At most one event per call, and only when something was added or removed, so
                // posting an identical list notifies nobody.
                if (changed) {
                    LocalAppsManagerEvent event = new LocalAppsManagerEvent(
                            ACTION_ADD_POSSIBLE_UPDATE);
                    sendLocalAppsManagerEvent(event);
                }
            }

        }

        /**
         * Requests a compulsory download for each app that isUpdate accepts; such downloads are
         * installed without UI once finished.
         */
        public void addForceUpdate(List<App> forceUpdate) {
            Log.d(TAG, "addForceUpdate:" + forceUpdate.size());
            if (forceUpdate != null) {

                for (App app : forceUpdate) {

                    if (app != null && mAppManager.isUpdate(app.getPackageName(),
                            app.getVersionCode())) {
                        requestDownload(app, AppDownloadRequest.TYPE_SYSTEM_COMPULSORY_INSTALLATION);
                    }
                }
            }
        }

        /**
         * Only the package name is checked, so an app installed at any version is left alone, and
         * only missing ones get a compulsory download.
         */
        public void addForceInstall(List<App> forceInstall) {
            Log.d(TAG, "addForceInstall :" + forceInstall.size());
            if (forceInstall == null) {
                return;
            }

            for (int index = 0; index < forceInstall.size(); index++) {
                App app = forceInstall.get(index);
                if (app == null) {
                    continue;
                }

                boolean isInstalled = mAppManager.isInstalled(app.getPackageName());

                if (!isInstalled) {
                    requestDownload(app, AppDownloadRequest.TYPE_SYSTEM_COMPULSORY_INSTALLATION);
                }

            }
        }

        /**
         * Uninstalls each named package without UI directly on the handler thread; no download
         * request or event is involved.
         */
        public void addForceUninstall(List<App> forceUninstall) {
            if (forceUninstall == null) {
                return;
            }

            for (int index = 0; index < forceUninstall.size(); index++) {
                App app = forceUninstall.get(index);
                if (app == null || app.getPackageName() == null) {
                    continue;
                }

                AppManagerImpl manager = AppManagerImpl.getAppManager(MainApplication
                        .getMainApplication().getContext());

                manager.unInstallAppWithoutUI(app.getPackageName());
            }
        }

        /**
         * Creates a download request of the given type, then starts it or queues it depending on
         * how many downloads are running.
         */
        public void requestDownload(App app, int requestType) {
            if (app == null) {
                return;
            }

            try {
                // The version takes part in the check, so a different installed version still
                // counts as not installed here and leads to a download.
                boolean isInstalled = mAppManager.isInstalled(app.getPackageName(),
                        app.getVersionCode());

                // download unless this version is installed; a request of type 4
                // is downloaded even then.
                if (!isInstalled || requestType == AppDownloadRequest.TYPE_APPSTORE_CLIENT_UPDATE) {
                    AppDownloadRequest appDownloadRequest = new AppDownloadRequest(app, null,
                            requestType);

                    mDownloadManager.createTask(appDownloadRequest);
                    // The count is read after the task is created. Example: with a limit of 2 and
                    // 2 downloading, 2 < 2 is false, so the request is flagged and waits.
                    int count = mDownloadManager.getDownloadingTask();
                    if (count < Configuration.DOWN_THREAD_NUM) {
                        mDownloadManager.startTask(appDownloadRequest);
                    } else {
                        appDownloadRequest.setDownFlag(GeneralDownloadManager.STATE_TASK_START);
                        mDownloadManager.waitTask(appDownloadRequest);
                    }
                } else {
                    Log.i(TAG, "requestDownload, app[packageName=" + app.getPackageName()
                            + ", versionCode=" + app.getVersionCode() + "] is installed already.");
                }

            } catch (Exception e) {
                // Failures are printed and swallowed, so loops such as addForceUpdate go on with
                // the remaining apps.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on whichever thread the download manager reports from, not necessarily the handler
     * thread, which is why the possible-update list is locked.
     */
    @Override
    public void onReceiveDownloadEvent(AppDownloadRequest downloadRequest, int action, int res) {

        Log.v(TAG, "onReceiveDownloadEvent(), action=" + action + ", result=" + res);
        switch (action) {

            // A task created with STATE_ERR_OK means the possible update is now downloading, so it
            // leaves the list and listeners get the same event as a list refresh. Any other result
            // keeps it listed.
            case GeneralDownloadManager.STATE_TASK_CREATE: {
                if (downloadRequest != null) {
                    App app = downloadRequest.getApp();
                    synchronized (mPossibleUpdate) {
                        if (app != null && mPossibleUpdate.contains(app)) {
                            if (res == GeneralDownloadManager.STATE_ERR_OK) {
                                mPossibleUpdate.remove(app);

                                LocalAppsManagerEvent event = new LocalAppsManagerEvent(
                                        ACTION_ADD_POSSIBLE_UPDATE);
                                sendLocalAppsManagerEvent(event);
                            }
                        }
                    }
                }
                break;
            }

            case GeneralDownloadManager.STATE_TASK_FINISHED: {
                Log.v(TAG, "onReceiveDownloadEvent(), download finished, process the event.");
                if (downloadRequest == null) {
                    return;
                }
                int requestType = downloadRequest.getType();
                Log.i(TAG, "onReceiveDownloadEvent, requestType=" + requestType);
                // Only compulsory-install and possible-update requests are installed here; user
                // and client-update downloads are not.
                if (requestType == AppDownloadRequest.TYPE_SYSTEM_COMPULSORY_INSTALLATION
                        || requestType == AppDownloadRequest.TYPE_SYSTEM_POSSIBLE_UPDATE) {
                    try {
                        App app = downloadRequest.getApp();
                        AppManagerImpl manager = AppManagerImpl.getAppManager(MainApplication
                                .getMainApplication().getContext());
                        // The stored file path is parsed as a URI for the silent install; any
                        // exception on the way is caught and printed.
                        manager.installAppWithoutUI(Uri.parse(downloadRequest
                                .getStoredFilePath()));
                        Log.d(TAG, "download   install delete db:" + app.getAppName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }

        }

    }

}
