/*
 * Request body for one client command. The command name and its input map are fixed at
 * construction. The id, device id, client version code and path number are filled in later through
 * setters. toString lists every field for logging.
 */
package com.torsazo.appstore.client2.api.model;

import java.util.Map;

/**
 * client的Request：请求体，由fastjson序列化为{"client":{...}}中的对象
 * 
 */
public class BaseClient {

	private String id;
	private long deviceId;
	private int clientVersionCode;
	private String pathNumber;
	private String command;
	private Map<String, Object> inputData;

	/**
	 * command and inputData have no setters, so sending a different command needs a new instance.
	 */
	public BaseClient(String command, Map<String, Object> inputData) {
		this.command = command;
		this.inputData = inputData;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}

	public int getClientVersionCode() {
		return clientVersionCode;
	}

	public void setClientVersionCode(int clientVersionCode) {
		this.clientVersionCode = clientVersionCode;
	}

	public String getPathNumber() {
		return pathNumber;
	}

	public void setPathNumber(String pathNumber) {
		this.pathNumber = pathNumber;
	}

	public String getCommand() {
		return command;
	}

	public Map<String, Object> getInputData() {
		return inputData;
	}

	@Override
	public String toString() {
		return "BaseClient [id=" + id + ", deviceId=" + deviceId + ", clientVersionCode=" + clientVersionCode
				+ ", pathNumber=" + pathNumber + ", command=" + command + ", inputData=" + inputData + "]";
	}

}
