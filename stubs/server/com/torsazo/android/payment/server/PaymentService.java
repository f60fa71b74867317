/*
 * A stand-in for the payment service that PaymentManager binds to (intent action
 * com.torsazo.android.payment.ACCESS_PAYMENT), for tests here; the billing service is not rebuilt.
 * It keeps the callbacks registered with it and records each pay, and answers every pay as unpaid:
 * PaymentEvent.RESULT_FAILED, the SDK's own result code for a payment that did not go through.
 * Only a test's own call to setResult may make it answer otherwise.
 */
package com.torsazo.android.payment.server;

import com.torsazo.android.payment.IPaymentManagerService;
import com.torsazo.android.payment.IPaymentManagerServiceCallback;
import com.torsazo.android.payment.PaymentEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PaymentService extends IPaymentManagerService.Stub {

	/** The registered callbacks, by binder, with the flag each caller gave. */
	public final Map<Object, String> callbacks = new ConcurrentHashMap<Object, String>();

	/** Each pay as {packageName, order, remark}. */
	public final List<String[]> payments = new ArrayList<String[]>();

	private volatile int result = PaymentEvent.RESULT_FAILED;

	/** For a test's own call only. */
	public void setResult(int result) {
		this.result = result;
	}

	@Override
	public boolean registerCallback(String sdkFlag, IPaymentManagerServiceCallback callback) {
		return callback != null && callbacks.put(callback.asBinder(), sdkFlag) == null;
	}

	@Override
	public boolean unregisterCallback(IPaymentManagerServiceCallback callback) {
		return callback != null && callbacks.remove(callback.asBinder()) != null;
	}

	@Override
	public synchronized int pay(String packageName, String order, String remark) {
		payments.add(new String[] { packageName, order, remark });
		return result;
	}
}
