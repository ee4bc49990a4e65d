/*
 * Stand-in for the phone's vendor framework: the container service interface, reached through
 * ServiceManager "container_service". Only the members the app calls; no Proxy or transact code.
 */
package com.sec.knox.container;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.sec.enterprise.knox.EnterpriseContainerCallback;

import java.util.List;

public interface IEnterpriseContainerService extends IInterface {

    public static abstract class Stub extends Binder implements IEnterpriseContainerService {
        private static final String DESCRIPTOR = "com.sec.knox.container.IEnterpriseContainerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Unlike an AIDL-generated Stub, asInterface here makes no Proxy. A binder from another
         * process gives null from queryLocalInterface, so it yields null. Only a service object
         * living in this process is ever returned.
         */
        public static IEnterpriseContainerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IEnterpriseContainerService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    boolean createContainerInternal(EnterpriseContainerObjectParam param, EnterpriseContainerCallback callback)
            throws RemoteException;

    boolean cancelCreateContainer(int requestId) throws RemoteException;

    int getStatus(int containerId) throws RemoteException;

    void installPackages(int containerId, String apkPath, EnterpriseContainerCallback callback, int installType,
            int installSource) throws RemoteException;

    void uninstallPackages(int containerId, String packageName, EnterpriseContainerCallback callback)
            throws RemoteException;

    void verifyPassword(int containerId, String password, EnterpriseContainerCallback callback)
            throws RemoteException;

    void verifyPasswordForAutoMount(int containerId, String password, EnterpriseContainerCallback callback)
            throws RemoteException;

    void changePassword(int containerId, String oldPassword, String newPassword,
            EnterpriseContainerCallback callback) throws RemoteException;

    void changeActiveContainerPasswordStatus(int containerId) throws RemoteException;

    void setPasswordVerifyOnlyOnModeChange(int containerId, boolean enabled) throws RemoteException;

    boolean getPasswordVerifyOnlyOnModeChange(int containerId) throws RemoteException;

    void onUserInteraction(int containerId) throws RemoteException;

    void startUpgrade(int containerId) throws RemoteException;

    void upgradeComplete(int containerId) throws RemoteException;

    int getCurrentFailedPasswordAttempts(int containerId) throws RemoteException;

    int getMaximumFailedPasswordsForWipe(int containerId, ComponentName admin) throws RemoteException;

    int getMaximumFailedPasswordsForDisable(int containerId, ComponentName admin) throws RemoteException;

    int getPasswordMinimumLength(int containerId, ComponentName admin) throws RemoteException;

    int getPasswordMinimumLetters(int containerId, ComponentName admin) throws RemoteException;

    int getPasswordMinimumNumeric(int containerId, ComponentName admin) throws RemoteException;

    int getPasswordMinimumLowerCase(int containerId, ComponentName admin) throws RemoteException;

    int getPasswordMinimumUpperCase(int containerId, ComponentName admin) throws RemoteException;

    int getPasswordMinimumSymbols(int containerId, ComponentName admin) throws RemoteException;

    int getPasswordMinimumNonLetter(int containerId, ComponentName admin) throws RemoteException;

    int validatePasswordComplexity(int containerId, String oldPassword, String password) throws RemoteException;

    int getPasswordQuality(int containerId, ComponentName admin) throws RemoteException;

    int getPasswordMaximumLength(int containerId, int quality) throws RemoteException;

    Intent getLaunchIntentForContainerizedApp(int containerId, String packageName) throws RemoteException;

    List<String> getContainerPackages(int containerId) throws RemoteException;

    List<Account> getKnoxAccountInfo(int containerId) throws RemoteException;

    boolean isLockedKnoxAccount(int containerId, Account account) throws RemoteException;

    void setLockedKnoxAccount(int containerId, Account account, boolean locked) throws RemoteException;
}
