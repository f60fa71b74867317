/*
 * Callback through which LocalAppsManager announces possible-update list changes.
 */
package com.torsazo.appstore.client2.appmanager;

public interface LocalAppsManagerEventListener {
    public void onReceiveLocalAppsManagerEvent(LocalAppsManagerEvent event);
}
