package com.torsazo.appstore.client2.tools.volley;

import com.android.volley.VolleyError;

/**
 * Indicates that the server did not respond to a request in a timely fashion. 
 * 网络超时异常
 */
@SuppressWarnings("serial")
public class TimeoutError extends VolleyError {
}
