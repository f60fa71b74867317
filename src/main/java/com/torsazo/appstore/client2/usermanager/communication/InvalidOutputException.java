/*
 * Checked exception carrying only a message; setOutput in both commands throws it on a CLIENT_ID
 * mismatch.
 */
package com.torsazo.appstore.client2.usermanager.communication;

public class InvalidOutputException extends Exception {
	private static final long serialVersionUID = -4971031892175643438L;
	
	public InvalidOutputException(String detailMessage) {
		super(detailMessage);
	}

}
