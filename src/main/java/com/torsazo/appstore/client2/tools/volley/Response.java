package com.torsazo.appstore.client2.tools.volley;

import com.android.volley.VolleyError;

/**
 * 封装一个请求结果，成功或者失败
 * 
 * @param <T>
 *            Parsed type of this response
 *            
 */
@SuppressWarnings("rawtypes")
public class Response<T> {
	/** Callback interface for delivering parsed responses. 回调接口*/
	public interface Listener<T> {
		/** Called when a response is received. */
		public void onResponse(T response);
	}

	/** Callback interface for delivering error responses. 错误信息回调*/
	public interface ErrorListener {
		/**
		 * Callback method that an error has been occurred.
		 */
		public void onErrorResponse(VolleyError error);
	}

	/** Returns a successful response containing the parsed result. 
	 * 解析成功，则返回该实体
	 * */
	public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
		// A null cacheEntry is accepted, and the response still counts as a success.
		return new Response<T>(result, cacheEntry);
	}

	/**
	 * Returns a failed response containing the given error.
	 * 解析失败，返回解析产生的错误
	 */
	public static <T> Response<T> error(VolleyError error) {
		return new Response<T>(error);
	}

	/** Parsed response, or null in the case of error. 请求解析结果 */
	public final T result;

	/**
	 * Cache metadata for this response, or null in the case of error.
	 * cache缓存
	 */
	public final Cache.Entry cacheEntry;

	/** Detailed error information, or null on success. 错误信息 */
	public final VolleyError error;

	/** True if this response was a soft-expired one and a second one MAY be coming. */
	public boolean intermediate = false;

	/**
	 * Returns whether this response is considered successful. 
	 * 返回该请求是否解析成功，true为成功，false为失败
	 */
	public boolean isSuccess() {
		// Success depends only on error being null, so a success carrying a null result still
		// returns true.
		return error == null;
	}

	/**
	 * Both constructors are private, so a response holds either a result with cache metadata or an
	 * error, never both. Build one through success() or error().
	 */
	private Response(T result, Cache.Entry cacheEntry) {
		this.result = result;
		this.cacheEntry = cacheEntry;
		this.error = null;
	}

	private Response(VolleyError error) {
		this.result = null;
		this.cacheEntry = null;
		this.error = error;
	}
}
