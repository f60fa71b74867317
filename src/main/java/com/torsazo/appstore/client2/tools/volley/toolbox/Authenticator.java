package com.torsazo.appstore.client2.tools.volley.toolbox;

import com.android.volley.AuthFailureError;

/**
 * An interface for transparently refreshing invalid credentials.
 */
public interface Authenticator {
    /**
     * Synchronously retrieves a fresh auth token from the authenticator if the
     * current one seems out of date or invalid.
     *
     * @return new auth token
     */
    public String getAuthToken() throws AuthFailureError;

    /**
     * Invalidate the specified auth token. This should be called if a request
     * using this auth token fails.
     * @param oldToken The bad token that was returned by {@link #getAuthToken}
     */
    public void invalidateAuthToken(String oldToken);
}
