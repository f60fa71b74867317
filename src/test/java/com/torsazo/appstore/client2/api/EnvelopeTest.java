/*
 * Checks the JSON envelope the store client sends and reads. Probe, a FastJsonObjectRequest,
 * exposes the body the request serializes and the parsing it applies to a reply. The first test
 * builds a keyword-query Client and reads the posted bytes back as JSON. It then feeds a canned
 * server reply through the same parser into the Server and QueryAppOD beans. The second test shows
 * that a reply which is not JSON yields a ParseError.
 */
package com.torsazo.appstore.client2.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.torsazo.appstore.client2.api.model.Client;
import com.torsazo.appstore.client2.api.model.Server;
import com.torsazo.appstore.client2.api.model.bean.App;
import com.torsazo.appstore.client2.api.model.outputdata.QueryAppOD;
import com.torsazo.appstore.client2.tools.volley.toolbox.FastJsonObjectRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The store's request and reply envelope, as the controllers build and read it. */
@RunWith(RobolectricTestRunner.class)
public class EnvelopeTest {

	/**
	 * Subclassed only so the test can call the protected parseNetworkResponse directly; no request
	 * queue runs this request, so the two listeners stay null.
	 */
	static class Probe extends FastJsonObjectRequest {
		Probe(JSONObject body) {
			super(Request.Method.POST, "http://tv.appstore.example:8088/x", body, null, null);
		}

		Response<JSONObject> parse(String body) {
			// NetworkResponse built from bytes alone carries Volley's default status and empty
			// headers, so only the UTF-8 body affects the parse.
			return parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)));
		}
	}

	@Test
	public void requestCarriesClientAndReplyParsesIntoApps() throws Exception {
		Map<String, Object> inputData = new HashMap<String, Object>();
		inputData.put("keyWord", "电视");
		Probe request = new Probe((JSONObject) JSON.toJSON(new Client("COMMAND_QUERY_APPS_BY_KEYWORD", inputData)));
		// The serialized body wraps the Client's fields under a single client key, which is
		// unwrapped here before the fields are checked.
		JSONObject sent = JSON.parseObject(new String(request.getBody(), StandardCharsets.UTF_8)).getJSONObject("client");
		assertEquals("COMMAND_QUERY_APPS_BY_KEYWORD", sent.getString("command"));
		assertEquals("电视", sent.getJSONObject("inputData").getString("keyWord"));
		// Client fills pathNumber and id by itself: the first must equal a fixed value, and the
		// second is only checked for being non-empty.
		assertEquals("yysd002120130718", sent.getString("pathNumber"));
		assertTrue(sent.getString("id").length() > 0);

		String reply = "{\"server\":{\"id\":1,\"response\":{\"command\":\"COMMAND_QUERY_APPS_BY_KEYWORD\","
				+ "\"result\":\"RESULT_SUCCEEDED\",\"outputData\":{\"apps\":[{\"id\":\"a1\",\"appName\":\"电视直播\","
				+ "\"rank\":4,\"size\":6.5,\"tags\":[{\"name\":\"新品\",\"order\":7,\"tagIcon\":\"http://i/t.png\","
				+ "\"tagId\":\"t1\",\"tagType\":\"1\"}]}],\"queryAppsResult\":{\"count\":1}}}}}";
		Response<JSONObject> parsed = request.parse(reply);
		// The outputData class is passed in because the envelope does not say which bean its
		// outputData holds; the cast to QueryAppOD below relies on it.
		Server server = Server.parseJsonObject(parsed.result, QueryAppOD.class);
		assertEquals("RESULT_SUCCEEDED", server.getServer().getResponse().getResult());
		QueryAppOD od = (QueryAppOD) server.getServer().getResponse().getOutputData();
		assertEquals(1, od.getQueryAppsResult().getCount().intValue());
		App app = od.getApps().get(0);
		assertEquals("电视直播", app.getAppName());
		// rank arrives as the JSON number 4 but App returns it as the string "4", so the bean
		// mapping converts the type.
		assertEquals("4", app.getRank());
		assertEquals("1", app.getTags().get(0).tagType);
		assertEquals("http://i/t.png", app.getTags().get(0).getTagIcon());
	}

	@Test
	public void replyThatIsNotJsonIsAParseError() {
		Response<JSONObject> parsed = new Probe(null).parse("<html>502</html>");
		assertTrue(parsed.error instanceof ParseError);
	}
}
