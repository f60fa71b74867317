/*
 * Holds the fields inside a response's "server" object: id, pathNumber, request and response.
 * Server.parseJsonObject fills it through these setters. The inner Request class declares no
 * fields, so it carries no request data.
 */
package com.torsazo.appstore.client2.api.model;

/**
 * client的Response
 * 
 */
public class BaseServer {

	private String id;
	private String pathNumber;
	private Request request;
	private ServerResponse response;

	public class Request {

	}

	public BaseServer() {
	}

	public Request getRequest() {
		return request;
	}

	public void setRequest(Request request) {
		this.request = request;
	}

	public String getPathNumber() {
		return pathNumber;
	}

	public void setPathNumber(String pathNumber) {
		this.pathNumber = pathNumber;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ServerResponse getResponse() {
		return response;
	}

	public void setResponse(ServerResponse response) {
		this.response = response;
	}

	@Override
	public String toString() {
		return "Server [id=" + id + ", pathNumber=" + pathNumber
				+ ", request=" + request + ", response=" + response + "]";
	}

	
}
