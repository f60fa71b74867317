/*
 * Checked exception type that carries nothing beyond a detail message.
 */
package com.torsazo.appstore.client2.usermanager.communication;

public class InvalidInputException extends Exception {
	private static final long serialVersionUID = 1040347101025721000L;

	public InvalidInputException(String detailMessage) {
		super(detailMessage);
	}
}
