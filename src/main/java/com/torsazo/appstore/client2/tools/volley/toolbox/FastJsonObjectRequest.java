/*
 * Volley request that sends a fastjson JSONObject as its body and delivers the reply parsed into a
 * JSONObject, with cache headers taken from the response.
 */
package com.torsazo.appstore.client2.tools.volley.toolbox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;

import java.nio.charset.StandardCharsets;

/**
 * 请求体和结果均为fastjson的JSONObject，按UTF-8编码
 */
public class FastJsonObjectRequest extends JsonRequest<JSONObject> {

    public FastJsonObjectRequest(int method, String url, JSONObject jsonRequest,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null request object sends no body.
        super(method, url, jsonRequest == null ? null : jsonRequest.toJSONString(), listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The bytes are decoded as UTF-8 whatever charset the headers name. A parse failure
            // becomes a ParseError for the error listener instead of an uncaught exception.
            String jsonString = new String(response.data, StandardCharsets.UTF_8);
            return Response.success(JSON.parseObject(jsonString), HttpHeaderParser.parseCacheHeaders(response));
        } catch (RuntimeException e) {
            return Response.error(new ParseError(e));
        }
    }
}
