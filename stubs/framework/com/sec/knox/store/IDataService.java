/*
 * Stand-in for the phone's vendor framework: the secure store service bound with action
 * com.sec.knox.store.ACTION_GET_DATA_SERVICE, keeping one string. No Proxy or transact code.
 */
package com.sec.knox.store;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDataService extends IInterface {

    public static abstract class Stub extends Binder implements IDataService {
        private static final String DESCRIPTOR = "com.sec.knox.store.IDataService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDataService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Remote binders give null here, not an AIDL Proxy.
            return (IDataService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    String getData() throws RemoteException;

    void setData(String data) throws RemoteException;
}
