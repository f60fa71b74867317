/*
 * Handles a failed Volley request by choosing a string resource from the error's class, logging
 * it, showing it as a toast and printing the stack trace. Subclasses such as the one in
 * WelcomeActivity call super to get this feedback and then add their own handling.
 */
package com.torsazo.appstore.client2.api.listener;

import android.content.Context;
import android.util.Log;

import com.torsazo.appstore.client2.R;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.torsazo.appstore.client2.utils.ToastUtil;

/**
 * 
 * ErrorListener
 * 
 */
public class DefaultErrorListener implements Response.ErrorListener {

	private final String TAG = "DefaultErrorListener";
	private Context context;

	public DefaultErrorListener(Context context) {
		// Keeping the application context rather than the passed activity lets the listener
		// outlive the activity that created it.
		this.context = context.getApplicationContext();
	}

	@Override
	public void onErrorResponse(VolleyError error) {
        // The checks run in order, and the first matching class wins; for example, Volley's
        // NoConnectionError extends NetworkError, so it is reported as a network error.
        if( error instanceof AuthFailureError) { /** 认证出错 */
        	Log.d(TAG, context.getString(R.string.auth_failure_error));
            ToastUtil.showMessage(context, R.string.auth_failure_error);
            error.printStackTrace();
        } else if( error instanceof NetworkError) { /** 网络出错 */
        	Log.d(TAG, context.getString(R.string.network_error));
            ToastUtil.showMessage(context, R.string.network_error);
            error.printStackTrace();
        } else if( error instanceof ParseError) { /** 解析数据出错 */
        	Log.d(TAG, context.getString(R.string.parse_error));
            ToastUtil.showMessage(context, R.string.parse_error);
            error.printStackTrace();
        } else if( error instanceof ServerError) { /** 服务器错误 */
        	Log.d(TAG, context.getString(R.string.server_error));
            ToastUtil.showMessage(context, R.string.server_error);
            error.printStackTrace();
        } else if( error instanceof TimeoutError) { /** 访问超时 */
        	Log.d(TAG, context.getString(R.string.timeout_error));
            ToastUtil.showMessage(context, R.string.timeout_error);
            error.printStackTrace();
        } else { /** 其他未指定的错误 */
        	// Reached by a plain VolleyError or any subclass not tested above.
        	Log.d(TAG, context.getString(R.string.volley_other_error));
            ToastUtil.showMessage(context, R.string.volley_other_error);
            error.printStackTrace();
        }

	}
}
