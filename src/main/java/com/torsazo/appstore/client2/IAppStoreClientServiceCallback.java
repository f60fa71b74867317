/*
 * Binder interface through which one process hands AppEvent objects to another, through a single
 * one-way call. Stub is the receiving side: an implementation subclasses it, and onTransact
 * unmarshals incoming transactions into onReceiveAppEvent. asInterface gives callers the local
 * object when it lives in the same process, and otherwise a Proxy that turns calls into
 * transactions. Both sides share the descriptor string and transaction code 1, and the Proxy
 * writes a 0 or 1 presence flag before the event, which onTransact reads back.
 */
package com.torsazo.appstore.client2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract interface IAppStoreClientServiceCallback extends IInterface {

	abstract void onReceiveAppEvent(AppEvent appEvent) throws RemoteException;

	public static abstract class Stub extends Binder implements IAppStoreClientServiceCallback {

		private static final String DESCRIPTOR = "com.torsazo.appstore.client2.IAppStoreClientServiceCallback";
		static final int TRANSACTION_onReceiveAppEvent = 1;

		public Stub() {
			// Registering under DESCRIPTOR lets queryLocalInterface in asInterface return this
			// object directly to same-process callers, so no parceling happens.
			attachInterface(this, DESCRIPTOR);
		}

		public static IAppStoreClientServiceCallback asInterface(IBinder obj) {

			if (obj == null) {
				return null;
			}

			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if ((iin != null) && ((iin instanceof IAppStoreClientServiceCallback))) {
				return (IAppStoreClientServiceCallback) iin;
			}

			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {

			switch (code) {

				// Answers the framework's descriptor query with the same string the Proxy writes
				// as its interface token.
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);

					return true;

				case TRANSACTION_onReceiveAppEvent:
					// Throws SecurityException if the token written by the Proxy's
					// writeInterfaceToken does not match DESCRIPTOR.
					data.enforceInterface(DESCRIPTOR);

					AppEvent appEvent;
					// A 0 flag means the sender passed null; any other value means the AppEvent
					// fields follow in the order CREATOR reads them.
					if (0 != data.readInt()) {
						appEvent = AppEvent.CREATOR.createFromParcel(data);
					}
					else {
						appEvent = null;
					}

					// No reply is written, matching the one-way transact with a null reply parcel
					// on the Proxy side.
					onReceiveAppEvent(appEvent);

					return true;
				default:
					return super.onTransact(code, data, reply, flags);
			}
		}

		private static class Proxy implements IAppStoreClientServiceCallback {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			public String getInterfaceDescriptor() {
				return IAppStoreClientServiceCallback.Stub.DESCRIPTOR;
			}

			public void onReceiveAppEvent(AppEvent appEvent) throws RemoteException {

				Parcel _data = Parcel.obtain();
				try {

					_data.writeInterfaceToken(IAppStoreClientServiceCallback.Stub.DESCRIPTOR);

					if (null != appEvent) {
						_data.writeInt(1);
						appEvent.writeToParcel(_data, 0);
					}
					else {
						_data.writeInt(0);
					}

					// FLAG_ONEWAY: the call returns without waiting, no reply is read, and failures
					// in the receiver are not reported here.
					this.mRemote.transact(Stub.TRANSACTION_onReceiveAppEvent, _data, null, IBinder.FLAG_ONEWAY);

				}
				finally {

					// Recycling in finally returns the parcel to the pool even when transact
					// throws RemoteException.
					_data.recycle();
				}
			}
		}
	}
}
