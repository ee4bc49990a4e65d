/*
 * Drives container 1 through status changes and container broadcasts on a Host, then checks which
 * launcher resolves as home and which broadcasts and notifications exist. It also checks what
 * PackageUpgradeManager, ContainerUtils and the shared preferences hold afterwards. status(...)
 * sets the status and then calls host.run() before the caller asserts. The shadow application's
 * broadcast history grows for the whole test, so sent(...) returns every match so far and some
 * checks compare counts before and after a step.
 */
package com.sec.knox.containeragent.app.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import com.sec.knox.containeragent.app.SettingsConstants;
import com.sec.knox.containeragent.app.util.ContainerNotification;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.host.Host;
import com.sec.knox.containeragent.network.NetworkUtils;
import com.sec.knox.containeragent.setupwizard.SetupWizardRemovingDialog;
import com.sec.knox.containeragent.upgrade.PackageUpgradeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** SettingsContainerSetupReceiver's container states, actions and boot; the removal receivers. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContainerStateTest {
    /**
     * Index 0 of SettingsConstants.mHomePackages; containerMode uses index 1 as the container's
     * launcher, and home must resolve back to this package once container mode is left.
     */
    private static final String PERSONAL_HOME = SettingsConstants.mHomePackages[0];
    private static final int REMOVAL_NOTIFICATION = 2147483645;
    /**
     * Action counted in removalCleansUpTheAgent; moving to status 94 sends exactly one more of it.
     */
    private static final String MUSIC_PAUSE = "sec_container_1.com.sec.android.mmapp.audiopreview.PAUSE";

    /** The phone shows the container's launcher as its home, as in container mode. */
    private static void containerMode(Host host) {
        String knox = SettingsConstants.mHomePackages[1];
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Clearing the personal launcher's preference first makes the registered container
        // launcher the only preferred home, which the assertion below checks.
        host.app.getPackageManager().clearPackagePreferredActivities(PERSONAL_HOME);
        host.app.getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_EMPTY,
                new ComponentName[] {new ComponentName(knox, knox + ".Home")}, new ComponentName(knox, knox + ".Home"));
        assertEquals(knox, home(host));
    }

    /**
     * Resolves a MAIN intent with CATEGORY_HOME, keeping only default-capable activities, and
     * returns the chosen activity's package; if nothing resolves, this throws.
     */
    private static String home(Host host) {
        return host.app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;
    }

    /**
     * Scans the whole broadcast history in the order sent, so get(0) is the earliest match; an
     * empty list means the action was never broadcast.
     */
    private static List<Intent> sent(Host host, String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private static void status(Host host, int status) {
        host.container.setStatus(1, status);
        host.run();
    }

    private static NotificationManager notifications(Host host) {
        return (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void lockTimeoutLeavesContainerModeAndEndsTheProcess() throws InterruptedException {
        Host host = new Host();
        containerMode(host);
        // From status 91 the paused main looper is advanced five minutes, running whatever falls
        // due, before the exit count is taken.
        status(host, 91);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Host.exits is static, so the test keeps the current value and later checks only that it
        // grew.
        int exits = Host.exits.get();
        status(host, 82);
        // The looper clock has not moved since the status change, so the recorded lock time must
        // equal elapsedRealtime exactly.
        assertEquals(SystemClock.elapsedRealtime(), SettingsContainerSetupReceiver.getLastLockTime());
        assertEquals(PERSONAL_HOME, home(host));
        assertTrue(host.outside.get(host.outside.size() - 1).hasCategory(Intent.CATEGORY_HOME));
        // The exit may be counted off the test thread, so this polls in real time: up to 100
        // checks 50 ms apart, about 5 s, ending as soon as the counter moves.
        for (int i = 0; i < 100 && Host.exits.get() == exits; i++) {
            Thread.sleep(50);
        }
        assertTrue(Host.exits.get() > exits);
    }

    @Test
    public void adminLockCancelsTheDownloadLeavesContainerModeAndTellsTheAgent() {
        Host host = new Host().withLicenceAgent();
        containerMode(host);
        status(host, 90);
        // A running download with a progress notification is set up at status 90, so that the
        // change to 95 has a download to stop.
        PackageUpgradeManager.getInstance().setDownloading(true);
        ContainerNotification.showDownloadProgressNotification(host.app,
                ContainerNotification.getDownloadNotification(host.app, 1000, 10));

        status(host, 95);
        // After status 95 the download is stopped and marked cancelled, no notification with id
        // 2000 remains, and home resolves to the personal launcher.
        assertFalse(PackageUpgradeManager.getInstance().isDownloading());
        assertTrue(PackageUpgradeManager.getInstance().isCancelled());
        assertNull(shadowOf(notifications(host)).getNotification(2000));
        assertEquals(PERSONAL_HOME, home(host));
        // The extra defaults to 0, so a missing container_id fails this check; returning to 90
        // later must send exactly one mdmunlocked.
        assertEquals(1, sent(host, "com.sec.knox.containeragent.klms.mdmlocked").get(0).getIntExtra("container_id", 0));
        assertTrue(sent(host, "com.sec.knox.containeragent.klms.mdmunlocked").isEmpty());

        status(host, 90);
        assertEquals(1, sent(host, "com.sec.knox.containeragent.klms.mdmunlocked").size());
    }

    @Test
    public void containerActionsUpdateTheAgent() {
        Host host = new Host();
        status(host, 91);
        host.broadcast(new Intent("enterprise.container.setup.success"));
        assertNotNull(shadowOf(notifications(host)).getNotification(2147483644));

        ContainerUtils.getInstance().setContainerType(2);
        // The type set to 2 just before is reset to -1 by the failure broadcast.
        host.broadcast(new Intent("enterprise.container.setup.failure"));
        assertEquals(-1, ContainerUtils.getInstance().getContainerType());

        // State the cancelled broadcast must clear: creation setting requestid 7, version "2.0"
        // and a cancelled upgrade; the status is already -1 when the broadcast arrives.
        ContainerUtils.getInstance().setContainerCreationSettings(host.app, "requestid", 7);
        NetworkUtils.putSharedPreference(host.app, "PREF_CURRENT_VERSION", "2.0");
        PackageUpgradeManager.getInstance().setCancelled(true);
        status(host, -1);
        host.broadcast(new Intent("enterprise.container.cancelled"));
        // After the broadcast, requestid reads 0, the version is the string "0", the cancelled
        // flag is off and notification 2147483644 is gone.
        assertEquals(0, ContainerUtils.getInstance().getContainerCreationSettings(host.app, "requestid"));
        assertEquals("0", NetworkUtils.getSharedPreference(host.app, "PREF_CURRENT_VERSION"));
        assertFalse(PackageUpgradeManager.getInstance().isCancelled());
        assertNull(shadowOf(notifications(host)).getNotification(2147483644));
    }

    @Test
    public void removalCleansUpTheAgent() {
        Host host = new Host().withLicenceAgent();
        containerMode(host);
        status(host, 90);
        NetworkUtils.putSharedPreference(host.app, "PREF_CURRENT_VERSION", "2.0");
        NetworkUtils.putSharedPreference(host.app, "PREF_LATEST_VERSION", "2.1");
        host.broadcast(new Intent("enterprise.container.remove.progress"));
        // At status 90 remove.progress opens no activity; at 94 the same broadcast brings up
        // SetupWizardRemovingDialog.
        assertNull(host.top());

        int pauses = sent(host, MUSIC_PAUSE).size();
        status(host, 94);
        assertEquals(pauses + 1, sent(host, MUSIC_PAUSE).size());
        host.broadcast(new Intent("enterprise.container.remove.progress"));
        assertEquals(SetupWizardRemovingDialog.class, host.top().getClass());
        assertEquals(PERSONAL_HOME, home(host));
        assertNotNull(shadowOf(notifications(host)).getNotification(REMOVAL_NOTIFICATION));
        // Both version preferences, set to "2.0" and "2.1" above, read "0" once removal is under
        // way.
        assertEquals("0", NetworkUtils.getSharedPreference(host.app, "PREF_CURRENT_VERSION"));
        assertEquals("0", NetworkUtils.getSharedPreference(host.app, "PREF_LATEST_VERSION"));
        // The default is true, so the first terms-and-condition broadcast must carry an explicit
        // false.
        assertFalse(sent(host, "com.sec.knox.containeragent.terms.and.condition.status").get(0)
                .getBooleanExtra("isChecked", true));
        assertFalse(sent(host, "com.sec.knox.containeragent.klms.removed.b2b").isEmpty());

        // Unlike status(), this does not call host.run(), so nothing runs between the status
        // change and the uninstalled broadcast.
        host.container.setStatus(1, -1);
        host.broadcast(new Intent("enterprise.container.uninstalled"));
        assertNull(host.top());
        assertNull(shadowOf(notifications(host)).getNotification(REMOVAL_NOTIFICATION));
    }

    @Test
    public void bootAfterAFirmwareUpdateUpgradesTheContainer() {
        Host host = new Host();
        ShadowSystemProperties.override("ro.build.PDA", "N900AUCUBMJ5");
        // A boot, status 91 and a second boot on the same ro.build.PDA leave the status at 91.
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        status(host, 91);
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(91, host.container.getStatus(1));

        // On a new build ending in ".DM2", boot moves the container to status 97 and stores the
        // build number without that suffix.
        ShadowSystemProperties.override("ro.build.PDA", "N900AUCUCNB4.DM2");
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(97, host.container.getStatus(1));
        assertEquals("N900AUCUCNB4", ContainerUtils.getInstance().getDeviceBuildNumber(host.app));
    }

    @Test
    public void bootUpgradesOnlyAnExistingContainer() {
        Host host = new Host();
        ShadowSystemProperties.override("ro.build.PDA", "N900AUCUBMJ5");
        // Status 91 and version "2.0" exist before this host's first boot; that boot moves the
        // status to 97 and resets the version to "0".
        status(host, 91);
        NetworkUtils.putSharedPreference(host.app, "PREF_CURRENT_VERSION", "2.0");
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(97, host.container.getStatus(1));
        assertEquals("0", NetworkUtils.getSharedPreference(host.app, "PREF_CURRENT_VERSION"));

        // At status -1 a boot on a new build leaves the status unchanged but still stores the new
        // build number.
        status(host, -1);
        ShadowSystemProperties.override("ro.build.PDA", "N900AUCUCNB4");
        host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(-1, host.container.getStatus(1));
        assertEquals("N900AUCUCNB4", ContainerUtils.getInstance().getDeviceBuildNumber(host.app));
    }
}
