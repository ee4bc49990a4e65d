/*
 * Drives the container setup wizard end to end through Host: each test launches or triggers the
 * wizard, clicks views on whichever activity host.top() returns, and checks screens, toasts,
 * notifications and the status host.container reports for container 1. The helpers share the host
 * field, so click, password and text always act on the current top activity, and click and
 * afterInstalls end with host.run() before the next assertion. Installs are timed by advancing the
 * main looper by ContainerService.INSTALL_TIME per app. The apps come from zip files written into
 * the installer's copy folder.
 */
package com.sec.knox.containeragent.setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sec.knox.container.ContainerPolicy;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.host.Host;
import com.sec.knox.containeragent.network.NetworkConstants;
import com.sec.knox.containeragent.network.NetworkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.ContainerService;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SetupWizardTest {
    /**
     * Id under which the creation notification is looked up; the admin and settings request tests
     * expect it to be posted and later removed.
     */
    private static final int CREATE_NOTIFICATION = 2147483642;
    /**
     * Package name of the installer app; tests install a PackageInfo with it and then check that
     * it ends up among the package manager's deleted packages.
     */
    private static final String INSTALLER = "com.sec.knox.knoxappsinstaller";
    /**
     * Replaced in setUp before each test, and again midway through the two-part creation test for
     * a second fresh run.
     */
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @Test
    public void eulaNeedsItsBoxBeforeNextAndLinksOpenTheTexts() {
        // launch() returns the first screen, which must be the EULA activity.
        Activity eula = host.launch();
        assertEquals(SetupWizardEulaViewActivity.class, eula.getClass());
        assertFalse(eula.findViewById(R.id.btn_next).isEnabled());
        // Clicking the disabled Next must only raise the terms toast and leave the EULA on top.
        click(R.id.btn_next);
        assertEquals(eula.getString(R.string.please_check_terms_and_conditions), ShadowToast.getTextOfLatestToast());
        assertEquals(eula, host.top());

        // all_chk ticks both boxes; unticking eula_chk alone then disables Next again.
        click(R.id.all_chk);
        assertTrue(((CheckBox) eula.findViewById(R.id.eula_chk)).isChecked());
        assertTrue(((CheckBox) eula.findViewById(R.id.pp_chk)).isChecked());
        assertTrue(eula.findViewById(R.id.btn_next).isEnabled());
        click(R.id.eula_chk);
        assertFalse(eula.findViewById(R.id.btn_next).isEnabled());

        click(R.id.textview_agree1);
        assertEquals(SetupWizardShowEulaActivity.class, host.top().getClass());
        // Closing the EULA text returns to the EULA screen, which the next click needs because
        // click works on host.top().
        host.top().finish();
        host.run();
        click(R.id.textview_agree2);
        assertEquals(SetupWizardShowPolicyActivity.class, host.top().getClass());
    }

    @Test
    public void wizardCreatesTheContainerAndInstallsItsApps() {
        // Two apps, so one install period is half the work: progress 1 and "50%".
        copiedApps("a.apk", "b.apk");
        host.launch();
        click(R.id.all_chk);
        click(R.id.btn_next);
        password("abcd1234", "abcd1234");
        Activity install = host.top();
        assertEquals(SetupWizardInstallActivity.class, install.getClass());
        // 93 is the creating status, held while the apps install.
        assertEquals(93, host.container.getStatus(1));
        SetupWizardInstallService service = host.service(SetupWizardInstallService.class);
        assertNotNull(service);

        // After one of two installs, the progress bar and the foreground notification's inflated
        // view must both show 50%.
        afterInstalls(1);
        assertEquals(1, ((ProgressBar) install.findViewById(R.id.progressBarInstall)).getProgress());
        assertEquals("50%", text(install, R.id.textViewProgress));
        View progress = shadowOf(service).getLastForegroundNotification().contentView.apply(host.app, null);
        assertEquals("50%", ((TextView) progress.findViewById(R.id.install_txt_percent)).getText().toString());

        // The second install finishes creation: the install screen is destroyed, the main screen
        // is shown and both packages are in the container.
        afterInstalls(1);
        assertEquals(SetupWizardMainActivity.class, host.top().getClass());
        assertTrue(install.isDestroyed());
        assertEquals(91, host.container.getStatus(1));
        assertEquals(2, host.container.getContainerPackages(1).size());
        host.container.setStatus(1, 82); // locked: only the password given opens it
        // Verifying with the wizard's password returns the locked container to 91, which shows the
        // password was set.
        host.container.verifyPassword(1, "abcd1234", null);
        assertEquals(91, host.container.getStatus(1));
        // The install service is gone once creation ends.
        assertNull(host.service(SetupWizardInstallService.class));
    }

    @Test
    public void passwordScreenRefusesAMismatchAndWhatThePolicyRefuses() {
        // The policy is set before launch so the password screen checks it; "abc1" has 4 of the 8
        // characters needed.
        ContainerPolicy.get(1).minimumLength = 8;
        host.launch();
        click(R.id.all_chk);
        click(R.id.btn_next);
        // The mismatch is caught first; the matching pair then fails the length rule.
        password("abc1", "abc2");
        assertEquals(host.app.getString(R.string.confirm_password_is_not_matched), ShadowToast.getTextOfLatestToast());
        password("abc1", "abc1");
        assertEquals("The password must contain at least 8 characters.", ShadowToast.getTextOfLatestToast());
        assertEquals(SetupWizardCreatePasswordActivity.class, host.top().getClass());
        // Neither attempt leaves the password screen, and container 1 stays at -1, not created.
        assertEquals(-1, host.container.getStatus(1));
    }

    @Test
    public void adminRequestGoesThroughTheInstallerToTheCreation() {
        // adminRequest leaves the EULA open in a new task, with the notification posted and the
        // installer's version stored.
        int request = adminRequest("a.apk", "b.apk");
        assertEquals(SetupWizardEulaViewActivity.class, host.top().getClass());
        assertTrue((host.top().getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNotNull(notification(CREATE_NOTIFICATION));
        assertEquals("2.0", NetworkUtils.getSharedPreference(host.app, "PREF_CURRENT_VERSION"));

        click(R.id.all_chk);
        click(R.id.btn_next);
        password("abcd1234", "abcd1234");
        // Submitting the password removes the creation notification and hides cancel for an
        // administrator's request.
        assertNull(notification(CREATE_NOTIFICATION));
        assertEquals(View.INVISIBLE, host.top().findViewById(R.id.bt_cancel).getVisibility());
        // The request is no longer pending once creation starts; both installs then finish it, and
        // the installer is deleted.
        assertFalse(host.container.isRequested(request));
        afterInstalls(2);
        assertEquals(SetupWizardMainActivity.class, host.top().getClass());
        assertEquals(91, host.container.getStatus(1));
        assertTrue(shadowOf(host.app.getPackageManager()).getDeletedPackages().contains(INSTALLER));
    }

    @Test
    public void settingsRequestShowsTheEulaAndItsNotificationBringsItBack() throws Exception {
        // The request is stored; the installer app is there to copy the apps.
        shadowOf(host.app.getPackageManager()).installPackage(installer());
        // Unlike adminRequest, no apps are copied and no install-finished broadcast is sent before
        // the settings broadcast opens the EULA.
        int request = host.container.requestCreation(1000);
        host.run();
        host.broadcast(new Intent("com.sec.knox.containersettings.createcontainer"));
        assertEquals(SetupWizardEulaViewActivity.class, host.top().getClass());
        click(R.id.all_chk);
        click(R.id.btn_next);
        assertEquals(SetupWizardCreatePasswordActivity.class, host.top().getClass());

        notification(CREATE_NOTIFICATION).contentIntent.send(); // the user left the wizard and taps it
        host.run();
        // Sending the notification's PendingIntent reopens the EULA, and the wizard starts over
        // from the boxes.
        assertEquals(SetupWizardEulaViewActivity.class, host.top().getClass());
        click(R.id.all_chk);
        click(R.id.btn_next);
        password("abcd1234", "abcd1234");
        // Creation then clears the request and reaches 91 with no apps copied.
        assertFalse(host.container.isRequested(request));
        assertEquals(91, host.container.getStatus(1));
    }

    @Test
    public void eulaBackCancelsThePendingRequest() {
        int request = adminRequest("a.apk");
        // Back on the EULA ends the wizard, clears the stored request id to 0 and removes the
        // notification.
        host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.run();
        assertNull(host.top());
        assertFalse(host.container.isRequested(request));
        assertNull(notification(CREATE_NOTIFICATION));
        assertEquals(0, ContainerUtils.getInstance().getContainerCreationSettings(host.app, "requestid"));
    }

    @Test
    public void installerFailureCancelsTheRequest() {
        shadowOf(host.app.getPackageManager()).installPackage(installer());
        int request = host.container.requestCreation(1000);
        host.run();
        // An install-failed broadcast alone cancels the request, clears its id, deletes the
        // installer and leaves no screen.
        host.broadcast(new Intent("com.sec.android.app.ContainerAppPackageInstaller.con_app_install_failed"));
        assertFalse(host.container.isRequested(request));
        assertEquals(0, ContainerUtils.getInstance().getContainerCreationSettings(host.app, "requestid"));
        assertTrue(shadowOf(host.app.getPackageManager()).getDeletedPackages().contains(INSTALLER));
        assertNull(host.top());
    }

    @Test
    public void cancelOnTheInstallScreenCancelsALauncherStartedCreation() {
        copiedApps("a.apk", "b.apk");
        host.launch();
        click(R.id.all_chk);
        click(R.id.btn_next);
        password("abcd1234", "abcd1234");
        Activity install = host.top();
        assertEquals(93, host.container.getStatus(1));
        // A creation started from the launcher keeps cancel visible, unlike an administrator's
        // request.
        assertEquals(View.VISIBLE, install.findViewById(R.id.ll_cancel).getVisibility());
        // Cancel shows the cancelling text, hides itself and resets both the container type and
        // the status to -1.
        click(R.id.bt_cancel);
        assertEquals(install.getString(R.string.Cancelling_container), text(install, R.id.textViewProgress));
        assertEquals(View.INVISIBLE, install.findViewById(R.id.ll_cancel).getVisibility());
        assertEquals(-1, ContainerUtils.getInstance().getContainerType());
        assertEquals(-1, host.container.getStatus(1));
        // Letting both installs run afterwards must not bring the container back.
        afterInstalls(2);
        assertEquals(-1, host.container.getStatus(1));
    }

    @Test
    public void creationEndsWhenTheInstallScreenClosesOrTheCopyFolderIsNoFolder() throws IOException {
        copiedApps("a.apk", "b.apk");
        host.launch();
        click(R.id.all_chk);
        click(R.id.btn_next);
        password("abcd1234", "abcd1234");
        host.top().finish(); // the install screen is gone while the apps install
        host.run();
        // Both installs still complete without the screen, and the install service stops.
        afterInstalls(2);
        assertEquals(91, host.container.getStatus(1));
        assertNull(host.service(SetupWizardInstallService.class));

        // A fresh Host for the second case.
        host = new Host();
        File copy = new File(NetworkConstants.KNOXINSTALLER_PACKAGE_COPY_LOCATION);
        copy.getParentFile().mkdirs();
        assertTrue(copy.createNewFile()); // a file where the installer's folder should be
        host.launch();
        click(R.id.all_chk);
        click(R.id.btn_next);
        password("abcd1234", "abcd1234");
        // With a plain file in the folder's place, one install period is enough for creation to
        // reach 91 and show the main screen.
        afterInstalls(1);
        assertEquals(91, host.container.getStatus(1));
        assertEquals(SetupWizardMainActivity.class, host.top().getClass());
    }

    @Test
    public void eulaClosedWhileWaitingForARemovalStaysClosed() throws InterruptedException {
        host.container.setStatus(1, 94); // the container is being removed
        host.run();
        Activity eula = host.launch();
        click(R.id.all_chk);
        click(R.id.btn_next);
        // Next leaves the EULA on top while the status is 94, so the wizard waits there.
        assertSame(eula, host.top());
        // Finishing the EULA before the status drops to -1 must keep the wizard from opening
        // anything later.
        eula.finish();
        host.run();
        host.container.setStatus(1, -1);
        Thread.sleep(1000); // the wait polls every 300 ms
        // 1000 ms spans three 300 ms poll intervals, so a reopened screen would show up here.
        host.run();
        assertNull(host.top());
    }

    @Test
    public void launcherRoutesByTheContainerStatus() {
        // 91: launch opens no screen and instead broadcasts changemode with the knox mode extra
        // set to true.
        host.container.setStatus(1, 91);
        host.run();
        assertNull(host.launch());
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i -> "com.sec.knox.containersettings.changemode"
                .equals(i.getAction()) && i.getBooleanExtra("com.sec.knox.containersettings.knox.mode", false)));

        host.container.setStatus(1, 93);
        // 93: the install screen is shown, but no install service is started.
        assertEquals(SetupWizardInstallActivity.class, host.launch().getClass());
        assertNull(host.service(SetupWizardInstallService.class));

        host.container.setStatus(1, 94);
        // 94: the EULA is shown, as in the removal-wait test.
        assertEquals(SetupWizardEulaViewActivity.class, host.launch().getClass());
    }

    /** An administrator asks for a container; the installer app copies the apps and says so. */
    private int adminRequest(String... apps) {
        shadowOf(host.app.getPackageManager()).installPackage(installer());
        int request = host.container.requestCreation(1000);
        host.run();
        // The copy request must have been broadcast with the forcopy type; get() throws and fails
        // the test if it was not.
        Intent copy = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "com.sec.knox.containeragent.pkg.installed".equals(i.getAction())).findFirst().get();
        assertEquals("com.sec.knox.knoxappsinstaller.installservice.initialize.forcopy", copy.getStringExtra("type"));
        copiedApps(apps);
        // Version 2.0 here is what the admin test later reads back from PREF_CURRENT_VERSION.
        host.broadcast(new Intent("com.sec.android.app.ContainerAppPackageInstaller.con_app_install_finished")
                .putExtra("version.info", "2.0"));
        return request;
    }

    /**
     * A minimal PackageInfo carrying only the installer's package name, which is all
     * installPackage is given.
     */
    private static PackageInfo installer() {
        PackageInfo info = new PackageInfo();
        info.packageName = INSTALLER;
        return info;
    }

    /**
     * Null when no notification with that id is posted, which the tests use to check removal.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * Writes one tiny zip per name into the installer copy folder; names starting with "broken"
     * get only classes.dex and no manifest.
     */
    private void copiedApps(String... names) {
        File dir = new File(NetworkConstants.KNOXINSTALLER_PACKAGE_COPY_LOCATION);
        dir.mkdirs();
        for (String name : names) {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name)))) {
                zip.putNextEntry(new ZipEntry(name.startsWith("broken") ? "classes.dex" : "AndroidManifest.xml"));
                zip.closeEntry();
            } catch (IOException e) {
                // Wrapped so that the varargs helper needs no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Advances the main looper by INSTALL_TIME per app, so afterInstalls(2) covers two installs,
     * then runs Host.
     */
    private void afterInstalls(int apps) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ContainerService.INSTALL_TIME * apps));
        host.run();
    }

    /**
     * Fills both fields on the current top screen, which must be the password screen, and presses
     * its Next.
     */
    private void password(String password, String confirm) {
        ((EditText) host.top().findViewById(R.id.textFieldNewPassword)).setText(password);
        ((EditText) host.top().findViewById(R.id.textFieldConfirmPassword)).setText(confirm);
        click(R.id.btn_password_next);
    }

    /**
     * Clicks on whatever activity is on top, so a test changes screens only through the clicks and
     * Host calls it makes.
     */
    private void click(int id) {
        host.top().findViewById(id).performClick();
        host.run();
    }

    /**
     * Reads a TextView's text as a String; the id must name a TextView, or the cast throws.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
