/*
 * Stand-in for the phone's vendor container service ("container_service"), which creates the
 * container, keeps its status, password, failed attempts and packages, and enforces the
 * administrator's password policy (com.sec.knox.container.ContainerPolicy). Results reach the
 * caller's callback on the main looper, as a binder call would; every status change is announced
 * with the broadcast com.samsung.enterprise.container_state_changed.
 * An administrator's creation request waits with its id until the user's creation takes it or it
 * is cancelled; creating installs each app of the creation's folder in INSTALL_TIME.
 * Statuses: -1 none, 82 locked, 83 password must change, 90 inactive, 91 active, 93 creating,
 * 95 locked by admin, 97 upgrading, 98 password reset by admin.
 * A container's accounts are the phone's accounts whose type has the container's package prefix
 * (sec_container_1.); the service keeps which of them are locked.
 */
package standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.knox.container.ContainerPolicy;
import com.sec.knox.container.EnterpriseContainerObjectParam;
import com.sec.knox.container.IEnterpriseContainerService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipFile;

public class ContainerService extends IEnterpriseContainerService.Stub {
    private static final int MAXIMUM_LENGTH = 16;
    public static final long INSTALL_TIME = 500;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Map<Integer, Container> mContainers = new HashMap<Integer, Container>();
    private final TreeSet<Integer> mRequests = new TreeSet<Integer>();
    private int mLastRequestId = 100;

    private static class Container {
        int status = -1;
        int statusBeforeUpgrade;
        String password;
        int failedAttempts;
        boolean verifyOnlyOnModeChange;
        final TreeSet<String> packages = new TreeSet<String>();
        final List<Account> lockedAccounts = new ArrayList<Account>();
        Runnable lockTimer;
        // The creation under way (null when none), its request id and callback.
        Object creation;
        int requestId;
        EnterpriseContainerCallback creationCallback;
    }

    public ContainerService(Context appContext) {
        mContext = appContext;
        ContainerPolicy.reset();
    }

    private Container container(final int containerId) {
        Container c = mContainers.get(containerId);
        if (c == null) {
            c = new Container();
            c.lockTimer = () -> changeActiveContainerPasswordStatus(containerId);
            mContainers.put(containerId, c);
        }
        return c;
    }

    /** Sets a status as the system or an administrator would (lock 95, reset 98, reboot 90...). */
    public synchronized void setStatus(int containerId, int status) {
        Container c = container(containerId);
        if (c.status == status) {
            return;
        }
        c.status = status;
        restartLockTimer(containerId, c);
        announce("com.samsung.enterprise.container_state_changed");
    }

    /** Puts an installed package into a container, as an administrator's push would. */
    public synchronized void addPackage(int containerId, String packageName) {
        container(containerId).packages.add(containerPackage(containerId, packageName));
    }

    /**
     * An administrator asks for a container through the container manager: the service keeps the
     * request and hands it to the agent with com.sec.knox.containeragent.createcontainer.
     */
    public synchronized int requestCreation(int adminUid) {
        int requestId = ++mLastRequestId;
        mRequests.add(requestId);
        Bundle request = new Bundle();
        request.putInt("requestid", requestId);
        request.putInt("admin", adminUid);
        mMainHandler.post(() -> mContext.sendBroadcast(
                new Intent("com.sec.knox.containeragent.createcontainer").putExtra("intent", request)));
        return requestId;
    }

    /** Whether an administrator's request waits (neither taken by a creation nor cancelled). */
    public synchronized boolean isRequested(int requestId) {
        return mRequests.contains(requestId);
    }

    private void announce(final String action) {
        mMainHandler.post(() -> mContext.sendBroadcast(new Intent(action)));
    }

    private void deliver(final EnterpriseContainerCallback callback, final int code, final Bundle data) {
        if (callback != null) {
            mMainHandler.post(() -> callback.updateStatus(code, data));
        }
    }

    private static Bundle bundle(String... keysAndValues) {
        Bundle data = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    private void restartLockTimer(int containerId, Container c) {
        mMainHandler.removeCallbacks(c.lockTimer);
        int time = ContainerPolicy.get(containerId).maximumTimeToLock;
        if (c.status == 91 && time > 0) {
            mMainHandler.postDelayed(c.lockTimer, time);
        }
    }

    private static String containerPackage(int containerId, String packageName) {
        String prefix = "sec_container_" + containerId + ".";
        return packageName.startsWith(prefix) ? packageName : prefix + packageName;
    }

    /** The container package an .apk holds, or null when the file is no package archive. */
    private String packageOf(int containerId, File apk) {
        try (ZipFile zip = new ZipFile(apk)) {
            if (zip.getEntry("AndroidManifest.xml") == null) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        PackageInfo info = null;
        try {
            info = mContext.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        } catch (RuntimeException e) {
            // Not parsable here: the file name names the package.
        }
        String name = info != null ? info.packageName : apk.getName().replaceFirst("\\.apk$", "");
        return containerPackage(containerId, name);
    }

    private static boolean exists(int status) {
        return status != -1 && status != 93 && status != 94;
    }

    private static boolean unlockable(int status) {
        return status == 82 || status == 83 || status == 90 || status == 91 || status == 98;
    }

    @Override
    public synchronized boolean createContainerInternal(EnterpriseContainerObjectParam param,
            EnterpriseContainerCallback callback) {
        Container c = container(1);
        if (param == null || c.status != -1) {
            return false;
        }
        c.password = null;
        if (checkPassword(1, null, param.getPassword()) != 59) {
            return false;
        }
        File[] files = new File(String.valueOf(param.getApkInstallPath())).listFiles(
                (dir, name) -> name.endsWith(".apk"));
        List<File> apks = files == null ? new ArrayList<File>() : Arrays.asList(files);
        apks.sort(null);

        final Object creation = new Object();
        c.creation = creation;
        c.requestId = param.getRequestId();
        mRequests.remove(c.requestId);
        c.creationCallback = callback;
        c.password = param.getPassword();
        c.failedAttempts = 0;
        c.packages.clear();
        setStatus(1, 93);
        deliver(callback, 1010, bundle("primaryMountStatus", "success"));
        Bundle count = new Bundle();
        count.putInt("apksCount", apks.size());
        deliver(callback, 1011, count);
        for (int i = 0; i < apks.size(); i++) {
            final File apk = apks.get(i);
            mMainHandler.postDelayed(() -> installDuringCreation(creation, apk), INSTALL_TIME * (i + 1));
        }
        mMainHandler.postDelayed(() -> finishCreation(creation), INSTALL_TIME * apks.size());
        return true;
    }

    private synchronized void installDuringCreation(Object creation, File apk) {
        Container c = container(1);
        if (c.creation != creation) {
            return;
        }
        String name = packageOf(1, apk);
        deliver(c.creationCallback, 1011, bundle("packageName", name != null ? name : apk.getName(),
                "packageInstallStatus", name != null ? "success" : "failure"));
        if (name != null) {
            c.packages.add(name);
        } else {
            endCreation(c, 1002, "enterprise.container.setup.failure");
        }
    }

    private synchronized void finishCreation(Object creation) {
        Container c = container(1);
        if (c.creation != creation) {
            return;
        }
        c.creation = null;
        deliver(c.creationCallback, 1001, new Bundle());
        mMainHandler.post(() -> {
            setStatus(1, 91);
            announce("enterprise.container.setup.success");
        });
    }

    /** Rolls a creation back: no container, the callback gets the code, the action is broadcast. */
    private void endCreation(Container c, int code, String action) {
        c.creation = null;
        c.password = null;
        c.packages.clear();
        setStatus(1, -1);
        deliver(c.creationCallback, code, new Bundle());
        announce(action);
    }

    @Override
    public synchronized boolean cancelCreateContainer(int requestId) {
        Container c = container(1);
        if (mRequests.remove(requestId)) {
            announce("enterprise.container.cancelled");
            return true;
        }
        if (c.creation == null || c.requestId != requestId) {
            return false;
        }
        endCreation(c, 1016, "enterprise.container.cancelled");
        return true;
    }

    @Override
    public synchronized int getStatus(int containerId) {
        return container(containerId).status;
    }

    @Override
    public synchronized void installPackages(int containerId, String apkPath, EnterpriseContainerCallback callback,
            int installType, int installSource) {
        Container c = container(containerId);
        String name = exists(c.status) && apkPath != null ? packageOf(containerId, new File(apkPath)) : null;
        if (name != null) {
            c.packages.add(name);
        }
        deliver(callback, name != null ? 1006 : 1007, bundle("packageName", name != null ? name : apkPath));
    }

    @Override
    public synchronized void uninstallPackages(int containerId, String packageName,
            EnterpriseContainerCallback callback) {
        String name = containerPackage(containerId, packageName);
        boolean removed = container(containerId).packages.remove(name);
        deliver(callback, removed ? 1008 : 1009, bundle("packageName", name));
    }

    @Override
    public void verifyPassword(int containerId, String password, EnterpriseContainerCallback callback) {
        verify(containerId, password, callback);
    }

    @Override
    public void verifyPasswordForAutoMount(int containerId, String password, EnterpriseContainerCallback callback) {
        verify(containerId, password, callback);
    }

    /**
     * A right password resets the failed count and activates a locked or inactive container. A
     * wrong one counts; reaching the wipe limit removes the container, the disable limit locks it
     * for the administrator (95), the wipe limit winning a tie.
     */
    private synchronized void verify(int containerId, String password, EnterpriseContainerCallback callback) {
        Container c = container(containerId);
        if (!unlockable(c.status)) {
            deliver(callback, 1015, new Bundle());
            return;
        }
        if (c.password != null && c.password.equals(password)) {
            c.failedAttempts = 0;
            if (c.status == 82 || c.status == 90) {
                setStatus(containerId, 91);
            }
            deliver(callback, 1014, new Bundle());
            return;
        }
        c.failedAttempts++;
        ContainerPolicy policy = ContainerPolicy.get(containerId);
        if (policy.maximumFailedPasswordsForWipe > 0 && c.failedAttempts >= policy.maximumFailedPasswordsForWipe) {
            c.password = null;
            c.packages.clear();
            setStatus(containerId, -1);
            announce("enterprise.container.uninstalled");
        } else if (policy.maximumFailedPasswordsForDisable > 0
                && c.failedAttempts >= policy.maximumFailedPasswordsForDisable) {
            setStatus(containerId, 95);
        }
        deliver(callback, 1015, new Bundle());
    }

    /** 1013 for a wrong old password, the complexity code for a new one the policy refuses, else 1012. */
    @Override
    public synchronized void changePassword(int containerId, String oldPassword, String newPassword,
            EnterpriseContainerCallback callback) {
        Container c = container(containerId);
        if (!unlockable(c.status) || c.password == null || !c.password.equals(oldPassword)) {
            deliver(callback, 1013, new Bundle());
            return;
        }
        int result = checkPassword(containerId, oldPassword, newPassword);
        if (result != 59) {
            deliver(callback, result, new Bundle());
            return;
        }
        c.password = newPassword;
        c.failedAttempts = 0;
        if (c.status == 83 || c.status == 98) {
            setStatus(containerId, 91);
        }
        deliver(callback, 1012, new Bundle());
    }

    /** Locks an active container at once (91 to 82). */
    @Override
    public synchronized void changeActiveContainerPasswordStatus(int containerId) {
        if (container(containerId).status == 91) {
            setStatus(containerId, 82);
        }
    }

    @Override
    public synchronized void setPasswordVerifyOnlyOnModeChange(int containerId, boolean enabled) {
        container(containerId).verifyOnlyOnModeChange = enabled;
    }

    @Override
    public synchronized boolean getPasswordVerifyOnlyOnModeChange(int containerId) {
        return container(containerId).verifyOnlyOnModeChange;
    }

    /** Restarts the idle time after which an active container locks. */
    @Override
    public synchronized void onUserInteraction(int containerId) {
        restartLockTimer(containerId, container(containerId));
    }

    @Override
    public synchronized void startUpgrade(int containerId) {
        Container c = container(containerId);
        if (exists(c.status) && c.status != 97) {
            c.statusBeforeUpgrade = c.status;
            setStatus(containerId, 97);
        }
    }

    @Override
    public synchronized void upgradeComplete(int containerId) {
        Container c = container(containerId);
        if (c.status == 97) {
            setStatus(containerId, c.statusBeforeUpgrade);
        }
    }

    @Override
    public synchronized int getCurrentFailedPasswordAttempts(int containerId) {
        return container(containerId).failedAttempts;
    }

    @Override
    public int getMaximumFailedPasswordsForWipe(int containerId, ComponentName admin) {
        return ContainerPolicy.get(containerId).maximumFailedPasswordsForWipe;
    }

    @Override
    public int getMaximumFailedPasswordsForDisable(int containerId, ComponentName admin) {
        return ContainerPolicy.get(containerId).maximumFailedPasswordsForDisable;
    }

    @Override
    public int getPasswordMinimumLength(int containerId, ComponentName admin) {
        return ContainerPolicy.get(containerId).minimumLength;
    }

    @Override
    public int getPasswordMinimumLetters(int containerId, ComponentName admin) {
        return ContainerPolicy.get(containerId).minimumLetters;
    }

    @Override
    public int getPasswordMinimumNumeric(int containerId, ComponentName admin) {
        return ContainerPolicy.get(containerId).minimumNumeric;
    }

    @Override
    public int getPasswordMinimumLowerCase(int containerId, ComponentName admin) {
        return ContainerPolicy.get(containerId).minimumLowerCase;
    }

    @Override
    public int getPasswordMinimumUpperCase(int containerId, ComponentName admin) {
        return ContainerPolicy.get(containerId).minimumUpperCase;
    }

    @Override
    public int getPasswordMinimumSymbols(int containerId, ComponentName admin) {
        return ContainerPolicy.get(containerId).minimumSymbols;
    }

    @Override
    public int getPasswordMinimumNonLetter(int containerId, ComponentName admin) {
        return ContainerPolicy.get(containerId).minimumNonLetter;
    }

    @Override
    public int getPasswordQuality(int containerId, ComponentName admin) {
        return ContainerPolicy.get(containerId).quality;
    }

    /** The same limit for every quality. */
    @Override
    public int getPasswordMaximumLength(int containerId, int quality) {
        return MAXIMUM_LENGTH;
    }

    /** 59 when acceptable, 50 for an invalid container id, else the code of the first rule broken. */
    @Override
    public synchronized int validatePasswordComplexity(int containerId, String oldPassword, String password) {
        return containerId < 1 ? 50 : checkPassword(containerId, oldPassword, password);
    }

    private int checkPassword(int containerId, String oldPassword, String password) {
        Container c = container(containerId);
        ContainerPolicy policy = ContainerPolicy.get(containerId);
        if (oldPassword != null && c.password != null && !c.password.equals(oldPassword)) {
            return 68;
        }
        if (password == null || password.isEmpty()) {
            return 51;
        }
        int letters = 0, lowerCase = 0, upperCase = 0, numeric = 0, symbols = 0;
        for (char ch : password.toCharArray()) {
            if (ch < 0x20 || ch > 0x7e) {
                return 70;
            } else if (Character.isLetter(ch)) {
                letters++;
                if (Character.isLowerCase(ch)) {
                    lowerCase++;
                } else {
                    upperCase++;
                }
            } else if (Character.isDigit(ch)) {
                numeric++;
            } else {
                symbols++;
            }
        }
        if (password.length() < policy.minimumLength) {
            return 52;
        }
        if (password.length() > MAXIMUM_LENGTH) {
            return 69;
        }
        if (policy.quality >= DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC && letters == 0
                || policy.quality >= DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC && numeric == 0) {
            return 51;
        }
        if (letters < policy.minimumLetters) {
            return 53;
        }
        if (numeric < policy.minimumNumeric) {
            return 54;
        }
        if (lowerCase < policy.minimumLowerCase) {
            return 55;
        }
        if (upperCase < policy.minimumUpperCase) {
            return 56;
        }
        if (symbols < policy.minimumSymbols) {
            return 57;
        }
        if (numeric + symbols < policy.minimumNonLetter) {
            return 58;
        }
        if (oldPassword != null && policy.minimumCharacterChangeLength > 0
                && changedCharacters(oldPassword, password) < policy.minimumCharacterChangeLength) {
            return 61;
        }
        if (policy.maximumCharacterOccurences > 0 && mostOccurrences(password) > policy.maximumCharacterOccurences) {
            return 62;
        }
        if (policy.maximumCharacterSequenceLength > 0
                && longestSequence(password, true) > policy.maximumCharacterSequenceLength) {
            return 63;
        }
        if (policy.maximumNumericSequenceLength > 0
                && longestSequence(password, false) > policy.maximumNumericSequenceLength) {
            return 64;
        }
        if (password.equals(c.password)) {
            return 65;
        }
        return 59;
    }

    /** Characters of the new password left over once each one of the old password is matched. */
    private static int changedCharacters(String oldPassword, String password) {
        int[] counts = new int[128];
        for (char ch : oldPassword.toCharArray()) {
            if (ch < 128) {
                counts[ch]++;
            }
        }
        int changed = 0;
        for (char ch : password.toCharArray()) {
            if (counts[ch]-- <= 0) {
                changed++;
            }
        }
        return changed;
    }

    private static int mostOccurrences(String password) {
        int[] counts = new int[128];
        int most = 0;
        for (char ch : password.toCharArray()) {
            most = Math.max(most, ++counts[ch]);
        }
        return most;
    }

    /** Longest run of letters (or digits) that step up or down by one, such as "abc" or "4321". */
    private static int longestSequence(String password, boolean letters) {
        int longest = 0, run = 0, step = 0;
        char previous = 0;
        for (char ch : password.toLowerCase(Locale.ROOT).toCharArray()) {
            int difference = ch - previous;
            if (!(letters ? Character.isLetter(ch) : Character.isDigit(ch))) {
                run = 0;
            } else if (run > 0 && Math.abs(difference) == 1) {
                run = run == 1 || difference == step ? run + 1 : 2;
                step = difference;
            } else {
                run = 1;
            }
            previous = ch;
            longest = Math.max(longest, run);
        }
        return longest;
    }

    /** Launches an installed container package; null for one the container does not hold. */
    @Override
    public synchronized Intent getLaunchIntentForContainerizedApp(int containerId, String packageName) {
        String name = containerPackage(containerId, packageName);
        if (!container(containerId).packages.contains(name)) {
            return null;
        }
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(name);
    }

    @Override
    public synchronized List<String> getContainerPackages(int containerId) {
        return new ArrayList<String>(container(containerId).packages);
    }

    @Override
    public List<Account> getKnoxAccountInfo(int containerId) {
        List<Account> accounts = new ArrayList<Account>();
        for (Account account : AccountManager.get(mContext).getAccounts()) {
            if (account.type.startsWith(containerPackage(containerId, ""))) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    @Override
    public synchronized boolean isLockedKnoxAccount(int containerId, Account account) {
        return container(containerId).lockedAccounts.contains(account);
    }

    /** Locks or unlocks an account the container holds; others are left as they are. */
    @Override
    public synchronized void setLockedKnoxAccount(int containerId, Account account, boolean locked) {
        List<Account> lockedAccounts = container(containerId).lockedAccounts;
        lockedAccounts.remove(account);
        if (locked && getKnoxAccountInfo(containerId).contains(account)) {
            lockedAccounts.add(account);
        }
    }
}
