/*
 * Listener given the previous and current PaymentManager state when the state changes.
 */
package com.torsazo.android.sdk.payment;

/**
 * SDK的使用者实现，接收PaymentManager的状态变化（STATE_*）
 */
public interface PaymentManagerClient {

	void onPaymentManagerStateChanged(int previousState, int currentState);

}
