/*
 * A NetworkError for a missing connection, which can carry its cause.
 */
package com.torsazo.appstore.client2.tools.volley;

import com.android.volley.NetworkError;

/**
 * 没有网络导致的错误
 */
@SuppressWarnings("serial")
public class NoConnectionError extends NetworkError {

	public NoConnectionError() {
		super();
	}

	public NoConnectionError(Throwable reason) {
		super(reason);

	}

}
