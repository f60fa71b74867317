/*
 * Sends a GET request and parses the response body as a JSONArray. The body bytes are decoded with
 * the charset taken from the response headers, and the cache entry is built from the same headers.
 * A decoding or JSON error is returned as a ParseError response, not thrown.
 */
package com.torsazo.appstore.client2.tools.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 请求结果类型为JSONArray，使用GET方式请求
 */
public class JsonArrayRequest extends JsonRequest<JSONArray> {

    /**
     * Creates a new request.
     *
     * @param url         URL to fetch the JSON at
     * @param listener    Listener to receive the JSON response
     * @param errorListener Error listener
     */
    public JsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        // 0 为GET请求
        super(Request.Method.GET, url, null, listener, errorListener);
    }

    /**
     * On success the result goes to the listener given to the constructor, and any error response
     * goes to the error listener.
     */
    @Override
    protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            //调用成功方法，传入了包含了JSONArray对象的结果。
            return Response.success(new JSONArray(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            // This is reached when the header names a charset that Java does not support.
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }
}
