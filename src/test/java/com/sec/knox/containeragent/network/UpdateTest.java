/*
 * Robolectric tests of the update path for the installer package, served by a local UpdateServer
 * that records each request in order as method and path, plus a range when one is sent. The About
 * screen looks up the latest version. The update button, the message dialogs and the background
 * service then download the APK with progress in a dialog and in notification 2000, and install
 * it, while the executor tests drive DownloadExecutor, InstallExecutor and UninstallExecutor
 * directly. @Before gives each test a Host whose container 1 is at 91, and @After closes the
 * server. Tests wait on background downloads with host.await, run main-thread work with
 * host.runForeground, and let everything finish with host.run.
 */
package com.sec.knox.containeragent.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.host.Host;
import com.sec.knox.containeragent.modechanger.ModeChanger;
import com.sec.knox.containeragent.network.executor.DownloadExecutor;
import com.sec.knox.containeragent.network.executor.InstallExecutor;
import com.sec.knox.containeragent.network.executor.UninstallExecutor;
import com.sec.knox.containeragent.network.request.DownloadRequest;
import com.sec.knox.containeragent.network.request.DownloadRequestCallback;
import com.sec.knox.containeragent.network.request.InstallRequest;
import com.sec.knox.containeragent.network.request.InstallRequestCallback;
import com.sec.knox.containeragent.network.request.UninstallRequest;
import com.sec.knox.containeragent.network.request.UninstallRequestCallback;
import com.sec.knox.containeragent.settings.SettingsAboutActivity;
import com.sec.knox.containeragent.upgrade.PackageUpgradeManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.UpdateServer;

/**
 * Robolectric runs these tests on the JVM with shadowed Android services, and lazy loading delays
 * creating the application until it is first used.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UpdateTest {
    private static final String INSTALLER = "com.sec.knox.knoxappsinstaller";
    /**
     * The fixture APK's length sets the expected progress percentages and range offsets.
     */
    private static final File APK = new File("target/test-apk/installer.apk");
    /**
     * Request line recorded for the installer download; a ranged request adds " bytes=N-".
     */
    private static final String GET = "GET /kaps/download/installer.apk";

    private Host host;
    /**
     * Stays null in tests that start no server, which is why stopServer checks it.
     */
    private UpdateServer server;

    @Before
    public void phoneWithAContainer() {
        host = new Host();
        // Tests compare against 91 to show that a flow left the status alone or moved it to 97.
        host.container.setStatus(1, 91);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    private void serve(String version) throws IOException {
        server = UpdateServer.installer(version);
    }

    private String pref(String key) {
        return NetworkUtils.getSharedPreference(host.app, key);
    }

    /**
     * The installer is downloaded to this file; tests expect it deleted after an install and kept
     * after a failed download.
     */
    private static File download() {
        return new File(NetworkConstants.DOWNLOAD_APK_DIR, INSTALLER + ".apk");
    }

    private SettingsAboutActivity about() {
        // Starting from the application context needs FLAG_ACTIVITY_NEW_TASK, and host.run lets
        // the screen finish its version lookup before it is returned.
        host.app.startActivity(new Intent(host.app, SettingsAboutActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        host.run();
        return (SettingsAboutActivity) host.top();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Notification notification() {
        // 2000 is the id of the download progress notification; the foreground service test checks
        // the same id.
        return shadowOf((NotificationManager) host.app.getSystemService(Activity.NOTIFICATION_SERVICE))
                .getNotification(2000);
    }

    private String notificationPercent() {
        // The notification's RemoteViews are inflated into a throwaway FrameLayout so the percent
        // text can be read.
        View view = notification().contentView.apply(host.app, new FrameLayout(host.app));
        return ((TextView) view.findViewById(R.id.nofidown_txt_percent)).getText().toString();
    }

    /**
     * Collects the type extra of every pkg.installed broadcast in the order sent, so a test can
     * check both how many installs ran and which kind.
     */
    private List<String> installerBroadcasts() {
        List<String> types = new ArrayList<>();
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            if ("com.sec.knox.containeragent.pkg.installed".equals(i.getAction())) {
                types.add(i.getStringExtra("type"));
            }
        }
        return types;
    }

    /** Starts the update screen the way the About screen's update button does, stalled mid-file. */
    private DownloadProgressActivity downloadStalled() throws IOException {
        serve("2.0");
        // The server stops after 100 bytes, and the await below blocks until the download reports
        // exactly those 100 bytes, so progress is frozen at a known value.
        server.stall(100);
        ModeChanger.startDownloadProgress(host.app);
        host.await(() -> PackageUpgradeManager.getInstance().getCurrentDownloadSize() == 100);
        // runForeground shows the progress screen without letting the stalled download finish.
        host.runForeground();
        return (DownloadProgressActivity) host.top();
    }

    /**
     * Against a server at 2.0, the About screen posts one lookup, stores the latest version and an
     * updatable flag, and shows the update layout.
     */
    @Test
    public void aboutFindsANewerVersionOnTheServer() throws IOException {
        serve("2.0");
        SettingsAboutActivity about = about();
        assertEquals(Arrays.asList("POST /kaps/apk"), server.requests);
        assertEquals("2.0", pref("PREF_LATEST_VERSION"));
        assertEquals("PREF_UPDATABLE_TRUE", pref("PREF_UPDATABLE"));
        assertEquals("2.0", text(about, R.id.latest_version_num));
        assertEquals(View.VISIBLE, about.findViewById(R.id.update_layout).getVisibility());
    }

    @Test
    public void aVersionThatIsNotNewerOffersNoUpdate() throws IOException {
        NetworkUtils.putSharedPreference(host.app, "PREF_CURRENT_VERSION", "2.10");
        // The 2.9 case requires a numeric comparison of the version parts, since as text 2.9 sorts
        // after 2.10.
        for (String version : new String[] {"2.10", "2.9"}) {
            serve(version);
            SettingsAboutActivity about = about();
            assertEquals(version, pref("PREF_LATEST_VERSION"));
            assertEquals("PREF_UPDATABLE_FALSE", pref("PREF_UPDATABLE"));
            assertEquals(View.GONE, about.findViewById(R.id.update_layout).getVisibility());
            // Finishing the screen and closing the server lets the next version start from a new
            // lookup.
            about.finish();
            server.close();
        }
    }

    @Test
    public void aboutOffersNoUpdateWhenTheServerFailsOrIsAbsent() throws IOException {
        // This server offers only another package, so the lookup for the installer finds nothing;
        // the second screen runs with no server at all, and both preferences become "0" with both
        // layouts hidden.
        server = new UpdateServer("com.example.other", "2.0", APK);
        SettingsAboutActivity about = about();
        assertEquals(Arrays.asList("POST /kaps/apk"), server.requests);
        server.close();
        about.finish();
        about = about();
        assertEquals("0", pref("PREF_LATEST_VERSION"));
        assertEquals("0", pref("PREF_UPDATABLE"));
        assertEquals(View.GONE, about.findViewById(R.id.update_layout).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.ll_latest_version).getVisibility());
    }

    /**
     * This covers the full update: the button starts a stalled download, and after resume it
     * installs and cleans up.
     */
    @Test
    public void updateButtonDownloadsWithProgressAndInstalls() throws IOException {
        serve("2.0");
        server.stall(100);
        SettingsAboutActivity about = about();
        about.findViewById(R.id.btn_update).performClick();
        host.await(() -> PackageUpgradeManager.getInstance().getCurrentDownloadSize() == 100);
        host.runForeground();
        DownloadProgressActivity screen = (DownloadProgressActivity) host.top();
        // Progress is bytes times 100 over the APK length, in integer division: with a 4000-byte
        // APK, 100 bytes give 10000 / 4000 = 2.
        assertEquals(100 * 100 / APK.length(), screen.progressDialog.getProgress());
        assertEquals(100 * 100 / APK.length() + "%", notificationPercent());
        assertTrue(download().isFile());

        server.resume();
        host.run();
        // The lookup is posted twice, once by the About screen and once when the download starts,
        // and the GET follows.
        assertEquals(Arrays.asList("POST /kaps/apk", "POST /kaps/apk", GET), server.requests);
        assertTrue(screen.isFinishing());
        assertFalse(download().exists());
        assertNull(notification());
        assertEquals(97, host.container.getStatus(1));
        assertEquals(Arrays.asList("com.sec.knox.knoxappsinstaller.installservice.initialize.install"),
                installerBroadcasts());
        // findFirst takes the earliest changemode broadcast, and its mode extra must be false,
        // asking for personal mode during the upgrade.
        Intent modeChange = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "com.sec.knox.containersettings.changemode".equals(i.getAction()))
                .findFirst().get();
        assertFalse(modeChange.getBooleanExtra("com.sec.knox.containersettings.knox.mode", true));
        assertEquals("PREF_UPDATABLE_FALSE", pref("PREF_UPDATABLE"));
        assertFalse(PackageUpgradeManager.getInstance().isDownloading());
        // The status moves to 97 and the upgrade-progress flag is set, while the current version
        // becomes the downloaded 2.0.
        assertTrue(ContainerUtils.getInstance().isUpgradeProgress());
        assertEquals("2.0", pref("PREF_CURRENT_VERSION"));
    }

    @Test
    public void cancelStopsTheDownloadAndRemovesThePartialFile() throws IOException {
        DownloadProgressActivity screen = downloadStalled();
        // The negative button cancels; runForeground handles the click before the server resumes,
        // so the remaining bytes never complete the file.
        screen.progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.runForeground();
        server.resume();
        host.run();
        assertTrue(screen.isFinishing());
        assertFalse(download().exists());
        assertNull(notification());
        assertTrue(installerBroadcasts().isEmpty());
        // Without an install the status stays at 91.
        assertEquals(91, host.container.getStatus(1));
        assertFalse(PackageUpgradeManager.getInstance().isDownloading());
    }

    @Test
    public void hideLeavesTheProgressInTheNotification() throws IOException {
        DownloadProgressActivity screen = downloadStalled();
        ((NotificationManager) host.app.getSystemService(Activity.NOTIFICATION_SERVICE)).cancelAll();
        screen.progressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runForeground();
        assertEquals(100 * 100 / APK.length() + "%", notificationPercent());
        // Hiding moves the task to the back, and the download still finishes with exactly one
        // install.
        assertTrue(shadowOf(screen).isTaskMovedToBack());
        server.resume();
        host.run();
        assertTrue(screen.isFinishing());
        assertEquals(1, installerBroadcasts().size());
    }

    /**
     * A lookup that finds no installer shows the temporary-unavailable text followed by the
     * request's own error; with no server the same dialog has no suffix.
     */
    @Test
    public void failedLookupShowsTheRequestsOwnError() throws IOException {
        String unavailable = host.app.getString(R.string.temporary_unavailable_try_again);
        server = new UpdateServer("com.example.other", "2.0", APK);
        ModeChanger.startDownloadProgress(host.app);
        host.run();
        assertEquals(unavailable + "(No such package(404))", message((AlertDialog) ShadowDialog.getLatestDialog()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK must end the downloading state; otherwise the second start below would see a
        // download still running.
        host.run();
        assertFalse(PackageUpgradeManager.getInstance().isDownloading());

        server.close();
        ModeChanger.startDownloadProgress(host.app);
        host.run();
        assertEquals(unavailable, message((AlertDialog) ShadowDialog.getLatestDialog()));
    }

    @Test
    public void failedDownloadShowsTheServersCode() throws IOException {
        // a leftover of a bigger build: the server cannot serve its range
        Files.write(download().toPath(), new byte[(int) APK.length() + 10]);
        serve("2.0");
        ModeChanger.startDownloadProgress(host.app);
        host.run();
        // The range starts at the leftover file's size, so for a 4000-byte APK the request is
        // "bytes=4010-", past the end of the file; the server answers 416.
        String range = GET + " bytes=" + (APK.length() + 10) + "-";
        // Two identical ranged requests show the download was tried once more before the 416 was
        // reported.
        assertEquals(Arrays.asList("POST /kaps/apk", range, range), server.requests);
        assertEquals(host.app.getString(R.string.temporary_unavailable_try_again) + "(416)",
                message((AlertDialog) ShadowDialog.getLatestDialog()));
        // The oversized file is kept after the failure.
        assertTrue(download().exists());
    }

    /** Downloads the installer, already whole on disk, and then the file at {@code second}. */
    private List<String> downloadTwo(String second) throws IOException {
        Files.copy(APK.toPath(), download().toPath());
        List<String> results = new ArrayList<>();
        DownloadRequestCallback callback = new DownloadRequestCallback() {
            public void onSuccess(DownloadRequest request) {
                results.add("success");
            }

            public void onProgressUpdate(int progress) {
            }

            public void onFailure(DownloadRequest request) {
                results.add("failure " + request.getErrorMsg());
            }
        };
        String url = "https://kaps.updates.example/kaps/download/";
        DownloadRequest[] requests = {
                new DownloadRequest(host.app, 0, INSTALLER, download().getName(), url + APK.getName(), APK.length(), callback),
                new DownloadRequest(host.app, 1, INSTALLER, "second.apk", url + second, APK.length(), callback)};
        for (DownloadRequest request : requests) {
            request.setCopyOnly(true);
        }
        new DownloadExecutor().execute(requests);
        return results;
    }

    /**
     * Success is reported once, after both packages finish; while the second is stalled the list
     * is still empty, and each package produces one install broadcast.
     */
    @Test
    public void severalPackagesSucceedOnceAllAreInstalled() throws IOException {
        serve("2.0");
        server.stall(100);
        List<String> results = downloadTwo(APK.getName());
        host.await(() -> PackageUpgradeManager.getInstance().getCurrentDownloadSize() == 100);
        host.runForeground();
        assertEquals(Arrays.asList(), results);
        server.resume();
        host.run();
        assertEquals(Arrays.asList("success"), results);
        assertEquals(2, installerBroadcasts().size());
    }

    @Test
    public void aLaterPackagesFailureIsRetriedAndReported() throws IOException {
        serve("2.0");
        List<String> results = downloadTwo("missing.apk");
        host.run();
        String missing = "GET /kaps/download/missing.apk";
        // A single failure with the server's 404 is reported after the missing file has been asked
        // for twice, with the installer fetched in between.
        assertEquals(Arrays.asList("failure 404"), results);
        assertEquals(Arrays.asList(missing, GET, missing), server.requests);
    }

    /**
     * Starts the message screen with the given TYPE and returns the dialog it shows.
     */
    private AlertDialog messageDialog(int type) {
        host.app.startActivity(new Intent(host.app, MessageDialogActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("TYPE", type));
        host.run();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private int pendingRequest() {
        // Reads the stored creation request id; the cancel tests expect 0 after storing 7.
        return ContainerUtils.getInstance().getContainerCreationSettings(host.app, "requestid");
    }

    /**
     * OK on the type 1 dialog downloads in BGDownloadService, which runs in the foreground under
     * notification 2000; afterwards it installs with the forcopy type, stops the foreground,
     * deletes the file, and leaves the status at 91.
     */
    @Test
    public void networkDialogsOkDownloadsInTheBackgroundForCopy() throws IOException {
        serve("2.0");
        server.stall(100);
        messageDialog(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(() -> PackageUpgradeManager.getInstance().getCurrentDownloadSize() == 100);
        host.runForeground();
        BGDownloadService service = host.service(BGDownloadService.class);
        assertEquals(2000, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(100 * 100 / APK.length() + "%", notificationPercent());

        server.resume();
        host.run();
        // Only one lookup comes before the GET, since no About screen is involved here.
        assertEquals(Arrays.asList("POST /kaps/apk", GET), server.requests);
        assertEquals(Arrays.asList("com.sec.knox.knoxappsinstaller.installservice.initialize.forcopy"),
                installerBroadcasts());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(download().exists());
        assertEquals(91, host.container.getStatus(1));
    }

    @Test
    public void aPartialFileResumesWithRange() throws IOException {
        byte[] apk = Files.readAllBytes(APK.toPath());
        Files.write(download().toPath(), Arrays.copyOf(apk, 100));
        File older = new File(NetworkConstants.DOWNLOAD_APK_DIR, INSTALLER + "-1.0.apk");
        Files.write(older.toPath(), apk);
        serve("2.0");
        // Starts the background service by its action, not by class.
        host.app.startService(new Intent("com.sec.knox.containeragent.network.bgdownload.start"));
        host.run();
        // The 100 bytes already on disk make the download resume with bytes=100-, and an older
        // versioned copy in the same folder is deleted.
        assertEquals(Arrays.asList("POST /kaps/apk", GET + " bytes=100-"), server.requests);
        assertFalse(older.exists());
        // only the whole file installs as the installer app, whose follow-up is this broadcast
        assertEquals(1, installerBroadcasts().size());
        assertFalse(download().exists());
    }

    /**
     * With no server the background lookup fails, which resets the pending request id from 7 to 0,
     * shows no_knox_app_is_installed on the message screen, and leaves no service running.
     */
    @Test
    public void failedBackgroundLookupCancelsThePendingCreation() {
        ContainerUtils.getInstance().setContainerCreationSettings(host.app, "requestid", 7);
        host.app.startService(new Intent("com.sec.knox.containeragent.network.bgdownload.start"));
        host.run();
        assertEquals(0, pendingRequest());
        assertEquals(MessageDialogActivity.class, host.top().getClass());
        assertEquals(host.app.getString(R.string.no_knox_app_is_installed),
                message((AlertDialog) ShadowDialog.getLatestDialog()));
        assertNull(host.service(BGDownloadService.class));
    }

    @Test
    public void eachMessageTypeShowsItsTitleAndText() {
        // Each row gives a TYPE, its title and its message; types 7 and 8 are not covered.
        int[][] types = {{0, R.string.update_knox, R.string.network_is_not_available},
                {1, R.string.update_knox, R.string.network_attention_text},
                {2, R.string.update_knox, R.string.no_knox_app_is_installed},
                {3, R.string.app_name, R.string.container_locked_by_admin},
                {4, R.string.app_name, R.string.not_enough_memory},
                {5, R.string.app_name, R.string.password_check_system_failure},
                {6, R.string.app_name, R.string.using_unauthorized_device},
                {9, R.string.update_knox, R.string.temporary_unavailable_try_again}};
        // Masking with these flags checks that secure, keep-screen-on and dim-behind are all set,
        // whatever other flags the window has.
        int flags = WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        for (int[] type : types) {
            AlertDialog dialog = messageDialog(type[0]);
            Activity screen = host.top();
            assertEquals(host.app.getString(type[1]), shadowOf(dialog).getTitle().toString());
            assertEquals(host.app.getString(type[2]), message(dialog));
            assertEquals(flags, screen.getWindow().getAttributes().flags & flags);
            // Type 1 is closed with its negative button, because its positive button starts a
            // download; the other types close with the positive button.
            dialog.getButton(type[0] == 1 ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_POSITIVE)
                    .performClick();
            host.run();
            assertTrue(screen.isFinishing());
        }
        // Closing any of these dialogs starts nothing outside the app and no download service.
        assertTrue(host.outside.isEmpty());
        assertNull(host.service(BGDownloadService.class));
    }

    /**
     * Cancel on the type 1 dialog resets the pending request id to 0 and starts no service.
     */
    @Test
    public void networkDialogsCancelCancelsThePendingCreation() {
        ContainerUtils.getInstance().setContainerCreationSettings(host.app, "requestid", 7);
        messageDialog(1).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run();
        assertEquals(0, pendingRequest());
        assertNull(host.service(BGDownloadService.class));
    }

    /**
     * The install executor installs a local APK, reports success through its callback, and deletes
     * the file.
     */
    @Test
    public void installExecutorInstallsALocalApkAndReports() throws IOException {
        File local = new File(NetworkConstants.DOWNLOAD_APK_DIR, "local.apk");
        Files.copy(APK.toPath(), local.toPath());
        List<String> results = new ArrayList<>();
        new InstallExecutor().execute(new InstallRequest(host.app, 0, local.getPath(), new InstallRequestCallback() {
            public void onSuccess(InstallRequest request) {
                results.add("installed");
            }

            public void onFailure(InstallRequest request) {
                results.add("failed");
            }
        }));
        host.run();
        assertEquals(Arrays.asList("installed"), results);
        assertFalse(local.exists());
    }

    @Test
    public void uninstallExecutorRemovesTheInstallerAppAndReports() {
        PackageInfo installer = new PackageInfo();
        installer.packageName = INSTALLER;
        shadowOf(host.app.getPackageManager()).installPackage(installer);
        List<String> results = new ArrayList<>();
        UninstallRequestCallback callback = new UninstallRequestCallback() {
            public void onSuccess(UninstallRequest request) {
                results.add("removed " + request.getPackageName());
            }

            public void onFailure(UninstallRequest request) {
                results.add("failed " + request.getPackageName());
            }
        };
        // The first uninstall removes the installer and succeeds; the second finds it gone and
        // reports failure with the same package name.
        for (int i = 0; i < 2; i++) {
            new UninstallExecutor().execute(new UninstallRequest(host.app, INSTALLER, callback));
            host.run();
        }
        assertEquals(Arrays.asList("removed " + INSTALLER, "failed " + INSTALLER), results);
        assertFalse(NetworkUtils.isKnoxAppsInstallerInstalled(host.app));
    }
}
