/*
 * Defines the binder contract between the installer client and ContainerInstallerManagerService,
 * with a Stub that decodes incoming parcels by hand. onTransact maps each transaction code to one
 * of six abstract methods. For each call it checks the interface token, reads the arguments in a
 * fixed order and invokes the method. It then writes a no-exception header followed by the result,
 * if the method has one. The client must write its arguments in the same order, and use the same
 * codes, for a call to be decoded correctly.
 */
package com.sec.knox.containeragent.service.containerinstallermanager;

import android.content.Intent;
import android.os.Parcelable;
import android.os.RemoteException;

import com.sec.knox.containeragent.IContainerInstallerManagerCallback;

public interface IContainerInstallerManagerService extends android.os.IInterface {

	/** Local-side IPC implementation stub class. */
	public static abstract class Stub extends android.os.Binder implements
			com.sec.knox.containeragent.service.containerinstallermanager.IContainerInstallerManagerService {
		
		/**
		 * Codes are consecutive offsets from FIRST_CALL_TRANSACTION. Reordering or inserting an
		 * entry changes the numbers that clients send and breaks existing callers.
		 */
		static final int TRANSACTION_installPackage = android.os.IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_uninstallPackage = android.os.IBinder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_isContainerAvailable = android.os.IBinder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_getLaunchIntentForPackage = android.os.IBinder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_resetLockTimer = android.os.IBinder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_upgradeCompleted = android.os.IBinder.FIRST_CALL_TRANSACTION + 5;

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		/**
		 * attachInterface registers the descriptor so that queryLocalInterface returns this object
		 * for callers in the same process.
		 */
		public Stub() {
			this.attachInterface(this,
					"com.sec.knox.containeragent.service.containerinstallermanager.IContainerInstallerManagerService");
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the standard descriptor query without calling any service method.
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.sec.knox.containeragent.service.containerinstallermanager.IContainerInstallerManagerService");
				return true;
			}
			case TRANSACTION_installPackage: {
				// enforceInterface throws a SecurityException if the parcel's token names a
				// different interface.
				data.enforceInterface("com.sec.knox.containeragent.service.containerinstallermanager.IContainerInstallerManagerService");
				String pkg = data.readString();
				// A null binder becomes a null callback, which the service methods handle by
				// logging instead of reporting.
				IContainerInstallerManagerCallback callback = IContainerInstallerManagerCallback.Stub.asInterface(data.readStrongBinder());
				boolean result = this.installPackage(pkg, callback);
				reply.writeNoException();
				// Booleans travel as an int, 1 for true and 0 for false.
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_uninstallPackage: {
				data.enforceInterface("com.sec.knox.containeragent.service.containerinstallermanager.IContainerInstallerManagerService");
				String packageName = data.readString();
				IContainerInstallerManagerCallback callback = IContainerInstallerManagerCallback.Stub.asInterface(data.readStrongBinder());
				boolean result = this.uninstallPackage(packageName, callback);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_isContainerAvailable: {
				data.enforceInterface("com.sec.knox.containeragent.service.containerinstallermanager.IContainerInstallerManagerService");
				boolean result = this.isContainerAvailable();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				return true;
			}
			case TRANSACTION_getLaunchIntentForPackage: {
				data.enforceInterface("com.sec.knox.containeragent.service.containerinstallermanager.IContainerInstallerManagerService");
				String packageName = data.readString();
				Intent intent = this.getLaunchIntentForPackage(packageName);
				reply.writeNoException();
				// A leading int marks presence: 0 for a null Intent, or 1 followed by the Intent's
				// parcel.
				if (intent != null) {
					reply.writeInt(1);
					intent.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			case TRANSACTION_resetLockTimer: {
				data.enforceInterface("com.sec.knox.containeragent.service.containerinstallermanager.IContainerInstallerManagerService");
				this.resetLockTimer();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_upgradeCompleted: {
				data.enforceInterface("com.sec.knox.containeragent.service.containerinstallermanager.IContainerInstallerManagerService");
				// Any nonzero int read here becomes true.
				boolean contactKlms = (0 != data.readInt());
				this.upgradeCompleted(contactKlms);
				reply.writeNoException();
				return true;
			}
			}
			// Codes not handled above go to Binder.onTransact, which covers the standard system
			// codes and returns false for unknown ones.
			return super.onTransact(code, data, reply, flags);
		}
	}

	public boolean installPackage(String pkg, IContainerInstallerManagerCallback callback) throws RemoteException;

	public boolean uninstallPackage(String packageName, IContainerInstallerManagerCallback callback) throws RemoteException;

	public boolean isContainerAvailable() throws RemoteException;

	public Intent getLaunchIntentForPackage(String packageName) throws RemoteException;

	public void resetLockTimer() throws RemoteException;

	public void upgradeCompleted(final boolean contactKlms) throws RemoteException;
}
