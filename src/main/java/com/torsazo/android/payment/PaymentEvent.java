/*
 * Carries the outcome of one payment operation between processes as a Parcelable: an account id, a
 * transaction id, an action code, a result code, and optional error and result text. writeToParcel
 * and CREATOR.createFromParcel must use the same field order, four strings and then two ints.
 * Action codes come in two ranges: the plain ACTION_ values, and the PHONE_ values from 0x47
 * upward, just above ACTION_BASE (0x46). Result codes are the RESULT_ constants, with -1 for
 * unknown.
 */
package com.torsazo.android.payment;

import android.os.Parcel;
import android.os.Parcelable;

public class PaymentEvent implements Parcelable {
	private static final String TAG = "PaymentEvent";
	
	public static final int ACTION_UNKNOWN = -1;
	public static final int ACTION_CONDUCT_PAYMENT = 0x01;
	public static final int ACTION_CONFIRM_PAYMENT = 0x02;
	public static final int ACTION_RECHARGE = 0x03;
	public static final int ACTION_CONFIRM_RECHARGE = 0x04;
	public static final int ACTION_QUERY_BOUND_PAYMENT_PROFILE = 0x06;
	public static final int ACTION_QUERY_ORDER_STATE = 0x07;
	public static final int ACTION_SET_BOUND_PAYMENT_PROFILE = 0x08;
	public static final int ACTION_UNBOUND_PAYMENT_PROFILE = 0x09;
	public static final int ACTION_QUERY_ACCOUNT_BALANCE = 0x0A;
	public static final int ACTION_BASE = 0x46;
	public static final int PHONE_ACTION_ORDER_SHOW = 0x47; 
	public static final int PHONE_ACTION_GETBANKCARDLIST_DEBITCARD = 0x48; 
	public static final int PHONE_ACTION_GETBANKCARDLIST_CREDITCARD = 0x49;
	public static final int PHONE_ACTION_GETBINDBANKCARDINFO_OVERAGE_FUND = 0x4a;
	public static final int PHONE_ACTION_GETBINDBANKCARDINFO_NOT_OVERAGE_FUND = 0x4b;
	public static final int PHONE_ACTION_PAYMENT_FINISH = 0x4c;
	public static final int PHONE_ACTION_PAYMENT_SECOND = 0x4d;
	public static final int PHONE_ACTION_GetSMSVerificationCode = 0x4e;
	
	public static final int PHONE_ACTION_QueryBankCardRegister = 0x4f;
	
	public static final int RESULT_UNKNOWN = -1;
	public static final int RESULT_SUCCEEDED = 0x01;
	public static final int RESULT_INVALID_PARAMETERS = 0x02;
	public static final int RESULT_NO_CURRENT_ACCOUNT = 0x03;
	public static final int RESULT_MISMATCH_OF_ACCOUNT_ID = 0x04;
	public static final int RESULT_COMMUNICATION_FAILED = 0x05;
	public static final int RESULT_FAILED = 0x06;
	
	/**
	 * These two flags are static, so one copy is shared by the whole process rather than held per
	 * event, and nothing in this class reads or writes them.
	 */
	public static boolean isPhonePaymentsuccess = false;
	public static boolean isPhonePaymentFinish = false;
	
	private final String currentAccountId;
	private final String transactionId;
	/**
	 * The two text fields are mutable and kept out of the constructor, so they are filled in after
	 * construction, as createFromParcel does.
	 */
	public String errorMessage = null;
	public String resultString = null;
	private final int action;
	private final int result;
	
	public static final Parcelable.Creator<PaymentEvent> CREATOR = new Parcelable.Creator<PaymentEvent>() {
		@Override
		public PaymentEvent createFromParcel(Parcel source) {
			// The read order must match writeToParcel exactly: account id, transaction id, error,
			// result text, action, result. Swapping any two reads shifts every later value.
			final String currentAccountId = source.readString();
			final String transactionId = source.readString();
			final String errorMessage = source.readString();
			final String resultString = source.readString();
			final int action = source.readInt();
			final int result = source.readInt();
			final PaymentEvent paymentEvent = new PaymentEvent(currentAccountId,
					transactionId, action,result);
			paymentEvent.errorMessage = errorMessage;
			paymentEvent.resultString = resultString;
			return paymentEvent;
		}

		@Override
		public PaymentEvent[] newArray(int size) {
			return new PaymentEvent[size];
		}
	};
	
	public PaymentEvent(String currentAccountId,String transactionId, int action,int result) {
		this.currentAccountId = currentAccountId;
		this.transactionId = transactionId;
		this.action = action;
		this.result = result;
	}
	
	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written into the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order is the format that CREATOR reads back, so a new field must be added at the
		// same position in both methods.
		dest.writeString(currentAccountId);
		dest.writeString(transactionId);
		dest.writeString(errorMessage);
		dest.writeString(resultString);
		dest.writeInt(action);
		dest.writeInt(result);
	}
	
	public String getCurrentAccountId() {
		return currentAccountId;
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

	@Override
	public String toString() {
		// Unset text fields print as "null", so an event built without error or result text still
		// shows all six fields.
		return "PaymentEvent[currentAccountId=" + currentAccountId + ", transactionId="
				+ transactionId  + ", errorMessage=" + errorMessage + ", resultString=" + resultString 
				+ ", action=" + action + ", result=" + result + "]"; 
	}
}
