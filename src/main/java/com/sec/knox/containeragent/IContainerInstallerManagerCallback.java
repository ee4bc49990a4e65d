/*
 * Carries a single boolean status report across Binder IPC. A caller gets an implementation
 * through Stub.asInterface. That returns the in-process object when one is registered under the
 * descriptor, and otherwise wraps the binder in a Proxy. The Proxy writes the descriptor token and
 * then the flag as an int. The receiving Stub's onTransact checks the token, turns the int back
 * into a boolean and calls updateStatus. Both sides must agree on the descriptor string and the
 * transaction code.
 */
package com.sec.knox.containeragent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IContainerInstallerManagerCallback extends IInterface {

	void updateStatus(boolean result) throws RemoteException;
	
	public abstract class Stub extends Binder implements IContainerInstallerManagerCallback {
		private static class Proxy implements IContainerInstallerManagerCallback {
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
					_data.writeInterfaceToken(DESCRIPTOR);
					// The boolean travels as an int, 1 or 0, and onTransact treats any non-zero
					// value as true.
					_data.writeInt(result ? 1 : 0);
					this.mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, _data, _reply, 0);
					// Rethrows here any exception the remote side wrote into the reply in place of
					// the no-exception marker.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
		}

		private static final String DESCRIPTOR = "com.sec.knox.containeragent.IContainerInstallerManagerCallback";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IContainerInstallerManagerCallback asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin == null || !(iin instanceof IContainerInstallerManagerCallback)) {
				return new Proxy(obj);
			}
			return (IContainerInstallerManagerCallback) iin;
		}

		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			boolean result = true;
			boolean _arg0;

			switch (code) {
			case FIRST_CALL_TRANSACTION:
				data.enforceInterface(DESCRIPTOR);
				_arg0 = data.readInt() != 0;
				updateStatus(_arg0);
				reply.writeNoException();
				break;
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				break;
			default:
				result = super.onTransact(code, data, reply, flags);
				break;
			}
			return result;
		}
	}

}
