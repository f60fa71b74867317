/*
 * Holds a server error code and message as public string fields.
 */
package com.torsazo.appstore.client2.usermanager.model;

/**
 * 服务器应答中的错误码和错误信息
 */
public class Error {

	public String errCode;
	public String errMessage;

}
