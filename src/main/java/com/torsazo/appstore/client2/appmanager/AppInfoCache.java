/*
 * Cache of installed-app details keyed by package name; most reads and writes synchronize on the
 * map itself. setAppInfoWithoutSize builds or refreshes an entry from an Android PackageInfo, and
 * setSize later fills the size fields of an entry that already exists, so it has no effect until
 * the entry is added. getSystemApp and getThirdPartyAppInfoCache split the entries into new caches
 * that share the same AppInfo objects.
 */
package com.torsazo.appstore.client2.appmanager;

import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppInfoCache {
    private Map<String, AppInfo> allApps;

    public AppInfoCache() {
        allApps = new HashMap<String, AppInfo>();
    }

    /**
     * Returns the live map, not a copy; the lock covers only fetching the reference, so callers
     * that iterate or modify it must synchronize on it themselves.
     */
    public Map<String, AppInfo> getAllApps() {
        synchronized (allApps) {
            return allApps;
        }
    }

    /**
     * Copies the values into a new list while holding the lock, giving callers a snapshot they can
     * iterate while the cache changes.
     */
    public List<AppInfo> getAllAppInfo() {
        synchronized (allApps) {
            Collection<AppInfo> appList = allApps.values();
            return new ArrayList<AppInfo>(appList);
        }
    }

    public boolean isEmpty() {
        synchronized (allApps) {
            return allApps.size() == 0;
        }
    }

    public AppInfo getAppInfo(String pkgName) {
        synchronized (allApps) {
            return allApps.get(pkgName);
        }
    }

    private Set<String> getPackageList() {
        synchronized (allApps) {
            return allApps.keySet();
        }
    }

    /**
     * Entries that are null or have no package name are skipped without notice; a repeated package
     * name replaces the earlier entry.
     */
    public void addAppInfo(AppInfo aInfo) {
        synchronized (allApps) {
            if (aInfo != null && aInfo.packageName != null) {
                allApps.put(aInfo.packageName, aInfo);
            }
        }
    }

    public AppInfo removeAppInfo(String pkgName) {
        synchronized (allApps) {
            if (pkgName != null) {
                AppInfo aInfo = allApps.remove(pkgName);
                return aInfo;
            }
            return null;
        }
    }

    public void clear() {
        synchronized (allApps) {
            allApps.clear();
        }
    }

    /**
     * Looks up the package name, then either fills a new AppInfo and stores it or refreshes the
     * existing object in place. Both paths load the label and icon through the PackageManager and
     * set the same fields, and both leave size for setSize.
     */
    public AppInfo setAppInfoWithoutSize(AppManagerImpl appManagerImpl, PackageInfo packageInfo) {
        if (packageInfo.packageName == null)
            return null;
        AppInfo aInfo = getAppInfo(packageInfo.packageName);
        if (aInfo == null) {
            aInfo = new AppInfo();

            aInfo.setAppName(packageInfo.applicationInfo.loadLabel(appManagerImpl.mPackageManager));
            aInfo.setAppIcon(packageInfo.applicationInfo.loadIcon(appManagerImpl.mPackageManager));
            aInfo.setPackageName(packageInfo.packageName);
            aInfo.setSystemApp(!appManagerImpl.isUserApp(packageInfo.applicationInfo));
            aInfo.setVersionCode(packageInfo.versionCode);
            aInfo.setVersionName(packageInfo.versionName);

            addAppInfo(aInfo);
        } else {
            aInfo.setAppName(packageInfo.applicationInfo.loadLabel(appManagerImpl.mPackageManager));
            aInfo.setAppIcon(packageInfo.applicationInfo.loadIcon(appManagerImpl.mPackageManager));
            aInfo.setPackageName(packageInfo.packageName);
            aInfo.setSystemApp(!appManagerImpl.isUserApp(packageInfo.applicationInfo));
            aInfo.setVersionCode(packageInfo.versionCode);
            aInfo.setVersionName(packageInfo.versionName);
        }
        return aInfo;
    }

    /**
     * Filters on isSystemApp while holding this cache's lock; the new cache holds the same AppInfo
     * instances, so changes made through either cache show in both.
     */
    public AppInfoCache getSystemApp() {
        AppInfoCache aCache = new AppInfoCache();
        if (allApps != null) {
            synchronized (allApps) {
                for (Map.Entry<String, AppInfo> appEntry : allApps.entrySet()) {
                    if (appEntry.getValue().isSystemApp) {
                        aCache.allApps.put(appEntry.getKey(), appEntry.getValue());
                    }
                }
            }
        }
        return aCache;
    }

    public AppInfoCache getThirdPartyAppInfoCache() {
        AppInfoCache appInfoCache = new AppInfoCache();
        if (allApps != null) {
            synchronized (allApps) {
                for (Map.Entry<String, AppInfo> appEntry : allApps.entrySet()) {
                    if (!appEntry.getValue().isSystemApp) {
                        appInfoCache.allApps.put(appEntry.getKey(), appEntry.getValue());
                    }
                }
            }
        }
        return appInfoCache;
    }

    public int getSize() {
        return allApps.size();
    }

    /**
     * Updates only a package that is already cached; a null or unknown package name returns null
     * and adds nothing. Stores the raw long size and its preformatted text together.
     */
    public AppInfo setSize(String packageName, long size, String formatSize) {
        if (packageName == null)
            return null;
        AppInfo aInfo = getAppInfo(packageName);
        if (aInfo != null) {
            aInfo.setAppSize(formatSize);
            aInfo.setSize(size);
        }
        return aInfo;
    }
}
