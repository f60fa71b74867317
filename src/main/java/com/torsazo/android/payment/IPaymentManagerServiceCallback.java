/*
 * Declares the callback binder that SDK users implement and register with the payment service. The
 * interface has no methods, so Stub only maps a binder to the interface: a same-process binder
 * comes back as itself, and any other binder is wrapped in a Proxy that holds the remote binder.
 */
package com.torsazo.android.payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * 支付服务的回调接口，由SDK的使用者实现并注册到支付服务
 */
public abstract interface IPaymentManagerServiceCallback extends IInterface {

	public static abstract class Stub extends Binder implements IPaymentManagerServiceCallback {

		private static final String DESCRIPTOR = "com.torsazo.android.payment.IPaymentManagerServiceCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IPaymentManagerServiceCallback asInterface(IBinder obj) {

			if (obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && ((iin instanceof IPaymentManagerServiceCallback))) {
				return (IPaymentManagerServiceCallback) iin;
			}

			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		private static class Proxy implements IPaymentManagerServiceCallback {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}
		}
	}
}
