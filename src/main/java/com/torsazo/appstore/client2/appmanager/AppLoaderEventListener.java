/*
 * Callback that receives the filled AppInfoCache when app loading finishes.
 */
package com.torsazo.appstore.client2.appmanager;

public interface AppLoaderEventListener {
    public void loadAppsFinished(AppInfoCache appCache);

}
