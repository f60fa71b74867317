/*
 * Holds a parsed server reply: the echoed command, a result string and the command's output data.
 * It has plain getters and setters, and toString prints all three fields for logging.
 */
package com.torsazo.appstore.client2.api.model;

import com.torsazo.appstore.client2.api.model.outputdata.BaseOutputData;

/**
 * server.response：命令、结果（RESULT_SUCCEEDED为成功）与输出数据
 * 
 */
public class ServerResponse {

	private String command;
	private String result;
	private BaseOutputData outputData;

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public BaseOutputData getOutputData() {
		return outputData;
	}

	public void setOutputData(BaseOutputData outputData) {
		this.outputData = outputData;
	}

	@Override
	public String toString() {
		return "ServerResponse [command=" + command + ", result=" + result + ", outputData=" + outputData + "]";
	}

}
