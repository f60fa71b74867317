/*
 * Carries one int action code, such as ACTION_ADD_POSSIBLE_UPDATE, to listeners.
 */
package com.torsazo.appstore.client2.appmanager;

public class LocalAppsManagerEvent {

    private final int mAction;

    public LocalAppsManagerEvent(int action) {
        mAction = action;
    }

    public int getAction() {
        return mAction;
    }
}
