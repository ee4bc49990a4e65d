package com.sec.knox.containeragent.service.containermanager;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.sec.knox.containeragent.IContainerManagerCallback;

/**
 * Service interface for Container management
 *
 */
public interface IContainerManagerService extends IInterface {
    /**
     * <p>Asynchronous call to install an APK in KNOX Container</p>
     * 
     * @param  pkg 	The full path of the APK package
     * @return		true if the caller is accepted and installation is started,
     * 				false if the caller is rejected
     * @throws 		RemoteException
     */
    boolean installPackage(String pkg, IContainerManagerCallback callback) throws RemoteException;

    /**
     * <p>Asynchronous call to uninstall an APK in KNOX Container</p>
     * 
     * @param  packageName 	The name of the APK package, with or without
     * 						container prefix
     * @return		true 	if the caller is accepted and uninstallation is started,
     * 				false 	if the caller is rejected
     * @throws 		RemoteException
     */
    boolean uninstallPackage(String packageName, IContainerManagerCallback callback) throws RemoteException;
    
    /**
     * <p>To check if KNOX container is installed in the current device</p>
     * 
     * @return	true if KNOX container is installed, else false
     * @throws 	RemoteException
     */
    boolean isContainerAvailable() throws RemoteException;

    /**
     * Get the intent to launch the specific package without container prefix  This
     * can be used to identify the main Activity of the package.
     * 
     * @param packageName [IN] Name of the package whose launch intent should be fetched
     * @return	Returns the intent required to launch given package
     */

    Intent getLaunchIntentForPackage(String packageName) throws RemoteException;
    
    /**
     * Server-side binder stub. The transaction codes and the read order within each case must
     * match whatever proxy writes to this descriptor.
     */
    public static abstract class Stub extends Binder implements IContainerManagerService {
        private static final String DESCRIPTOR = "com.sec.knox.containeragent.service.containermanager.IContainerManagerService";

        /**
         * The codes are ordered by method position; renumbering them breaks existing clients.
         */
        static final int TRANSACTION_installPackage           = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_uninstallPackage         = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isContainerAvailable     = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getLaunchIntentForPackage= (IBinder.FIRST_CALL_TRANSACTION + 3);

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
	            // Answers interface queries with the descriptor so that callers can verify they
	            // are talking to this interface.
	            case INTERFACE_TRANSACTION: {
	                reply.writeString(DESCRIPTOR);
	                return true;
	            }
	            case TRANSACTION_installPackage: {
	            	// Rejects parcels whose interface token differs from DESCRIPTOR;
	            	// enforceInterface throws SecurityException on a mismatch.
	            	data.enforceInterface(DESCRIPTOR);
	            	String pkg = data.readString();
	            	// The callback binder may be null; in that case asInterface returns null and
	            	// the service only logs when results arrive.
	            	IContainerManagerCallback callback = IContainerManagerCallback.Stub.asInterface(data.readStrongBinder());
	            	boolean retValue = this.installPackage(pkg, callback);
	            	// The exception header must come before the result, because clients read it
	            	// first.
	            	reply.writeNoException();
	            	// Booleans are sent as the int 1 or 0.
	            	reply.writeInt((retValue ? 1:0));
	            	return true;
	            }
	            
	            case TRANSACTION_uninstallPackage: {
	            	data.enforceInterface(DESCRIPTOR);
	            	String packageName = data.readString();
	            	IContainerManagerCallback callback = IContainerManagerCallback.Stub.asInterface(data.readStrongBinder());
	            	boolean retValue = this.uninstallPackage(packageName, callback);
	            	reply.writeNoException();
	            	reply.writeInt((retValue ? 1:0));
	            	return true;
	            }
	            
	            case TRANSACTION_isContainerAvailable: {
	            	data.enforceInterface(DESCRIPTOR);
	            	boolean retValue = this.isContainerAvailable();
	            	reply.writeNoException();
	            	reply.writeInt((retValue ? 1:0));
	            	return true;
	            }
	            
	            case TRANSACTION_getLaunchIntentForPackage: {
	            	data.enforceInterface(DESCRIPTOR);
	            	String packageName = data.readString();
	            	Intent intent = this.getLaunchIntentForPackage(packageName);
	            	reply.writeNoException();
	            	// A leading int flag tells the reader whether an Intent follows, so a null
	            	// result costs no further bytes.
	            	if(intent != null) {
	            		reply.writeInt(1);
	            		// The second argument is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, since
	            		// the Intent is being written as a return value.
	            		intent.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	            	} else {
	            		reply.writeInt(0);
	            	}
	            	return true;
	            }
	        }
	            
	        // Unknown codes fall through to Binder's default handling.
	        return super.onTransact(code, data, reply, flags);
        }
    }
    
}
