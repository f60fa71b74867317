/*
 * Top-level model for a response JSON whose root key is "server". parseJsonObject turns a fastjson
 * JSONObject into this typed tree and, when given a class, replaces the response's outputData with
 * an object of that class. main runs the parser on a sample navigation-apps response.
 */
package com.torsazo.appstore.client2.api.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.torsazo.appstore.client2.api.model.outputdata.BaseOutputData;
import com.torsazo.appstore.client2.api.model.outputdata.QueryAppOD;

public class Server {

	private BaseServer server;

	public BaseServer getServer() {
		return server;
	}

	public void setServer(BaseServer server) {
		this.server = server;
	}
	
	/**
	 * Parses the server JSON; when outputData is given, the response's
	 * outputData is parsed into that class.
	 */
	public static Server parseJsonObject(JSONObject jsonObject,Class outputData) {
		Server mServer = new Server();
		// This default instance remains when outputData is null, so callers that pass null, such
		// as WelcomeActivity, get an empty BaseOutputData rather than null.
		BaseOutputData mBaseOutputData = new BaseOutputData();
		// The object is serialized to text and parsed again, so fastjson maps it onto Server,
		// BaseServer and ServerResponse through their setters.
		mServer = JSON.parseObject(JSON.toJSONString(jsonObject,SerializerFeature.BrowserCompatible), Server.class);
		if(outputData!=null)
			mBaseOutputData = (BaseOutputData) JSON.parseObject(JSON.toJSONString(jsonObject.getJSONObject("server").getJSONObject("response").getJSONObject("outputData"),SerializerFeature.BrowserCompatible), outputData);
		// This overwrites whatever outputData the generic parse produced with the typed object or
		// the empty default.
		mServer.getServer().getResponse().setOutputData(mBaseOutputData);
		return mServer;
	}

	@Override
	public String toString() {
		return "BaseServer [server=" + server + "]";
	}
	
	public static void main(String [] args) {
		String str="{\"server\":{\"id\":90194313216,\"pathNumber\":\"yysd002120130718\",\"request\":null,\"response\":{\"command\":\"COMMAND_QUERY_NAVIGATION_APPS\",\"outputData\":{\"apps\":[{\"appDeveloper\":\"哔哩哔哩\",\"appName\":\"哔哩哔哩动画 \",\"descriptionDetail\":\"专注于ACG相关内容的在线视频分享，作品类型和题材覆盖短片，手书，鬼畜，MAD，AMV，翻唱，演奏，游戏解说，V家，东方，MUGEN等等。\",\"downloadTimes\":1941,\"downloadUri\":\"http://download.appstore.example/upload/file/tv.danmaku.bili/2.2.3/2a942a098fdc4c81a6ab51891c308eb6.apk\",\"iconLarge\":\"http://download.appstore.example/upload/image/201402/038a84fbe88246e9a281054d04ee742f.png\",\"iconMedium\":\"http://download.appstore.example/upload/image/201402/038a84fbe88246e9a281054d04ee742f_small.png\",\"iconSmall\":\"http://download.appstore.example/upload/image/201402/038a84fbe88246e9a281054d04ee742f_thumbnail.png\",\"id\":\"ff8080814429580d01442afe929b000a\",\"nameExtend\":\"\",\"packageName\":\"tv.danmaku.bili\",\"presentationImagesLarge\":[\"http://download.appstore.example/upload/image/201402/020a5b91959d4225949a530d25089f08.png\",\"http://download.appstore.example/upload/image/201402/958f9c834e324aec929fe94dd9e69acc.png\"],\"presentationImagesMedium\":[\"http://download.appstore.example/upload/image/201402/020a5b91959d4225949a530d25089f08_big.png\",\"http://download.appstore.example/upload/image/201402/958f9c834e324aec929fe94dd9e69acc_big.png\"],\"presentationImagesSmall\":[\"http://download.appstore.example/upload/image/201402/020a5b91959d4225949a530d25089f08_small.png\",\"http://download.appstore.example/upload/image/201402/958f9c834e324aec929fe94dd9e69acc_small.png\"],\"publishTime\":\"20140516\",\"rank\":3,\"size\":6.64,\"tags\":[{\"name\":\"新品\",\"order\":7,\"tagIcon\":\"http://download.appstore.example/upload/image/201401/ced8acdfec7e45baba74e94a1499e262.png\",\"tagId\":\"4026c3b040587dd30140588b33280008\",\"tagType\":\"1\"}],\"versionCode\":202003,\"versionName\":\"2.2.3\"}],\"queryAppsResult\":{\"count\":1}},\"result\":\"RESULT_SUCCEEDED\"}}}";
		Server mServer =null;
		// This parses the sample with QueryAppOD as the output class and prints the result through
		// the toString chain.
		mServer = Server.parseJsonObject(JSONObject.parseObject(str),QueryAppOD.class);
		System.out.println(mServer.toString());
	}

}
