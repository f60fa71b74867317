/*
 * Checked exception thrown by installAppWithoutUI when parsing the package file fails; each of its
 * four constructors passes message and cause straight to Exception.
 */
package com.torsazo.appstore.client2.appmanager;

/**
 * this exception used when the function installAppWithoutUI failed
 *
 */
public class InstallAppException extends Exception {
    public InstallAppException() {
        super();
    }

    public InstallAppException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The only constructor the install methods use, always with the parse-failure message.
     */
    public InstallAppException(String detailMessage) {
        super(detailMessage);
    }

    public InstallAppException(Throwable cause) {
        super(cause);
    } 
}
