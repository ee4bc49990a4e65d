/*
 * Robolectric tests that switch the phone between its own launcher and the container launcher
 * through the Host harness. Each test builds a fresh Host with phoneWithContainer, may set
 * container 1 to another status with host.container.setStatus, sends the changemode broadcast with
 * changeMode, and calls host.run so queued work completes. It then checks the home activity the
 * package manager resolves, the home saved in preferences, the last broadcasts, the posted
 * notifications and the activity on top. The helpers only read state from Robolectric shadows and
 * Host fields, so a test's outcome depends on the order of setStatus, changeMode and run calls.
 */
package com.sec.knox.containeragent.modechanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.EditText;

import com.sec.knox.container.EnterpriseContainerObjectParam;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.host.Host;
import com.sec.knox.containeragent.lock.password.ContainerLockedActivity;
import com.sec.knox.containeragent.lock.password.PasswordChangeActivity;
import com.sec.knox.containeragent.lock.password.PasswordVerifyActivity;
import com.sec.knox.containeragent.network.MessageDialogActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Robolectric runs these tests on the JVM with shadowed Android services, and lazy loading delays
 * creating the application until it is first used.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ModeChangerTest {
    /**
     * PERSONAL and CONTAINER are the home packages expected in each mode, and
     * ENTERPRISE_MODE_CHANGE is the broadcast whose enterprise_mode extra reports the mode that
     * was entered.
     */
    static final String PERSONAL = "com.sec.android.app.launcher";
    static final String CONTAINER = "sec_container_1.com.sec.android.app.knoxlauncher";
    static final String ENTERPRISE_MODE_CHANGE = "com.sec.android.enterprisenotificationcenter.ENTERPRISE_MODE_CHANGE";

    /**
     * phoneWithContainer replaces host, so each test, and each case of the table test, starts from
     * a new phone.
     */
    private Host host;

    /** A container made by the system with the password abcd1234; it ends active (91). */
    private void phoneWithContainer() {
        host = new Host();
        EnterpriseContainerObjectParam param = new EnterpriseContainerObjectParam();
        param.setPassword("abcd1234");
        // Creation must report success; otherwise the test fails here rather than on a later, less
        // clear assertion.
        assertTrue(host.container.createContainerInternal(param, null));
        host.run();
    }

    /**
     * Sends the mode change broadcast: true asks for the container home and false for the phone's
     * own home.
     */
    private void changeMode(boolean knox) {
        host.broadcast(new Intent("com.sec.knox.containersettings.changemode")
                .putExtra("com.sec.knox.containersettings.knox.mode", knox));
    }

    /**
     * Resolves MAIN with the HOME category, so the result is whichever home activity the code
     * under test has made the preferred one.
     */
    private String home() {
        return host.app.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME), 0).activityInfo.packageName;
    }

    /**
     * Walks every recorded broadcast in the order sent and keeps the last match, so a later
     * broadcast of the same action replaces an earlier one; it returns null when none was sent.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            found = action.equals(i.getAction()) ? i : found;
        }
        return found;
    }

    /**
     * Reports whether any intent in host.outside has the HOME category; tests clear host.outside
     * first when only launches from a later step should count.
     */
    private boolean homeStarted() {
        for (Intent i : host.outside) {
            if (i.hasCategory(Intent.CATEGORY_HOME)) {
                return true;
            }
        }
        return false;
    }

    /** The title of the posted notification with this id, or null. */
    private String notification(int id) {
        Notification n = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(id);
        // Returns null when no notification with that id is posted, so assertNull can check that
        // the code cancelled it.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private String savedHome() {
        // Reads the knoxLauncher entry of the Pref preferences, where the personal home is stored
        // when switching into container mode; it is null when nothing was saved.
        return host.app.getSharedPreferences("Pref", Context.MODE_PRIVATE).getString("knoxLauncher", null);
    }

    /**
     * Tapping the notification with id 2147483644 while the container is at 91 switches at once:
     * the keyguard is dismissed, the status bar collapses, both mode broadcasts carry true, a home
     * launch starts, and notification 2147483643 with the mode_security title replaces the tapped
     * one.
     */
    @Test
    public void notificationTapAtActiveStatusSwitchesToTheContainerHome() throws Exception {
        phoneWithContainer();
        KeyguardManager keyguard = host.app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);
        assertEquals(PERSONAL, home());

        // The notification's content intent is sent directly, as a tap would send it, and host.run
        // then lets the receiver finish the switch.
        shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(2147483644)
                .contentIntent.send();
        host.run();

        assertEquals(CONTAINER, home());
        // The personal launcher is saved before the home changes, so the return to personal mode
        // can restore it.
        assertEquals(PERSONAL, savedHome());
        assertFalse(keyguard.isKeyguardLocked());
        assertTrue(host.statusBar.collapses > 0);
        assertTrue(lastBroadcast(ENTERPRISE_MODE_CHANGE).getBooleanExtra("enterprise_mode", false));
        assertTrue(lastBroadcast("com.sec.knox.containersettings.changemode.appstore").getBooleanExtra("KNOX", false));
        assertTrue(homeStarted());
        assertEquals(host.app.getString(R.string.mode_security), notification(2147483643));
        assertNull(notification(2147483644));
    }

    @Test
    public void lockedContainerAsksThePasswordThenSwitches() {
        phoneWithContainer();
        // Status 82 on container 1 makes the switch wait for the password screen.
        host.container.setStatus(1, 82);
        host.run();

        changeMode(true);
        Activity verify = host.top();
        assertEquals(PasswordVerifyActivity.class, verify.getClass());
        // Home stays personal while the password is being asked.
        assertEquals(PERSONAL, home());
        ((EditText) verify.findViewById(R.id.textFieldVerify)).setText("abcd1234");
        shadowOf(verify).clickMenuItem(R.id.done);
        host.run();

        // A correct password moves the status to 91, and only then does the home become the
        // container launcher and the verify screen close.
        assertEquals(91, host.container.getStatus(1));
        assertEquals(CONTAINER, home());
        assertTrue(homeStarted());
        assertNull(host.top());
    }

    @Test
    public void eachStatusOpensItsScreenOrNothing() {
        // Each row pairs a status with the screen it opens, and null means no screen opens; in
        // every row home stays personal and no home launch starts.
        Object[][] cases = {
                {90, PasswordVerifyActivity.class}, {83, PasswordChangeActivity.class},
                {98, PasswordChangeActivity.class}, {95, ContainerLockedActivity.class},
                {96, MessageDialogActivity.class}, {-1, null}, {92, null}, {93, null}, {94, null}};
        for (Object[] c : cases) {
            phoneWithContainer();
            host.container.setStatus(1, (Integer) c[0]);
            host.run();
            changeMode(true);
            Activity top = host.top();
            assertEquals("status " + c[0], c[1], top == null ? null : top.getClass());
            assertEquals(PERSONAL, home());
            assertFalse(homeStarted());
            // Status 96 opens the message screen with TYPE 3, the type UpdateTest shows with the
            // container_locked_by_admin text.
            if (top instanceof MessageDialogActivity) {
                assertEquals(3, top.getIntent().getIntExtra("TYPE", 0));
            }
        }
    }

    /**
     * With the installer package registered and status 97, a mode change sends the pkg.installed
     * broadcast with the install type instead of switching or opening a screen.
     */
    @Test
    public void upgradingContainerStartsTheUpgradeInstead() {
        phoneWithContainer();
        PackageInfo installer = new PackageInfo();
        installer.packageName = "com.sec.knox.knoxappsinstaller";
        shadowOf(host.app.getPackageManager()).installPackage(installer);
        host.container.setStatus(1, 97);
        host.run();

        changeMode(true);

        assertEquals("com.sec.knox.knoxappsinstaller.installservice.initialize.install",
                lastBroadcast("com.sec.knox.containeragent.pkg.installed").getStringExtra("type"));
        assertEquals(PERSONAL, home());
        assertNull(host.top());
    }

    /**
     * Status 83 opens the password change screen, and filling the old, new and matching
     * confirmation fields then pressing done moves the status to 91 and switches the home.
     */
    @Test
    public void resetPasswordIsChangedThenSwitches() {
        phoneWithContainer();
        host.container.setStatus(1, 83);
        host.run();

        changeMode(true);
        Activity change = host.top();
        ((EditText) change.findViewById(R.id.textFieldOldPassword)).setText("abcd1234");
        ((EditText) change.findViewById(R.id.textFieldNewPassword)).setText("efgh5678");
        ((EditText) change.findViewById(R.id.textFieldConfirmPassword)).setText("efgh5678");
        shadowOf(change).clickMenuItem(R.id.done);
        host.run();

        assertEquals(91, host.container.getStatus(1));
        assertEquals(CONTAINER, home());
        assertNull(host.top());
    }

    /**
     * Status 95 opens the locked screen, whose OK button closes it without switching, and a second
     * request then waits until the status becomes 90 and the verify screen opens.
     */
    @Test
    public void adminLockWaitsForTheUnlockThenAsksThePassword() {
        phoneWithContainer();
        host.container.setStatus(1, 95);
        host.run();
        changeMode(true);
        host.top().findViewById(R.id.lock_btn_ok).performClick();
        host.run();
        assertNull(host.top());
        assertEquals(PERSONAL, home());

        // changeMode comes before setStatus here, so the pending request reacts to the later
        // status change.
        changeMode(true);
        host.container.setStatus(1, 90);
        host.run();
        Activity verify = host.top();
        assertEquals(PasswordVerifyActivity.class, verify.getClass());
        ((EditText) verify.findViewById(R.id.textFieldVerify)).setText("abcd1234");
        shadowOf(verify).clickMenuItem(R.id.done);
        host.run();
        assertEquals(CONTAINER, home());
    }

    /**
     * A status change while the password is being asked routes the request again: 97 starts the
     * upgrade broadcast and closes the screen, and -1 closes it without switching.
     */
    @Test
    public void statusChangeWhileAskingRoutesAgain() {
        phoneWithContainer();
        PackageInfo installer = new PackageInfo();
        installer.packageName = "com.sec.knox.knoxappsinstaller";
        shadowOf(host.app.getPackageManager()).installPackage(installer);
        host.container.setStatus(1, 82);
        host.run();
        changeMode(true);
        host.container.setStatus(1, 97);
        host.run();
        assertNull(host.top());
        assertNotNull(lastBroadcast("com.sec.knox.containeragent.pkg.installed"));

        host.container.setStatus(1, 82);
        host.run();
        changeMode(true);
        host.container.setStatus(1, -1);
        host.run();
        assertNull(host.top());
        assertEquals(PERSONAL, home());
    }

    @Test
    public void aClosedWaitingScreenStopsWaiting() {
        phoneWithContainer();
        host.container.setStatus(1, 90);
        host.run();
        // With activation marked in progress, the request shows the waiting ModeChangerActivity
        // instead of a password screen.
        ContainerUtils.getInstance().setActivationInProgress(host.app, true);
        changeMode(true);
        Activity waiting = host.top();
        assertEquals(ModeChangerActivity.class, waiting.getClass());
        // Closing the waiting screen with back must drop the request, so the later move to 91 does
        // not switch the home.
        waiting.onBackPressed();
        host.run();
        assertTrue(waiting.isDestroyed());

        ContainerUtils.getInstance().setActivationInProgress(host.app, false);
        host.container.setStatus(1, 91);
        // Advances the main looper clock by one second so delayed checks posted by the waiting
        // logic run before the assertions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        host.run();
        assertEquals(PERSONAL, home());
        assertNull(host.top());
    }

    /**
     * Cancel on the verify screen closes it, keeps the personal home, and starts no home launch.
     */
    @Test
    public void cancelledPasswordKeepsPersonalMode() {
        phoneWithContainer();
        host.container.setStatus(1, 82);
        host.run();
        changeMode(true);
        shadowOf(host.top()).clickMenuItem(R.id.cancel);
        host.run();

        assertNull(host.top());
        assertEquals(PERSONAL, home());
        assertFalse(homeStarted());
    }

    /**
     * A third-party home chosen before the switch is saved and, on the way back, restored; leaving
     * also dismisses the keyguard, sends both mode broadcasts with false, starts a home launch,
     * swaps the notifications, and leaves the status at 91.
     */
    @Test
    public void backToPersonalModeRestoresTheSavedHome() {
        phoneWithContainer();
        host.addHome(new ComponentName("com.example.home", "com.example.home.Home"));
        host.preferHome("com.example.home");
        changeMode(true);
        assertEquals("com.example.home", savedHome());
        // Clearing host.outside here means homeStarted below sees only the launch from the return
        // to personal mode.
        host.outside.clear();
        KeyguardManager keyguard = host.app.getSystemService(KeyguardManager.class);
        shadowOf(keyguard).setKeyguardLocked(true);

        changeMode(false);

        assertEquals("com.example.home", home());
        assertFalse(keyguard.isKeyguardLocked());
        assertFalse(lastBroadcast(ENTERPRISE_MODE_CHANGE).getBooleanExtra("enterprise_mode", true));
        assertFalse(lastBroadcast("com.sec.knox.containersettings.changemode.appstore").getBooleanExtra("KNOX", true));
        assertTrue(homeStarted());
        assertEquals(host.app.getString(R.string.mode_normal), notification(2147483644));
        assertNull(notification(2147483643));
        assertEquals(91, host.container.getStatus(1));
    }

    /**
     * When the saved home package has been uninstalled, leaving container mode falls back to the
     * phone's own launcher.
     */
    @Test
    public void aSavedHomeThatIsGoneFallsBackToThePhoneLauncher() {
        phoneWithContainer();
        host.addHome(new ComponentName("com.example.home", "com.example.home.Home"));
        host.preferHome("com.example.home");
        changeMode(true);
        shadowOf(host.app.getPackageManager()).deletePackage("com.example.home");

        changeMode(false);

        assertEquals(PERSONAL, home());
    }

    /**
     * A launcher_reset broadcast in personal mode does nothing, with no home launch and no
     * ENTERPRISE_MODE_CHANGE broadcast; after entering container mode the same broadcast switches
     * back to personal mode.
     */
    @Test
    public void launcherResetSwitchesOnlyFromContainerMode() {
        phoneWithContainer();
        Intent reset = new Intent("com.sec.knox.containersettings.changemode")
                .putExtra("com.sec.knox.containersettings.knox.mode", false)
                .putExtra("com.sec.knox.containersettings.knox.launcher_reset", true);
        host.broadcast(reset);
        assertFalse(homeStarted());
        assertNull(lastBroadcast(ENTERPRISE_MODE_CHANGE));

        changeMode(true);
        host.outside.clear();
        host.broadcast(reset);
        assertEquals(PERSONAL, home());
        assertTrue(homeStarted());
    }

    /**
     * With password checks set for every mode change, leaving container mode moves the status from
     * 91 to 82, so the next entry asks for the password again.
     */
    @Test
    public void containerThatAsksOnEachModeChangeIsLockedOnLeaving() {
        phoneWithContainer();
        changeMode(true);
        host.container.setPasswordVerifyOnlyOnModeChange(1, true);

        changeMode(false);

        assertEquals(82, host.container.getStatus(1));
        assertEquals(PERSONAL, home());
    }

    @Test
    public void rebootingScreenReturnsToPersonalModeAndCloses() {
        phoneWithContainer();
        changeMode(true);

        // The rebooting screen is started from the application context, so it needs
        // FLAG_ACTIVITY_NEW_TASK; it restores the personal home and finishes itself.
        host.app.startActivity(new Intent(host.app, ModeChangerRebootingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run();

        assertEquals(PERSONAL, home());
        assertNull(host.top());
    }
}
