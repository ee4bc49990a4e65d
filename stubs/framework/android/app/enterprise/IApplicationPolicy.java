/*
 * Stand-in for the phone's vendor framework: the application policy service, reached through
 * ServiceManager "application_policy". Only the members the app calls; no Proxy or transact code.
 */
package android.app.enterprise;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IApplicationPolicy extends IInterface {

    public static abstract class Stub extends Binder implements IApplicationPolicy {
        private static final String DESCRIPTOR = "android.app.enterprise.IApplicationPolicy";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IApplicationPolicy asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Remote binders give null here; generated AIDL code returns a Proxy.
            return (IApplicationPolicy) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    void addPackagesToClearDataBlackList(int userId, List<String> packages) throws RemoteException;

    void addPackagesToClearCacheBlackList(int userId, List<String> packages) throws RemoteException;

    void setApplicationUninstallationDisabled(String packageName, boolean disabled) throws RemoteException;
}
