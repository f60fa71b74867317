/*
 * Callbacks for an app being added, removed or updated; each receives the cache and the affected
 * AppInfo.
 */
package com.torsazo.appstore.client2.appmanager;

/**
 * 定义应用安装、卸载、更新的接口
 * 
 */

public interface AppManagerEventListener {
    void appAdded(AppInfoCache cache, AppInfo appInfo);

    void appRemoved(AppInfoCache cache, AppInfo appInfo);

    void appUpdated(AppInfoCache cache, AppInfo appInfo);

}
