package com.torsazo.appstore.client2.tools.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * Indicates that there was a server error. 
 * 服务端异常
 */
@SuppressWarnings("serial")
public class ServerError extends VolleyError {
	/**
	 * Keeps the server's NetworkResponse so error handlers can inspect it.
	 */
	public ServerError(NetworkResponse response) {
		super(response);
	}

	public ServerError() {
		super();
	}
}
