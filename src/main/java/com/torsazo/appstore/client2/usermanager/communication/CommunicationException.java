/*
 * Checked exception that carries a numeric error code, set once in the constructor, alongside its
 * message.
 */
package com.torsazo.appstore.client2.usermanager.communication;

public class CommunicationException extends Exception {
	private static final long serialVersionUID = 2716423189501370852L;

	/** 1：HTTP状态错误；2：应答无法解析；-1：其他错误 */
	private int code;

	public CommunicationException(int code, String detailMessage) {
		super(detailMessage);
		this.code = code;
	}

}
