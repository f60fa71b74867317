package com.torsazo.appstore.client2.tools.volley;

import com.android.volley.VolleyError;

/*定义了请求超时后是否重试。主要接口有getCurrentTimeout()，getCurrentRetryCount() ，retry(VolleyError error)。*/
public interface RetryPolicy {
	/** Returns the current timeout. 获取超时时间*/
	public int getCurrentTimeout();

	/** Returns the current retry count. 
	 * 获取当前重试次数
	 * */
	public int getCurrentRetryCount();

	/**
	 * Prepares for the next retry.
	 * 
	 * @param error
	 *            The error code of the last attempt. 设置错误信息
	 * @throws VolleyError
	 *             In the event that the retry could not be performed, the
	 *             passed in error is thrown.
	 */
	public void retry(VolleyError error) throws VolleyError;
}
