package com.torsazo.appstore.client2.tools.volley;

import com.android.volley.Request;
import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

/**
 * 接口，通过
 * Network.performRequest(Request<?>)执行Request后，获得一个{NetworkResponse}
 * 接口用于触发HTTP请求，然后从远程服务器返回数据
 */
public interface Network {
	/**
	 * Performs the specified request.
	 * 
	 * @param request
	 *            Request to process 请求过程
	 * @return A {@link NetworkResponse} with data and caching metadata
	 *         
	 * @throws VolleyError
	 *             on errors
	 */
	public NetworkResponse performRequest(Request<?> request)
			throws VolleyError;
}
