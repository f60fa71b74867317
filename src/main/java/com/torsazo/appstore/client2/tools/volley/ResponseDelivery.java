package com.torsazo.appstore.client2.tools.volley;

import com.android.volley.Request;
import com.android.volley.VolleyError;

//定义了postResponse 和postError,将Request 和Response放到投递队列中
public interface ResponseDelivery {
	/**
	 * 将该Request对象和解析完成后Response对象投递到ResponseDelivery中
	 */
	public void postResponse(Request<?> request, Response<?> response);

	/**
	 * 将该Request对象和解析完成后Response对象投递到ResponseDelivery中，在投递完成后执行 Runnable
	 */
	public void postResponse(Request<?> request, Response<?> response,
			Runnable runnable);

	/**
	 * 将该Request对象和错误信息投递到ResponseDelivery中
	 */
	public void postError(Request<?> request, VolleyError error);
}
