package com.torsazo.appstore.client2.appmanager;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageInstallObserver;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;

import com.torsazo.appstore.client2.download.AppDownloadManager;
import com.torsazo.appstore.client2.download.AppDownloadRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * this is the app manager
 * 
 */
public class AppManagerImpl extends BroadcastReceiver {
	public static final String TAG = "[AppManagerImpl] ";

	private static final String ATTR_PKG_STATS = "s";
	private static final String ATTR_PKG_SIZE_STR = "f";
	private static final String LAST_TIME = "las_time_of_loader";
	private static final String ATTR_GET_SIZE_STATUS = "passed"; // Whether we
																	// were
																	// invoked
																	// had
																	// detected
																	// errors
																	// or not
	private static final int PACKAGE_SIZE_LOADING = 1;
	private static final int PACKAGE_SIZE_LOADED = 2;

	public static final int FILTER_APPS_ALL = 0;
	public static final int FILTER_APPS_RUNNING = 1;
	public static final int FILTER_APPS_THIRD_PARTY = 2;
	public static final int FILTER_APPS_SDCARD = 3;

	protected static final String ATTR_PKG_NAME = "p";

	private static final int SIZE_INVALID = -1;
	private AppInfoCache mCache = new AppInfoCache();
	private static AppManagerImpl appManager = null;
	private Handler mAppLoaderHandler;
	private Handler mAppManagerHandler;
	private List<AppLoaderEventListener> appLoaderEventListeners = new ArrayList<AppLoaderEventListener>();
	private List<AppManagerEventListener> appManagerEventListeners = new ArrayList<AppManagerEventListener>();
	PackageManager mPackageManager; // package manager using to find the install
									// package files
	private PkgSizeObserver mObserver; // package size observe using to caculat
										// the size of the app
	private CharSequence mInvalidSizeStr = "not know"; // this is the string
														// with the info that
														// the package size is
														// not known for now
	private boolean localLOGV = false;
	private AppDownloadManager downloadManager; // the opperator of the app
												// download
	public final Context mContext;
	private Map<String, Uri> packageUriMap = Collections.synchronizedMap(new HashMap<String, Uri>());
	private Map<String, AppDownloadRequest> requests = Collections.synchronizedMap(new HashMap<String, AppDownloadRequest>());

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				String requestName = (String) msg.obj;
				if (requestName != null) {
					AppDownloadRequest request = requests.get(requestName);
					if (request != null)
						downloadManager.destroyTask(request);
					requests.remove(requestName);
				}
				break;
			}
		}

	};

	/**
	 * handler for communication between the pakcage size observed thread and
	 * the ui thread which is the main thread
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PACKAGE_SIZE_LOADING: {
				handleSize(msg);
				break;
			}
			case PACKAGE_SIZE_LOADED: {
				notifyAppLoaderEventListeners();
				break;
			}
			default: {
				break;
			}
			}

		}
	};

	private AppManagerImpl(Context context) {
		mContext = context;
		mPackageManager = mContext.getPackageManager();
		mObserver = new PkgSizeObserver();
		downloadManager = AppDownloadManager.getDownLoadManager(mContext);
		// initialize the threads for app loader and manager
		initLoaderThread();
		initManagerThread();
	}

	public static AppManagerImpl getAppManager(Context context) {
		if (appManager == null) {
			appManager = new AppManagerImpl(context);
		}
		return appManager;
	}

	/**
	 * initialize the thead for app manager, which to install or remove app
	 */
	private void initManagerThread() {
		HandlerThread managerThread = new HandlerThread("Manager Thread");
		managerThread.start();
		mAppManagerHandler = new Handler(managerThread.getLooper());
	}

	/**
	 * initialize the thead for app load, which to load the infomation of
	 * installed app
	 */
	private void initLoaderThread() {
		HandlerThread loaderThread = new HandlerThread("loader thead");
		loaderThread.start();
		mAppLoaderHandler = new Handler(loaderThread.getLooper());

	}

	/**
	 * handle the message about the size of the app to update the appmanager
	 * cache
	 * 
	 * @param message
	 */
	public void handleSize(Message message) {
		Bundle data = message.getData();
		String pkgName = null;
		if (data != null) {
			pkgName = data.getString(ATTR_PKG_NAME);
		}
		if (pkgName == null) {
			Log.w(TAG, "Ignoring message:" + "ADD_PKG_START" + " for null pkgName");
			return;
		}
		long cacheSize = 0;
		String sizeStr = null;
		boolean succeeded = false;
		succeeded = data.getBoolean(ATTR_GET_SIZE_STATUS);
		if (succeeded) {
			cacheSize = data.getLong(ATTR_PKG_STATS);
			sizeStr = data.getString(ATTR_PKG_SIZE_STR);
		}
		mCache.setSize(pkgName, cacheSize, sizeStr);
	}

	/**
	 * get a async thread to load app infomation which had been installed
	 * already
	 * 
	 * @param filterApp
	 */
	public void startAppLoader(int filterApp) {
		mAppLoaderHandler.post(new AppLoaderTask(filterApp));
	}

	/**
	 * return the list with the PackageInfo for the app which had been installed
	 * already difine the list which to return while loop over the rsponse with
	 * the official interface , return the app which is not the system app with
	 * the FLAG_SYSTEM within applicationInfo return all the app to fulfill the
	 * getAppManager, choose to create a new copy of the filtered apps, which
	 * had the little affect in memory
	 * 
	 * @param filterApp
	 *            option to define what kind of app to return
	 * @return
	 */
	public List<PackageInfo> getInstalledApps(int filterApp) {
		List<PackageInfo> res = mPackageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		if (res == null) { // return a empty list
			res = new ArrayList<PackageInfo>();
			return res;
		}
		if (filterApp == FILTER_APPS_SDCARD) {
			List<PackageInfo> res2 = new ArrayList<PackageInfo>();
			PackageInfo pi;
			for (int i = 0; i < res.size(); i++) {
				pi = res.get(i);
				if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
					res2.add(pi);
				}
			}
			return res2;
		} else if (filterApp == FILTER_APPS_THIRD_PARTY) {
			List<PackageInfo> res2 = new ArrayList<PackageInfo>();
			PackageInfo pi;
			for (int i = 0; i < res.size(); i++) {
				pi = res.get(i);
				boolean flag = false;
				if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
					flag = true;
				} else if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					flag = true;
				}
				if (flag) {
					res2.add(pi);
				}
			}
			return res2;
		} else if (filterApp == FILTER_APPS_RUNNING) {
			List<PackageInfo> res2 = new ArrayList<PackageInfo>();
			List<ActivityManager.RunningAppProcessInfo> runningProcessInfo = getRunningAppProcessesList();
			if (runningProcessInfo == null || runningProcessInfo.size() == 0) {
				return res2;
			}
			PackageInfo pi;
			Set<String> added = new HashSet<String>();
			for (ActivityManager.RunningAppProcessInfo appProcInfo : runningProcessInfo) {
				if (appProcInfo == null)
					continue;
				if (appProcInfo.pkgList != null) {
					int pkgsSize = appProcInfo.pkgList.length;
					for (int j = 0; j < pkgsSize; j++) {
						try {
							pi = mPackageManager.getPackageInfo(appProcInfo.pkgList[j],
									PackageManager.GET_UNINSTALLED_PACKAGES);
							if (pi == null || !added.add(pi.packageName)) {
								continue;
							}
							res2.add(pi);
						} catch (PackageManager.NameNotFoundException e) {
							Log.w(TAG, "Error retrieving ApplicationInfo for pkg:" + appProcInfo.pkgList[j]);
						}
					}
				}
			}
			return res2;
		}
		return res;
	}

	/**
	 * get a list which includs all the app running in the system
	 * 
	 * @return
	 */
	private List<ActivityManager.RunningAppProcessInfo> getRunningAppProcessesList() {
		ActivityManager am = (ActivityManager) mContext.getSystemService(mContext.ACTIVITY_SERVICE);
		return am.getRunningAppProcesses();
	}

	/**
	 * set the AppLoaderEventListener
	 * 
	 * @param appLoaderEventListener
	 */
	public void addAppLoaderEventListener(AppLoaderEventListener appLoaderEventListener) {
		synchronized (appLoaderEventListeners) {
			if (appLoaderEventListener == null) {
				throw new NullPointerException();
			}
			if (!appLoaderEventListeners.contains(appLoaderEventListener)) {
				appLoaderEventListeners.add(appLoaderEventListener);
			}
		}
	}

	/**
	 * delete the appLoaderEventListener from appLoaderEventListeners
	 * 
	 * @param appLoaderEventListener
	 */
	public void deleteAppLoaderEventListener(AppLoaderEventListener appLoaderEventListener) {
		synchronized (appLoaderEventListeners) {
			appLoaderEventListeners.remove(appLoaderEventListener);
		}
	}

	/**
	 * notify the appLoaderEventListeners for the loader task which
	 * had runned finished
	 */
	public void notifyAppLoaderEventListeners() {
		synchronized (appLoaderEventListeners) {
			int i;
			for (i = appLoaderEventListeners.size() - 1; i >= 0; i--) {
				appLoaderEventListeners.get(i).loadAppsFinished(mCache);
			}
		}
	}

	/**
	 * judge if the app had been installed
	 * 
	 * @param pkgName
	 * @return
	 */
	public boolean isInstalled(String pkgName) {
		if (pkgName != null) {
			List<PackageInfo> installedList = getInstalledApps(FILTER_APPS_THIRD_PARTY);
			for (PackageInfo pi : installedList) {
				if (pi.packageName.equalsIgnoreCase(pkgName)) {
					return true;
				}
			}
		} else {
			if (localLOGV) {
				Log.w(TAG, "Null pkg name when checking if installed");
			}
			return false;
		}
		return false;
	}

	/**
	 * judge if the app had been installed and the versionCode is identical with
	 * the app which had been installed already
	 * 
	 * @param pkgName
	 * @param versionCode
	 * @return
	 */
	public boolean isInstalled(String pkgName, int versionCode) {
		if (pkgName != null) {
			List<PackageInfo> list = getInstalledApps(FILTER_APPS_THIRD_PARTY);
			for (PackageInfo pi : list) {
				if (pi.packageName.equalsIgnoreCase(pkgName) && pi.versionCode == versionCode)
					return true;
			}
		} else {
			if (localLOGV) {
				Log.w(TAG, "Null pkg name when checking if installed");
			}
			return false;
		}
		return false;
	}

	/**
	 * judge if the app should be update according to the two variable pkgName
	 * and versionCode
	 * 
	 * @param pkgName
	 * @param versionCode
	 * @return
	 */
	public boolean isUpdate(String pkgName, int versionCode) {
		boolean updateFlag = false;
		if (pkgName != null) {
			List<PackageInfo> list = mPackageManager.getInstalledPackages(0); // All
																				// the
																				// packages
																				// had
																				// been
																				// installed
			for (PackageInfo pi : list) {
				if (pkgName.equals(pi.packageName) && versionCode > pi.versionCode) {
					updateFlag = true;
					return updateFlag;
				}
			}
			return updateFlag;
		} else {
			return false;
		}
	}

	// appManager event listener
	public void addAppManagerEventListener(AppManagerEventListener appManagerEventListener) {
		synchronized (appManagerEventListeners) {
			if (appManagerEventListener == null) {
				throw new NullPointerException("the appManagerEventListener is null");
			}
			if (!appManagerEventListeners.contains(appManagerEventListener)) {
				appManagerEventListeners.add(appManagerEventListener);
			}
		}
	}

	public void deleteAppManagerEventListener(AppManagerEventListener appManagerEventListener) {
		synchronized (appManagerEventListeners) {
			appManagerEventListeners.remove(appManagerEventListener);
		}
	}

	public void notifyAppAdded(AppInfo appInfo) {
		synchronized (appManagerEventListeners) {
			for (int i = 0; i < appManagerEventListeners.size(); i++) {
				appManagerEventListeners.get(i).appAdded(mCache, appInfo);
			}
		}
	}

	public void notifyAppUpdated(AppInfo appInfo) {
		synchronized (appManagerEventListeners) {
			for (int i = 0; i < appManagerEventListeners.size(); i++) {
				appManagerEventListeners.get(i).appUpdated(mCache, appInfo);
			}
		}
	}

	public void notifyAppRemoved(AppInfo appInfo) {
		synchronized (appManagerEventListeners) {
			for (int i = 0; i < appManagerEventListeners.size(); i++) {
				appManagerEventListeners.get(i).appRemoved(mCache, appInfo);
			}
		}
	}

	// installation of the app without UI
	/**
	 * install the app file into the device without UI
	 * 
	 * @param packageUri
	 * @throws InstallAppException
	 */
	public void installAppWithoutUI(Uri packageUri) throws InstallAppException {
		PackageParser.Package pkg = PackageUtil.getPackageInfo(packageUri);
		if (pkg == null) {
			throw new InstallAppException("Parsing package file failed.");
		}
		// Retrieve information if this package is to be upgraded
		int installFlags = 0;
		try {
			PackageInfo pi = mPackageManager.getPackageInfo(pkg.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			if (pi != null) {
				installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
				Log.v(TAG, "Replacing package: " + pkg.packageName);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		final ApplicationInfo mAppInfo = pkg.applicationInfo;
		packageUriMap.put(mAppInfo.packageName, packageUri);
		PackageInstallObserver observer = new PackageInstallObserver();
		Log.e(TAG, "observer:" + observer);
		Log.e(TAG, "packageUri:" + packageUri);
		PackageUtil.installPackage(packageUri, observer, installFlags, mAppInfo.packageName);
	}

	/**
	 * install the app whith the Download Request added
	 * 
	 * @param packageUri
	 * @param request
	 * @throws InstallAppException
	 */
	public void installAppWithoutUI(Uri packageUri, AppDownloadRequest request) throws InstallAppException {
		PackageParser.Package pkg = PackageUtil.getPackageInfo(packageUri);
		if (pkg == null) {
			throw new InstallAppException("Parsing package file failed.");
		}
		// Retrieve information if this package is to be upgraded
		int installFlags = 0;
		try {
			PackageInfo pi = mPackageManager.getPackageInfo(pkg.packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			if (pi != null) {
				installFlags |= PackageManager.INSTALL_REPLACE_EXISTING;
				Log.v(TAG, "Replacing package: " + pkg.packageName);
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		final ApplicationInfo mAppInfo = pkg.applicationInfo;
		packageUriMap.put(mAppInfo.packageName, packageUri);
		PackageInstallObserver observer = new PackageInstallObserver();
		Log.e(TAG, "observer:" + observer);
		Log.e(TAG, "packageUri:" + packageUri);
		requests.put(mAppInfo.packageName, request);
		PackageUtil.installPackage(packageUri, observer, installFlags, mAppInfo.packageName);
	}

	/**
	 * remove the app
	 * 
	 * @param packageName
	 * @return
	 */
	public boolean unInstallAppWithoutUI(String packageName) {
		boolean unInstall_result = true;
		if (packageName == null) {
			unInstall_result = false;
		} else {
			mPackageManager.deletePackage(packageName, null, 0);
		}
		return unInstall_result;
	}

	public void stopAppLoader() {

	}

	/**
	 * return the AppInfoCache for the appLoder to report
	 * 
	 * @return
	 */
	public AppInfoCache getAppInfoCache() {
		return this.mCache;
	}

	public Map<String, AppInfo> getAppInfos() {
		return mCache.getAllApps();
	}

	public void installAppAndDeleteFile(AppDownloadRequest request) throws InstallAppException {
		String storedFilePath = request.getStoredFilePath();
		File storedFile = new File(storedFilePath);
		installAppWithoutUI(Uri.fromFile(storedFile), request);
	}

	class PackageInstallObserver extends IPackageInstallObserver.Stub {
		public void packageInstalled(String packageName, int returnCode) {
			if (packageName != null) {
				Log.v(TAG, "installAppWithoutUI&Observer: pkgName-" + packageName + " path-"
						+ packageUriMap.get(packageName).getPath());
			} else {
				Log.v(TAG, "installAppWithoutUI&Observer: packageName == null");
			}
			if (returnCode == PackageManager.INSTALL_SUCCEEDED) {
				Log.e(TAG, "//install sucess:INSTALL_SUCCEEDED");
			} else {
				if (returnCode == PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE) {
					Log.e(TAG, "//not enough space:INSTALL_FAILED_INSUFFICIENT_STORAGE");
					Message message = mHandler.obtainMessage();
					message.obj = packageName;
					message.what = PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE;
					mHandler.sendMessage(message);
				} else if (returnCode == PackageManager.INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES) {
					Log.e(TAG, "//Certificate problem: INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES");
					Message message = mHandler.obtainMessage();
					message.obj = packageName;
					message.what = PackageManager.INSTALL_PARSE_FAILED_INCONSISTENT_CERTIFICATES;
					mHandler.sendMessage(message);
				} else {
					Message message = mHandler.obtainMessage();
					message.obj = packageName;
					message.what = -2;
					mHandler.sendMessage(message);
				}
			}
			try {
				if (packageName != null) {
					Uri pathUri = packageUriMap.remove(packageName);
					File tmpFile = new File(pathUri.getPath());
					if (tmpFile.exists()) {
						tmpFile.delete();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
		if (Intent.ACTION_PACKAGE_CHANGED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)
				|| Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			String pkgName = intent.getData().getSchemeSpecificPart();
			if (pkgName == null || pkgName.length() == 0) {
				// they sent us a bad intent
				return;
			}
			if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
				AppInfo appInfo = addAppInfo(pkgName);
				if (!replacing)
					notifyAppAdded(appInfo);
				else
					notifyAppUpdated(appInfo);
			} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				AppInfo appInfo = mCache.removeAppInfo(pkgName);
				if (!replacing)
					notifyAppRemoved(appInfo);
			}
		}
	}

	private AppInfo updatePackage(Uri packageUri) {
		PackageParser.Package pkg = PackageUtil.getPackageInfo(packageUri);
		AppInfo aInfo = mCache.getAppInfo(pkg.packageName);
		if (aInfo != null) {
			return aInfo;
		} else {
			mObserver.invokeGetSizeInfo(pkg.packageName);
			AppInfo appInfo = new AppInfo();
			appInfo.setAppName(pkg.packageName);
			appInfo.setAppIcon(pkg.applicationInfo.loadIcon(mPackageManager));
			appInfo.setPackageName(pkg.applicationInfo.name);
			appInfo.setSystemApp(!isUserApp(pkg.applicationInfo));
			appInfo.setVersionCode(pkg.mVersionCode);
			appInfo.setVersionName(pkg.mVersionName);
			mCache.addAppInfo(appInfo);
			return appInfo;
		}
	}

	public boolean isUserApp(ApplicationInfo packageInfo) {
		return (packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
	}

	private boolean findAppInfoForPackage(Uri packageUri) {
		PackageParser.Package pkg = PackageUtil.getPackageInfo(packageUri);
		AppInfo aInfo = mCache.getAppInfo(pkg.packageName);
		return aInfo != null;
	}

	public AppInfo addAppInfo(final String packageName) {
		AppInfo appInfo = null;
		try {
			PackageInfo pInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
			appInfo = mCache.setAppInfoWithoutSize(this, pInfo);
			mObserver.invokeGetSizeInfo(pInfo.packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return appInfo;
	}

	public class PkgSizeObserver extends IPackageStatsObserver.Stub {

		String pkgName;

		Vector<String> packageNames = new Vector<String>();

		@Override
		public void onGetStatsCompleted(PackageStats pStats, boolean pSucceeded) {
			Bundle data = new Bundle();
			if (packageNames.size() > 0) {
				pkgName = packageNames.remove(0);
				if (localLOGV)
					Log.i(TAG, "onGetStatsCompleted::" + pkgName);
				// This is a hack. Attempting to do a trick so that we can
				// terminate
				// after the listener returns for last pkgName
				if (isHaveDone(pkgName)) {
					handler.sendEmptyMessage(PACKAGE_SIZE_LOADED);
					return;
				}
			}
			data.putString(ATTR_PKG_NAME, pkgName);
			data.putBoolean(ATTR_GET_SIZE_STATUS, pSucceeded);
			if (pSucceeded && pStats != null) {
				if (localLOGV)
					Log.i(TAG,
							"onGetStatsCompleted::" + pkgName + ", (" + pStats.cacheSize + "," + pStats.codeSize
									+ ", " + pStats.dataSize);

				// total of cache, code and data sizes
				long pkgSize = getTotalSize(pStats);
				data.putLong(ATTR_PKG_STATS, pkgSize);
				data.putString(ATTR_PKG_SIZE_STR, getSizeStr(pkgSize).toString());
			} else {
				Log.w(TAG, "Invalid package stats from PackageManager");
			}
			Message msg = handler.obtainMessage(PACKAGE_SIZE_LOADING, data);
			msg.setData(data);
			handler.sendMessage(msg);
		}

		private boolean isHaveDone(String pkgName) {
			return (pkgName.equals(LAST_TIME));
		}

		public void invokeGetSizeInfo(String packageName) {
			if (packageName != null) {
				packageNames.add(packageName);
				if (localLOGV)
					Log.i(TAG, "Invoking getPackageSizeInfo for package:" + packageName);
				mPackageManager.getPackageSizeInfo(packageName, this);
			}
		}

		private long getTotalSize(PackageStats ps) {
			if (ps != null) {
				return ps.cacheSize + ps.codeSize + ps.dataSize;
			}
			return SIZE_INVALID;
		}

		private CharSequence getSizeStr(long size) {
			CharSequence appSize;
			if (size == SIZE_INVALID) {
				appSize = mInvalidSizeStr;
			} else {
				appSize = Formatter.formatFileSize(mContext, size);
			}
			return appSize;
		}
	}

	/**
	 * A task to load the apps installed.
	 * 
	 * @param filterApp
	 */
	private class AppLoaderTask implements Runnable {
		private int filterApp;

		public AppLoaderTask(int filterApp) {
			this.filterApp = filterApp;
		}

		@Override
		public void run() {
			List<PackageInfo> appList = getInstalledApps(filterApp);
			PackageInfo pInfo;
			mCache.clear();
			for (int index = 0; index < appList.size(); index++) {
				pInfo = appList.get(index);
				mCache.setAppInfoWithoutSize(AppManagerImpl.this, pInfo);
			}
			// add the last_time for loder to end
			for (int j = 0; j < appList.size(); j++) {
				pInfo = appList.get(j);
				mObserver.invokeGetSizeInfo(pInfo.packageName);
				if (j == appList.size() - 1) {
					mObserver.invokeGetSizeInfo(LAST_TIME);
				}
			}
			if (appList.isEmpty()) {
				mObserver.invokeGetSizeInfo(LAST_TIME);
			}
		}

	}
}
