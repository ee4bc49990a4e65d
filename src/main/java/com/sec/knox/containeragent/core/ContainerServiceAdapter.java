/*
 * Wraps the container service binder and the Knox container manager behind one lazily created
 * instance, so callers get plain return values instead of remote exceptions. Each call on
 * mContainerService catches RemoteException and prints its stack trace. It then returns a default:
 * false, null, 0, -1 or -100 depending on the method, or nothing for void methods. Password policy
 * limits come either from the binder or from the ContainerPasswordPolicy reached through
 * mEContainerManager. getMaximumFailedPassword and getMethodWhenMaximumFailed combine the wipe and
 * disable limits to report which failed-attempt limit is reached first.
 */
package com.sec.knox.containeragent.core;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.sec.enterprise.knox.ContainerPasswordPolicy;
import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;
import com.sec.knox.container.EnterpriseContainerObjectParam;
import com.sec.knox.container.IEnterpriseContainerService;
import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.app.util.ContainerApplication;
import com.sec.knox.containeragent.app.util.ContainerUtils;

import java.util.List;

public class ContainerServiceAdapter {
    private static ContainerServiceAdapter instance = null;
    /**
     * Binder to the container service; every remote call in this class goes through it.
     */
    private IEnterpriseContainerService mContainerService = null;
    /**
     * Knox manager used for ContainerPasswordPolicy lookups, fetched for container 1 when the
     * instance is built.
     */
    private EnterpriseContainerManager mEContainerManager = null;

    private ContainerServiceAdapter() {
        mEContainerManager = EnterpriseKnoxManager.getInstance().getEnterpriseContainerManager(1);
        mContainerService = ContainerApplication.getContainerService();
    }

    /**
     * Each call fetches again whichever of the service or manager is still null. One that was
     * unavailable when the instance was built is picked up on a later call.
     */
    public static ContainerServiceAdapter getInstance() {
        if (instance == null)
            instance = new ContainerServiceAdapter();
        if (instance.mContainerService == null)
            instance.mContainerService = ContainerApplication.getContainerService();
        if (instance.mEContainerManager == null)
            instance.mEContainerManager = EnterpriseKnoxManager.getInstance()
                    .getEnterpriseContainerManager(1);
        return instance;
    }

    public boolean setAdminActive(Context appContext) {
        return true;
    }

    public boolean removeAdminActive(Context appContext) {
        return true;
    }

    public boolean createContainer(EnterpriseContainerObjectParam newContainer,
            EnterpriseContainerCallback callbcak) {
        boolean result = false;
        LOG.d("ContainerServiceAdapter: createContainer() with EnterpriseContainerObjectParam Callback=" + callbcak);
        try {
            // Returns the service's own result, or false if the remote call throws. The callback
            // is handed to the service unchanged.
            result = mContainerService.createContainerInternal(newContainer, callbcak);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean cancelCreateContainer(int containerRequestId) {
        boolean result = false;
        try {
            // From ContainerActivityManager this receives the request ID recorded in
            // ContainerCreationInfo. False comes back if the service returns false or the call
            // throws.
            result = mContainerService.cancelCreateContainer(containerRequestId);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        LOG.i("ContainerServiceAdapter: cancelCreateContainer(" + containerRequestId + ") result = " + result);
        return result;
    }

    public void installAppStorePackage(int containerId, String apkFilePath, EnterpriseContainerCallback statusCallback,
                                       int installType, int installSource) {
        try {
            LOG.e("ContainerServiceAdapter: installAppStorePackage(" + apkFilePath + ") type=" + installType + ", src=" + installSource);
            mContainerService.installPackages(containerId, apkFilePath, statusCallback, installType, installSource);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void uninstallAppStorePackage(int containerId, String packagePath, EnterpriseContainerCallback statusCallback) {
        try {
            LOG.e("ContainerServiceAdapter: uninstallAppStorePackage(" + packagePath + ")");
            mContainerService.uninstallPackages(containerId, packagePath, statusCallback);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The manager is fetched again if it is still null. If it is still missing, 20 is returned
     * without asking any policy. Otherwise the policy's value for the given admin is returned.
     */
    public int getMaximumTimeToLock(ComponentName admin) {

        int time = 0;

        if (mEContainerManager == null) {
            mEContainerManager = EnterpriseKnoxManager.getInstance()
                    .getEnterpriseContainerManager(1);
            LOG.d("ContainerServiceAdapter: getMaximumTimeToLock() mEContainerManager = " + mEContainerManager);
        }

        if (mEContainerManager == null) {
            LOG.e("ContainerServiceAdapter: getMaximumTimeToLock() mEContainerManager == null");
            time = 20;
        } else {

            time = mEContainerManager.getPasswordPolicy().getMaximumTimeToLock(admin);
            LOG.i("ContainerServiceAdapter: getMaximumTimeToLock() = "
                    + time);
        }

        return time;
    }

    public void verifyPassword(int containerId, String userPassword, EnterpriseContainerCallback passwordCallback) {
        try {
            mContainerService.verifyPassword(1, userPassword, passwordCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void verifyPasswordForActivation(int containerId, String userPassword,
            EnterpriseContainerCallback passwordCallback) {
        try {
            mContainerService.verifyPasswordForAutoMount(1, userPassword, passwordCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void changePassword(int containerId, String oldPassword, String userPassword,
            EnterpriseContainerCallback passwordCallback) {
        try {
            mContainerService.changePassword(1, oldPassword, userPassword, passwordCallback);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getStatus(int containerId) {
        // -100 is the starting value and is what comes back when the remote call throws.
        // ContainerActivityManager's startup branch treats it like any status other than -1, 93
        // and 94.
        int result = -100;
        try {
            result = mContainerService.getStatus(containerId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        LOG.i("ContainerServiceAdapter: getStatus(" + containerId + ") result = " + result);
        return result;
    }

    public void setPasswordTimeoutImmediately(int containerID) {
        LOG.i("ContainerServiceAdapter: setPasswordTimeoutImmediately for containerID:" + containerID);
        try {
            mContainerService.changeActiveContainerPasswordStatus(containerID);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false if the remote call throws.
     */
    public boolean setPasswordVerifyOnlyOnModeChange(int containerID, boolean toggleFlag) {
        LOG.i("ContainerServiceAdapter: setPasswordVerifyOnlyOnModeChange(" + containerID + ") = " + toggleFlag);
        boolean mResult = false;
        try {
            mContainerService.setPasswordVerifyOnlyOnModeChange(containerID, toggleFlag);
            // Set only after the call returns without throwing, so true means no RemoteException,
            // not a success value from the service.
            mResult = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return mResult;
    }

    public boolean getPasswordVerifyOnlyOnModeChange(int containerID) {
        // False both when the service reports false and when the call throws.
        boolean mResult = false;
        try {
            mResult = mContainerService.getPasswordVerifyOnlyOnModeChange(containerID);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        LOG.i("ContainerServiceAdapter: getPasswordVerifyOnlyOnModeChange(" + containerID + ") = " + mResult);

        return mResult;
    }

    public void resetLockTimer() {
        LOG.i("ContainerServiceAdapter: resetLockTimer");
        try {
            // Reports user interaction for container 1 whatever container the caller works with.
            mContainerService.onUserInteraction(1);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public List<Account> getKnoxAccountInfo(int containerId) {
        // Null, not an empty list, when the remote call throws, so callers must check for null.
        List<Account> list = null;
        try {
            list = mContainerService.getKnoxAccountInfo(containerId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return list;
    }

    public boolean isLockedKnoxAccount(int containerId, Account account) {
        boolean result = false;
        try {
            result = mContainerService.isLockedKnoxAccount(containerId, account);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setLockedKnoxAccount(int containerId, Account account, boolean locked) {
        try {
            mContainerService.setLockedKnoxAccount(containerId, account, locked);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int getCurrentFailedPasswordAttempts(int containerId) {
        // -1 when the remote call throws.
        int result = -1;
        try {
            result = mContainerService.getCurrentFailedPasswordAttempts(containerId);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        LOG.d("ContainerServiceAdapter: getCurrentFailedPasswordAttempts() = " + result);
        return result;
    }

    public int getMaximumFailedPasswordsForDisable(int containerId, ComponentName admin) {
        int result = -1;
        try {
            result = mContainerService.getMaximumFailedPasswordsForDisable(containerId, admin);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        catch (NoSuchMethodError e) {
            e.printStackTrace();
        }

        LOG.d("ContainerServiceAdapter: getMaximumFailedPasswordsForDisable() = " + result);

        return result;
    }

    public int getMaximumFailedPasswordsForWipe(int containerId, ComponentName admin) {
        // Only RemoteException is caught here, unlike the disable-count getter.
        int result = -1;
        try {
            result = mContainerService.getMaximumFailedPasswordsForWipe(containerId, admin);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        LOG.d("ContainerServiceAdapter: getMaximumFailedPasswordsForWipe() = " + result);
        return result;
    }

    // Smallest positive limit of the wipe and disable counts; the wipe count
    // alone when the disable count is unavailable
    public int getMaximumFailedPassword(int containerId, ComponentName admin) {
        int result = -1;
        int wipeCount = getMaximumFailedPasswordsForWipe(containerId, admin);
        int disableCount = getMaximumFailedPasswordsForDisable(containerId, admin);
        // Examples: wipe 5 and disable 3 gives 3. Wipe 0 and disable 4 gives 4. Wipe 5 and disable
        // 0 gives 5. Both at 0 or below leaves -1. With disable at -1, the wipe count is returned
        // even when it is 0 or below.
        if (disableCount != -1) {
            if (wipeCount > 0 && disableCount > 0)
                result = Math.min(wipeCount, disableCount);
            else if (wipeCount <= 0 && disableCount > 0)
                result = disableCount;
            else if (wipeCount > 0 && disableCount <= 0)
                result = wipeCount;
        } else {
            result = wipeCount;
        }
        return result;
    }

    /**
     * Returns 0 when the wipe limit is the one reached first, otherwise 1. A tie counts as wipe,
     * so wipe 3 and disable 3 gives 0. When the disable limit is unavailable a wipe limit gives 0,
     * as getMaximumFailedPassword then reports the wipe count.
     */
    public int getMethodWhenMaximumFailed(int containerId, ComponentName admin) {
        // Starting at 1 means any case without a positive wipe limit reports 1, such as both
        // limits 0. Wipe 5 with disable 3 also gives 1, because the minimum 3 is the disable
        // count.
        int method = 1;
        int wipeCount = getMaximumFailedPasswordsForWipe(containerId, admin);
        int disableCount = getMaximumFailedPasswordsForDisable(containerId, admin);

        if (disableCount != -1) {
            if (wipeCount > 0 && disableCount > 0) {
                int min = Math.min(wipeCount, disableCount);
                if (min == wipeCount)
                    method = 0;
            }
            else {
                if (wipeCount > 0 && disableCount <= 0)
                    method = 0;
            }
        }
        else if (wipeCount > 0) {
            method = 0;
        }

        return method;
    }

    public int getPasswordMinimumLength(int containerId) {
        int length = -1;
        try {
            // The second argument is passed as null here and in the other minimum-password getters
            // below. Each returns -1 if its remote call throws.
            length = mContainerService.getPasswordMinimumLength(containerId, null);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return length;
    }

    public int getPasswordMinimumLetters(int containerId) {
        int letters = -1;
        try {
            letters = mContainerService.getPasswordMinimumLetters(containerId, null);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return letters;
    }

    public int getPasswordMinimumNumeric(int containerId) {
        int numeric = -1;
        try {
            numeric = mContainerService.getPasswordMinimumNumeric(containerId, null);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return numeric;
    }

    public int getPasswordMinimumLowerCase(int containerId) {
        int lowerCase = -1;
        try {
            lowerCase = mContainerService.getPasswordMinimumLowerCase(containerId, null);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return lowerCase;
    }

    public int getPasswordMinimumUpperCase(int containerId) {
        int upperCase = -1;
        try {
            upperCase = mContainerService.getPasswordMinimumUpperCase(containerId, null);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return upperCase;
    }

    public int getPasswordMinimumSymbols(int containerId) {
        int symbols = -1;
        try {
            symbols = mContainerService.getPasswordMinimumSymbols(containerId, null);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return symbols;
    }

    public int getPasswordMinimumNonLetter(int containerId) {
        int nonLetters = -1;
        try {
            nonLetters = mContainerService.getPasswordMinimumNonLetter(containerId, null);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return nonLetters;
    }

    public int getMinimumCharacterChangeLength(int containerId) {
        // The manager is fetched for the containerId argument only if it is still null. Once set,
        // it is reused whatever containerId later calls pass. The same holds for the getters below
        // and isShowPassword.
        if (mEContainerManager == null) {
            mEContainerManager = EnterpriseKnoxManager.getInstance()
                    .getEnterpriseContainerManager(containerId);
        }

        ContainerPasswordPolicy passwordPolicy = mEContainerManager.getPasswordPolicy();
        return passwordPolicy.getMinimumCharacterChangeLength();
    }

    public int getMaximumCharacterOccurences(int containerId) {
        if (mEContainerManager == null) {
            mEContainerManager = EnterpriseKnoxManager.getInstance()
                    .getEnterpriseContainerManager(containerId);
        }

        ContainerPasswordPolicy passwordPolicy = mEContainerManager.getPasswordPolicy();
        return passwordPolicy.getMaximumCharacterOccurences();
    }

    public int getMaximumCharacterSequenceLength(int containerId) {
        if (mEContainerManager == null) {
            mEContainerManager = EnterpriseKnoxManager.getInstance()
                    .getEnterpriseContainerManager(containerId);
        }

        ContainerPasswordPolicy passwordPolicy = mEContainerManager.getPasswordPolicy();
        return passwordPolicy.getMaximumCharacterSequenceLength();
    }

    public int getMaximumNumericSequenceLength(int containerId) {
        if (mEContainerManager == null) {
            mEContainerManager = EnterpriseKnoxManager.getInstance()
                    .getEnterpriseContainerManager(containerId);
        }

        ContainerPasswordPolicy passwordPolicy = mEContainerManager.getPasswordPolicy();
        return passwordPolicy.getMaximumNumericSequenceLength();
    }

    public Intent getLaunchIntentForPackage(int containerID, String packageName) {
        Intent result = null;
        try {
            // Null when the remote call throws.
            result = mContainerService.getLaunchIntentForContainerizedApp(containerID, packageName);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<String> getContainerPackages(int containerId) {
        List<String> result = null;

        try {
            // Null rather than an empty list when the call throws.
            result = mContainerService.getContainerPackages(containerId);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    public boolean isShowPassword(int containerId) {
        if (mEContainerManager == null) {
            mEContainerManager = EnterpriseKnoxManager.getInstance()
                    .getEnterpriseContainerManager(containerId);
        }

        ContainerPasswordPolicy passwordPolicy = mEContainerManager.getPasswordPolicy();
        return passwordPolicy.isPasswordVisibilityEnabled();
    }

    public int checkPasswordComplextity(int containerId, String oldPassword, String password) {
        int result = 0;

        try {
            // 0 is also what comes back when the remote call throws.
            result = mContainerService.validatePasswordComplexity(containerId, oldPassword, password);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    public int getMaxPasswordLength(int containerId) {
        int result = 0;
        try {
            // The quality read first is passed to the maximum-length query, so the limit follows
            // the quality the service reports for this container. The result is 0 if either call
            // throws.
            int quality = mContainerService.getPasswordQuality(containerId, null);
            result = mContainerService.getPasswordMaximumLength(containerId, quality);
        }
        catch (RemoteException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Only asks the service to start the upgrade. The progress flag in ContainerUtils is not set
     * here, but upgradeCompleted clears it.
     */
    public void upgradeStart(int containerId) {
        LOG.d("ContainerServiceAdapter: upgradeStart(" + containerId + ")");
        try {
            mContainerService.startUpgrade(containerId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void upgradeCompleted(int containerId) {
        LOG.d("ContainerServiceAdapter: upgradeCompleted(" + containerId + ")");
        try {
            mContainerService.upgradeComplete(containerId);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Placed outside the try, so the upgrade-progress flag is cleared even when the remote
        // call throws.
        ContainerUtils.getInstance().setUpgradeProgress(false);
    }

}
