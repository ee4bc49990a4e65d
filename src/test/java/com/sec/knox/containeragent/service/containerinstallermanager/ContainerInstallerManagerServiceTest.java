/*
 * Binds ContainerInstallerManagerService through Robolectric and drives it with raw binder
 * transactions from chosen uids using host.call. Tests assert on the reply int, the outcomes
 * reported to the callback, the container's packages and status, and PackageInstaller sessions.
 * Before each test, the agent and the installer app are both signed with KEY, which the tests of
 * who may call rely on. Files to install are either written as a zip with one empty manifest entry
 * or copied from the built test APK. await pumps the main looper while background work runs, for
 * at most ten seconds.
 */
package com.sec.knox.containeragent.service.containerinstallermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.sec.knox.container.ContainerPolicy;
import com.sec.knox.containeragent.IContainerInstallerManagerCallback;
import com.sec.knox.containeragent.app.SettingsConstants;
import com.sec.knox.containeragent.app.SettingsUtils;
import com.sec.knox.containeragent.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The installer app (and others) bind ContainerInstallerManagerService and call it through its binder. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContainerInstallerManagerServiceTest {
    /**
     * The interface token host.call sends with each transaction.
     */
    private static final String DESCRIPTOR =
            "com.sec.knox.containeragent.service.containerinstallermanager.IContainerInstallerManagerService";
    /**
     * The codes count up from FIRST_CALL_TRANSACTION, as AIDL numbers the interface's methods in
     * order.
     */
    private static final int INSTALL = IBinder.FIRST_CALL_TRANSACTION, UNINSTALL = INSTALL + 1,
            AVAILABLE = INSTALL + 2, RESET_LOCK_TIMER = INSTALL + 4, UPGRADE_COMPLETED = INSTALL + 5;
    private static final String INSTALLER = "com.sec.knox.knoxappsinstaller";
    /**
     * host.call makes each transaction appear to come from one of these uids.
     */
    private static final int INSTALLER_UID = 10088, OTHER_UID = 10077;
    /** The key that signs this app and the installer app, and another one. */
    private static final Signature KEY = new Signature("0102"), OTHER_KEY = new Signature("0304");

    private Host host;
    private IBinder binder;
    /**
     * Each updateStatus appends here, so a list such as [true, false] records the outcomes in
     * order.
     */
    private final List<Boolean> results = new ArrayList<>();
    private final IContainerInstallerManagerCallback.Stub callback = new IContainerInstallerManagerCallback.Stub() {
        @Override
        public void updateStatus(boolean result) {
            results.add(result);
        }

        @Override
        public IBinder asBinder() {
            // Returns the stub itself, so the callback passed in a transaction is this object.
            return this;
        }
    };

    @Before
    public void bind() {
        host = new Host();
        // Giving the agent KEY makes the installer signed with KEY match it, while one reinstalled
        // with OTHER_KEY does not.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName())
                .signatures = new Signature[] {KEY};
        host.installApp(INSTALLER, INSTALLER_UID, KEY);
        host.installApp("com.example.other", OTHER_UID);
        // Creates the service once per test, and every call goes to the binder returned by onBind.
        binder = Robolectric.buildService(ContainerInstallerManagerService.class).create().get().onBind(new Intent());
    }

    private int call(int uid, int code, Object... args) throws Exception {
        // The reply's int: 1 when a request is accepted, 0 when refused, as the tests expect.
        return host.call(uid, binder, DESCRIPTOR, code, args).readInt();
    }

    private static File apk(String path) throws IOException {
        File file = new File(path);
        // Creates the folders so the copy locations from SettingsConstants exist.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
        }
        return file;
    }

    /** The test installer APK that the build makes, copied to that path. */
    private static File installerApk(String path) throws IOException {
        File file = new File(path);
        file.getParentFile().mkdirs();
        // The path is relative to the working directory of the test run.
        Files.copy(Paths.get("target/test-apk/installer.apk"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    /** Runs the main looper while the app's background tasks work, until the condition holds. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Checks after each run of the looper and fails with "timed out" once ten seconds pass.
        // The final run after the condition holds lets queued work finish before the assertions.
        long end = System.currentTimeMillis() + 10000;
        for (host.run(); !done.getAsBoolean(); host.run()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        host.run();
    }

    @Test
    public void installPackageOfAnApkPutsItInTheContainerAndReports() throws Exception {
        host.container.setStatus(1, 91);
        File notes = apk(SettingsConstants.KNOXINSTALLER_PACKAGE_COPY_LOCATION + "com.example.notes.apk");

        // The call returns 1 straight away, and the outcome reaches the callback only once
        // host.run runs the queued work.
        assertEquals(1, call(INSTALLER_UID, INSTALL, notes.getPath(), callback));
        host.run();
        assertEquals(Arrays.asList(true), results);
        // The installed package appears under the sec_container_1. prefixed name.
        assertEquals(Arrays.asList("sec_container_1.com.example.notes"), host.container.getContainerPackages(1));

        // not a package archive: the container service refuses it (1007)
        File text = new File(notes.getParent(), "readme.txt");
        text.createNewFile();
        assertEquals(1, call(INSTALLER_UID, INSTALL, text.getPath(), callback));
        host.run();
        assertEquals(Arrays.asList(true, false), results);
    }

    @Test
    public void theLauncherShortcutAndTheAgentAreInstalledThroughAPackageInstallerSession() throws Exception {
        PackageManager pm = host.app.getPackageManager();
        // A file in the launcher shortcut location goes through a PackageInstaller session, not
        // into the container.
        File shortcut = installerApk(SettingsConstants.KNOXINSTALLER_PACKAGE_KNOXLAUNCHER_SHORTCUT_LOCATION
                + "sec_container_1.zzzKnoxLauncher.apk");
        assertEquals(1, call(INSTALLER_UID, INSTALL, shortcut.getPath(), callback));
        await(() -> !results.isEmpty());
        assertEquals(Arrays.asList(true), results);
        // One session exists, the file has been deleted, and nothing was added to the container.
        assertEquals(1, pm.getPackageInstaller().getAllSessions().size());
        assertFalse(shortcut.exists());
        assertTrue(host.container.getContainerPackages(1).isEmpty());
        // the test APK is the installer's own package, unsigned: as an update of it, it keeps its key
        shadowOf(pm).getInternalMutablePackageInfo(INSTALLER).signatures = new Signature[] {KEY};

        // the file is gone now: the session cannot be written and the caller hears of the failure
        assertEquals(1, call(INSTALLER_UID, INSTALL, shortcut.getPath(), callback));
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList(true, false), results);

        // the agent itself: installed, the caller is not called back
        File agent = apk(SettingsConstants.KNOXINSTALLER_PACKAGE_COPY_LOCATION + "ContainerAgent.apk");
        assertEquals(1, call(INSTALLER_UID, INSTALL, agent.getPath(), callback));
        await(() -> !agent.exists());
        // Three sessions after three session installs, the failed second attempt included.
        assertEquals(3, pm.getPackageInstaller().getAllSessions().size());
        assertEquals(2, results.size());
    }

    @Test
    public void uninstallPackageRemovesTheContainerAppAndReports() throws Exception {
        host.container.setStatus(1, 91);
        host.container.addPackage(1, "com.example.mail");

        // Uninstall must be given the prefixed container name; the bare name for the same app
        // reports false.
        assertEquals(1, call(INSTALLER_UID, UNINSTALL, "sec_container_1.com.example.mail", callback));
        host.run();
        assertEquals(Arrays.asList(true), results);
        assertTrue(host.container.getContainerPackages(1).isEmpty());

        assertEquals(1, call(INSTALLER_UID, UNINSTALL, "com.example.mail", callback));
        host.run();
        assertEquals(Arrays.asList(true, false), results);
    }

    @Test
    public void isContainerAvailableOnlyWhenActiveOrUpgrading() throws Exception {
        // Status 82 gives 0; both 91 and 97 give 1.
        host.container.setStatus(1, 82);
        assertEquals(0, call(OTHER_UID, AVAILABLE));
        host.container.setStatus(1, 91);
        assertEquals(1, call(OTHER_UID, AVAILABLE));
        host.container.setStatus(1, 97);
        assertEquals(1, call(OTHER_UID, AVAILABLE));
    }

    @Test
    public void resetLockTimerRestartsTheContainersIdleTime() throws Exception {
        // Maximum time to lock is 60 s. 40 s pass before the reset and 40 s after it, 80 s in
        // total, past the first deadline. The next task is then due 60 - 40 = 20 s later.
        ContainerPolicy.get(1).maximumTimeToLock = 60000;
        host.container.setStatus(1, 91);
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofSeconds(40));

        host.call(OTHER_UID, binder, DESCRIPTOR, RESET_LOCK_TIMER);
        looper.idleFor(Duration.ofSeconds(40));
        // past the first deadline, still active; the lock (which ends the app's process) is now due 60 s after the call
        assertEquals(91, host.container.getStatus(1));
        assertEquals(20000, looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis());
    }

    @Test
    public void upgradeCompletedEndsTheUpgradeSwitchesToContainerModeAndRemovesTheInstaller() throws Exception {
        host.container.setStatus(1, 91);
        host.container.startUpgrade(1);

        // Waits until the installer app has been uninstalled, then checks the status is back to
        // 91, the mode saved is 1 and a home intent went out.
        host.call(INSTALLER_UID, binder, DESCRIPTOR, UPGRADE_COMPLETED, false);
        await(() -> !installed(INSTALLER));

        assertEquals(91, host.container.getStatus(1));
        assertEquals(1, SettingsUtils.LoadCurrentMode(host.app));
        assertTrue(host.outside.stream().anyMatch(i -> i.hasCategory(Intent.CATEGORY_HOME)));
    }

    @Test
    public void upgradeCompletedWithANewAgentWaitingInstallsItFirst() throws Exception {
        host.container.setStatus(1, 91);
        host.container.startUpgrade(1);
        // A new agent APK waiting in the copy location changes the path: it is installed through
        // one session, the status stays 97 and the installer app stays.
        File agent = apk(SettingsConstants.KNOXINSTALLER_PACKAGE_COPY_LOCATION + "ContainerAgent.apk");

        host.call(INSTALLER_UID, binder, DESCRIPTOR, UPGRADE_COMPLETED, false);
        await(() -> !agent.exists());

        assertEquals(1, host.app.getPackageManager().getPackageInstaller().getAllSessions().size());
        assertEquals(97, host.container.getStatus(1));
        assertTrue(installed(INSTALLER));
    }

    @Test
    public void onlyTheInstallerAppMayInstallUninstallAndCompleteAnUpgrade() throws Exception {
        host.container.setStatus(1, 91);
        host.container.addPackage(1, "com.example.mail");
        host.container.startUpgrade(1);
        File notes = apk(SettingsConstants.KNOXINSTALLER_PACKAGE_COPY_LOCATION + "com.example.notes.apk");

        // Calls from another uid return 0, and the upgrade completion from it leaves status 97.
        assertEquals(0, call(OTHER_UID, INSTALL, notes.getPath(), callback));
        assertEquals(0, call(OTHER_UID, UNINSTALL, "com.example.mail", callback));
        host.call(OTHER_UID, binder, DESCRIPTOR, UPGRADE_COMPLETED, false);
        host.run();

        // another app installed under the installer's name, with its own key
        host.installApp(INSTALLER, INSTALLER_UID, OTHER_KEY);
        assertEquals(0, call(INSTALLER_UID, INSTALL, notes.getPath(), callback));
        assertEquals(0, call(INSTALLER_UID, UNINSTALL, "com.example.mail", callback));
        host.call(INSTALLER_UID, binder, DESCRIPTOR, UPGRADE_COMPLETED, false);
        host.run();

        // No call reached the callback, and the container package, status 97 and installer app are
        // all unchanged.
        assertTrue(results.isEmpty());
        assertEquals(Arrays.asList("sec_container_1.com.example.mail"), host.container.getContainerPackages(1));
        assertEquals(97, host.container.getStatus(1));
        assertTrue(installed(INSTALLER));
    }

    private boolean installed(String pkg) {
        // getPackageInfo throws NameNotFoundException for a package that is not installed, which
        // maps to false.
        try {
            host.app.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
