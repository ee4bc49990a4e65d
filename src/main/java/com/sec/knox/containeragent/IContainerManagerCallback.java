/*
 * Delivers one boolean status over Binder IPC under its own descriptor. Stub.asInterface returns
 * the local implementation if the binder lives in this process, or wraps the binder in a Proxy.
 * The Proxy packs the flag as an int after the interface token. The remote Stub's onTransact
 * verifies the token, unpacks the flag and runs updateStatus. The parcel layout matches the
 * installer callback, but the descriptors differ, so enforceInterface rejects a call sent to the
 * wrong interface.
 */
package com.sec.knox.containeragent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IContainerManagerCallback extends IInterface {
	public abstract void updateStatus(boolean result) throws RemoteException;

	public static abstract class Stub extends Binder implements IContainerManagerCallback {
		private static final String DESCRIPTOR = "com.sec.knox.containeragent.IContainerManagerCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IContainerManagerCallback asInterface(IBinder obj) {
			IContainerManagerCallback _containerManagerCallback;
			if (obj == null) {
				_containerManagerCallback = null;
			} else {
				IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
				if (iin == null || !(iin instanceof IContainerManagerCallback)) {
					_containerManagerCallback = new Proxy(obj);
				} else {
					_containerManagerCallback = (IContainerManagerCallback) iin;
				}
			}
			return _containerManagerCallback;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean _result;
			switch (code) {
			case FIRST_CALL_TRANSACTION:
				// Fails the transaction if the caller wrote a different interface token, before
				// any argument is read.
				data.enforceInterface(DESCRIPTOR);
				updateStatus(data.readInt() != 0);
				reply.writeNoException();
				_result = true;
				break;
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				_result = true;
				break;
			default:
				// Codes other than the call and the descriptor query are left to Binder's default
				// handling, which returns false for codes it does not know.
				_result = super.onTransact(code, data, reply, flags);
				break;
			}
			return _result;
		}

		private static class Proxy implements IContainerManagerCallback {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			public IBinder asBinder() {
				return this.mRemote;
			}

			public void updateStatus(boolean result) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(Stub.DESCRIPTOR);
					_data.writeInt(result ? 1 : 0);
					this.mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}
	}
}
