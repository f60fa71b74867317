/*
 * Defines the binder contract between the SDK and the payment service: register or unregister a
 * callback tagged with an SDK flag, and request a payment for a package, order and remark. Stub is
 * the service side. It decodes each numbered transaction from the Parcel, calls the matching
 * method and writes the result back. Proxy is the client side. It writes the same fields in the
 * same order and reads the reply. Both sides must agree on DESCRIPTOR, the transaction codes and
 * the argument order.
 */
package com.torsazo.android.payment;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * 支付服务接口：注册/注销回调，支付
 */
public abstract interface IPaymentManagerService extends IInterface {

	/**
	 * Returns whether the service accepted the callback; over the wire the Proxy reads it as false
	 * only when the reply int is 0.
	 */
	abstract boolean registerCallback(String sdkFlag, IPaymentManagerServiceCallback callback) throws RemoteException;

	abstract boolean unregisterCallback(IPaymentManagerServiceCallback callback) throws RemoteException;

	/**
	 * Returns the service's int result unchanged; the implementing Stub decides what each code
	 * means.
	 */
	abstract int pay(String packageName, String order, String remark) throws RemoteException;

	public static abstract class Stub extends Binder implements IPaymentManagerService {

		private static final String DESCRIPTOR = "com.torsazo.android.payment.IPaymentManagerService";
		/**
		 * Transaction codes are shared by onTransact and Proxy; changing a number on one side only
		 * would route calls to the wrong method.
		 */
		static final int TRANSACTION_registerCallback = 1;
		static final int TRANSACTION_unregisterCallback = 2;
		static final int TRANSACTION_pay = 3;

		public Stub() {
			// Registers this Stub under DESCRIPTOR, so queryLocalInterface in asInterface can hand
			// it back directly to same-process callers.
			attachInterface(this, DESCRIPTOR);
		}

		public static IPaymentManagerService asInterface(IBinder obj) {

			if (obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			// A caller in the same process gets the Stub itself, so no parceling happens.
			if ((iin != null) && ((iin instanceof IPaymentManagerService))) {
				return (IPaymentManagerService) iin;
			}

			// Any other binder is treated as remote and wrapped, so each call goes through
			// transact and parcels.
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

			switch (code) {

				// Answers the interface-descriptor query without calling any method.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;

				case TRANSACTION_registerCallback: {
					// Rejects a Parcel whose interface token differs from DESCRIPTOR; this pairs
					// with writeInterfaceToken in the Proxy.
					data.enforceInterface(DESCRIPTOR);
					String sdkFlag = data.readString();
					// The callback binder is converted through the callback interface's
					// asInterface, so a null binder arrives as a null callback.
					boolean result = registerCallback(sdkFlag,
							IPaymentManagerServiceCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					// Booleans travel as ints: 1 for true and 0 for false.
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_unregisterCallback: {
					data.enforceInterface(DESCRIPTOR);
					boolean result = unregisterCallback(
							IPaymentManagerServiceCallback.Stub.asInterface(data.readStrongBinder()));
					reply.writeNoException();
					reply.writeInt(result ? 1 : 0);
					return true;
				}
				case TRANSACTION_pay: {
					data.enforceInterface(DESCRIPTOR);
					// The arguments are read as packageName, order, remark; Java evaluates the
					// three readString calls left to right, which matches the Proxy's write order.
					int result = pay(data.readString(), data.readString(), data.readString());
					reply.writeNoException();
					reply.writeInt(result);
					return true;
				}
				default:
					// Unknown codes fall back to Binder's default handling.
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IPaymentManagerService {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			public boolean registerCallback(String sdkFlag, IPaymentManagerServiceCallback callback)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(sdkFlag);
					// A null callback is sent as a null binder rather than failing on the client
					// side.
					_data.writeStrongBinder(callback == null ? null : callback.asBinder());
					this.mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
					// Rethrows any exception the service wrote into the reply before the result is
					// read.
					_reply.readException();
					return _reply.readInt() != 0;
				}
				finally {
					// Both parcels are recycled even when transact or readException throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public boolean unregisterCallback(IPaymentManagerServiceCallback callback) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeStrongBinder(callback == null ? null : callback.asBinder());
					this.mRemote.transact(TRANSACTION_unregisterCallback, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt() != 0;
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			public int pay(String packageName, String order, String remark) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// The field order must match the three readString calls in onTransact.
					_data.writeString(packageName);
					_data.writeString(order);
					_data.writeString(remark);
					this.mRemote.transact(TRANSACTION_pay, _data, _reply, 0);
					_reply.readException();
					return _reply.readInt();
				}
				finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
