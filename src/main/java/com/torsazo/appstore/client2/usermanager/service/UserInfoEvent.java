/*
 * Carries the outcome of one user-account operation back to callers: which action ran, how it
 * ended, the transaction id, and the transaction object that was sent. All four are held in final
 * fields set by the constructor, and the ACTION_ and RESULT_ constants are the values stored in
 * action and result.
 */
package com.torsazo.appstore.client2.usermanager.service;

import com.torsazo.appstore.client2.usermanager.communication.commands.Transaction;

import java.io.Serializable;

public class UserInfoEvent implements Serializable {
	
	/**
	 * Result codes are not in outcome order: success is 1, communication failure 2, any other
	 * failure 3.
	 */
	public final static int RESULT_UNKNOWN = -1;
	public final static int RESULT_COMMUNICATION_FAILED = 2;
	public final static int RESULT_SUCCEEDED = 1;
	public final static int RESULT_FAILED = 3;
	/**
	 * One action code per operation kind, with -1 for an unknown action.
	 */
	public final static int ACTION_UNKNOWN = -1;
	public final static int ACTION_REGISTERATION = 1;
	public final static int ACTION_LOGIN = 2;
	public final static int ACTION_LOGOUT = 3;
	public final static int ACTION_PASSWORD_BACK = 4;
	public final static int ACTION_QUERY_LOGIN_STATE = 5;
	public final static int ACTION_VERIFY_REGISTER_CODE = 6;
	public final static int ACTION_PASSWORD_RESET = 7;
	public final static int ACTION_QUERY_USERINFO = 8;
	public final static int ACTION_VERIFICATION_CODE_REQUEST = 9;
	public final static int ACTION_REGISTER_CODE_AGREEMENT_REQUEST = 10;

	public static final String TAG = "UserInfoEvent";

	private static final long serialVersionUID = -718939328504236434L;

	private final int action;
	private final int result;
	private final String transactionId;
	private final Transaction transaction;
	
	
	/**
	 * Stores the values as given, with no checks; transactionId and transaction can be null, as
	 * when UserInfoManager finds no current user.
	 */
	public UserInfoEvent(String transactionId, int action, int result,
			Transaction transaction) {
		super();
		this.transactionId = transactionId;
		this.action = action;
		this.result = result;
		this.transaction = transaction;
	}



	public String getTransactionId() {
		return transactionId;
	}

	public int getAction() {
		return action;
	}



	public int getResult() {
		return result;
	}



	public Transaction getTransaction() {
		return transaction;
	}



	@Override
	public String toString() {
		return "UserInfoEvent[transactionId=" + transactionId + ", action=" + action + ", result="
				+ result + ", transaction=" + transaction + "]";
	}

	
}
