/*
 * Drives the notification center the way container apps do: each test starts it with intents whose
 * actions begin with CENTER and whose extras carry package, tag, id and notification, and each
 * send runs host.run() afterwards. The launcher that host.preferHome prefers picks the mode. With
 * the container home, every notification is reposted tagged with its package name. With the
 * personal home, one summary is shown at id Integer.MAX_VALUE instead. The center keeps its
 * entries across mode changes and redraws them on the update_knox_ui broadcast or
 * SHOW_NOTIFICATION. Results are read from ShadowNotificationManager and from TYPE_PHONE views in
 * the shadow window manager.
 */
package com.sec.knox.containeragent.service.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.SpannedString;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.sec.knox.container.ContainerPolicy;
import com.sec.knox.containeragent.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Container apps' notifications through the notification center, as its callers start it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EnterpriseNotificationCenterTest {
    /**
     * Every action the center handles is this prefix followed by a name such as ACTION_NOTIFY.
     */
    private static final String CENTER = "com.sec.android.enterprisenotificationcenter.";
    /**
     * Container 1's apps appear under their package names prefixed with sec_container_1.
     */
    private static final String MAIL = "sec_container_1.com.example.mail";
    private static final String CHAT = "sec_container_1.com.example.chat";
    /**
     * Preferring this home puts the center in container mode, and PERSONAL_HOME puts it in
     * personal mode.
     */
    private static final String KNOX_HOME = "sec_container_1.com.sec.android.app.knoxlauncher";
    private static final String PERSONAL_HOME = "com.sec.android.app.launcher";

    private final Host host = new Host();
    private final ShadowNotificationManager nm = shadowOf(host.app.getSystemService(NotificationManager.class));

    /**
     * Installs a package whose label the summary shows. Passing a SpannedString checks that a
     * styled label still comes out as plain text such as Mail.
     */
    private void install(String pkg, CharSequence label) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        shadowOf(host.app.getPackageManager()).installPackage(pi);
    }

    /**
     * NotificationManager refuses notifications without a small icon, so every builder sets one.
     */
    private Notification.Builder note(String title) {
        return new Notification.Builder(host.app).setContentTitle(title)
                .setSmallIcon(android.R.drawable.star_on);
    }

    /** What a container app sends to the center. */
    private void send(String action, String pkg, String tag, int id, Notification n) {
        // The four extras are what the center builds its entry from; cancel calls pass a null
        // notification.
        host.app.startService(new Intent(CENTER + action).putExtra("packageName", pkg)
                .putExtra("tag", tag).putExtra("id", id).putExtra("notification", n));
        host.run();
    }

    private void notify(String pkg, String tag, int id, Notification n) {
        send("ACTION_NOTIFY", pkg, tag, id, n);
    }

    private void send(String action) {
        host.app.startService(new Intent(CENTER + action));
        host.run();
    }

    /** The app's own refresh of its notifications, which tells the center the mode. */
    private void updateKnoxUi() {
        host.app.sendBroadcast(new Intent("com.sec.knox.containeragent.update_knox_ui"));
        host.run();
    }

    /**
     * Lists tag and title of each active notification that has a tag, sorted so that tests can
     * compare fixed lists. Reposted notifications carry their package as tag, so the untagged
     * summary is left out.
     */
    private List<String> posted() {
        List<String> out = new ArrayList<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (sbn.getTag() != null) {
                out.add(sbn.getTag() + " " + sbn.getNotification().extras.getString(Notification.EXTRA_TITLE));
            }
        }
        out.sort(null);
        return out;
    }

    /**
     * Returns the first active notification tagged with that package, or null if there is none.
     */
    private Notification posted(String tag) {
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (tag.equals(sbn.getTag())) {
                return sbn.getNotification();
            }
        }
        return null;
    }

    /**
     * The summary is whatever is posted at id Integer.MAX_VALUE; null means no summary is showing.
     */
    private Notification summary() {
        return nm.getNotification(Integer.MAX_VALUE);
    }

    /**
     * toString flattens spanned text for comparison; the key must be present in the extras.
     */
    private static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    /**
     * Only views added to the window manager with type TYPE_PHONE count as overlays; all other
     * windows are ignored.
     */
    private List<View> overlays() {
        List<View> out = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(
                host.app.getSystemService(WindowManager.class))).getViews()) {
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_PHONE) {
                out.add(v);
            }
        }
        return out;
    }

    /**
     * Moves the main looper's clock forward and runs the delayed tasks that fall due, such as a
     * delayed overlay removal.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void notifyInContainerModeShowsItThroughTheProxyWithItsIntentsRerouted() {
        host.preferHome(KNOX_HOME);
        // The app's own content intent: an activity PendingIntent for MAIL, created with flags 0.
        PendingIntent open = PendingIntent.getActivity(host.app, 1, new Intent("open").setPackage(MAIL), 0);
        notify(MAIL, "t", 1, note("Hello").setAutoCancel(true).setContentIntent(open).build());

        // In container mode the notification is reposted tagged with its package, and no summary
        // exists.
        assertEquals(List.of(MAIL + " Hello"), posted());
        assertNull(summary());
        Notification n = posted(MAIL);
        // Both intents are replaced by service PendingIntents aimed at the agent's own package,
        // including the delete intent the app never set. Clicks and dismissals therefore come back
        // to the center.
        for (PendingIntent pi : new PendingIntent[] {n.contentIntent, n.deleteIntent}) {
            assertTrue(shadowOf(pi).isServiceIntent());
            assertEquals(host.app.getPackageName(), shadowOf(pi).getSavedIntent().getPackage());
        }
        assertEquals(CENTER + "ACTION_NOTIFICATION_CLICKED", shadowOf(n.contentIntent).getSavedIntent().getAction());
        assertEquals(CENTER + "ACTION_NOTIFICATION_DELETED", shadowOf(n.deleteIntent).getSavedIntent().getAction());
    }

    @Test
    public void samePackageTagAndIdReuseTheLocalId() {
        host.preferHome(KNOX_HOME);
        notify(MAIL, "t", 1, note("First").build());
        // The local id the agent chose for the triple (MAIL, t, 1); reposting the same triple must
        // reuse it.
        int id = nm.getActiveNotifications()[0].getId();
        notify(MAIL, "t", 1, note("Second").build());
        notify(MAIL, "u", 1, note("Other tag").build());
        notify(MAIL, null, 2, note("Other id").build());
        notify(CHAT, "t", 1, note("Other app").build());

        // A different tag, id or package each gives a new entry, so four remain and First has been
        // replaced.
        assertEquals(List.of(CHAT + " Other app", MAIL + " Other id", MAIL + " Other tag", MAIL + " Second"),
                posted());
        assertEquals("Second", nm.getNotification(MAIL, id).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void notifyInPersonalModeShowsTheSummaryWithTheNotificationsAlerts() {
        // In personal mode nothing is posted tagged; the summary takes the notification's alerts.
        host.preferHome(PERSONAL_HOME);
        install(MAIL, new SpannedString("Mail"));
        install("sec_container_1.com.android.providers.downloads", "Download Manager");
        Uri tone = Uri.parse("content://media/tone/3");
        Notification n = note("Hello").setSound(tone).setVibrate(new long[] {0, 100})
                .setLights(0xff00ff00, 300, 700).build();
        notify(MAIL, "t", 1, n);

        assertEquals(List.of(), posted());
        Notification s = summary();
        // One entry gives the singular title, and the big text starts with the app's label and a
        // newline.
        assertEquals("Container notification", text(s, Notification.EXTRA_TITLE));
        assertTrue(text(s, Notification.EXTRA_BIG_TEXT).startsWith("Mail\n"));
        assertEquals(tone, s.sound);
        assertEquals(100, s.vibrate[1]);
        assertEquals(0xff00ff00, s.ledARGB);
        assertEquals(300, s.ledOnMS);
        // Setting lights on the notification also sets FLAG_SHOW_LIGHTS on the summary.
        assertTrue((s.flags & Notification.FLAG_SHOW_LIGHTS) != 0);

        notify(MAIL, "t", 2, note("Again").build());
        notify("sec_container_1.com.android.providers.downloads", null, 1, note("Done").build());
        s = summary();
        // With three entries over two apps, the title counts all three and Mail is listed as
        // Mail(2). The download app's label, Download Manager, is listed as Download, and this
        // time the summary carries no sound.
        assertEquals("3 container notifications", text(s, Notification.EXTRA_TITLE));
        assertTrue(text(s, Notification.EXTRA_BIG_TEXT).contains("Mail(2)\n"));
        assertTrue(text(s, Notification.EXTRA_BIG_TEXT).contains("Download\n"));
        assertNull(s.sound);
    }

    @Test
    public void theSummaryNamesAtMostThreeApps() {
        host.preferHome(PERSONAL_HOME);
        String[] apps = {"Mail", "Chat", "Notes", "Maps"};
        for (String app : apps) {
            install("sec_container_1.com.example." + app, app);
            notify("sec_container_1.com.example." + app, null, 1, note(app).build());
        }

        Notification s = summary();
        // All four entries are counted in the title, but only three apps are named in the big
        // text, which ends with the tap_to_go_knox_home string.
        assertEquals("4 container notifications", text(s, Notification.EXTRA_TITLE));
        String big = text(s, Notification.EXTRA_BIG_TEXT);
        int named = 0;
        for (String app : apps) {
            named += big.contains(app + "\n") ? 1 : 0;
        }
        assertEquals(3, named);
        assertTrue(big.endsWith(host.app.getString(com.sec.knox.containeragent.R.string.tap_to_go_knox_home)));
    }

    @Test
    public void cancelRemovesOneOrAllOfAPackagesNotificationsOrRefreshesTheSummary() {
        host.preferHome(KNOX_HOME);
        install(CHAT, "Chat");
        notify(MAIL, "t", 1, note("One").build());
        notify(MAIL, "t", 2, note("Two").build());
        notify(MAIL, "t", 3, note("Three").build());
        notify(CHAT, "t", 1, note("Hi").build());

        // ACTION_CANCEL removes only the entry matching package, tag and id. ACTION_CANCEL_ALL
        // removes every entry of the package whatever its tag and id.
        send("ACTION_CANCEL", MAIL, "t", 2, null);
        assertEquals(List.of(CHAT + " Hi", MAIL + " One", MAIL + " Three"), posted());
        send("ACTION_CANCEL_ALL", MAIL, null, 0, null);
        assertEquals(List.of(CHAT + " Hi"), posted());

        // Chat's entry from container mode is still kept. After Four the summary therefore counts
        // two, and once Mail is cleared it names only Chat.
        host.preferHome(PERSONAL_HOME);
        notify(MAIL, "t", 4, note("Four").build());
        assertEquals("2 container notifications", text(summary(), Notification.EXTRA_TITLE));
        send("ACTION_CANCEL_ALL", MAIL, null, 0, null);
        assertEquals("Container notification", text(summary(), Notification.EXTRA_TITLE));
        assertTrue(text(summary(), Notification.EXTRA_BIG_TEXT).startsWith("Chat\n"));
    }

    @Test
    public void clickingOrDeletingFiresTheOriginalIntentAndDropsTheEntry() throws Exception {
        host.preferHome(KNOX_HOME);
        PendingIntent open = PendingIntent.getActivity(host.app, 1, new Intent("open").setPackage(MAIL), 0);
        PendingIntent gone = PendingIntent.getBroadcast(host.app, 2, new Intent("gone").setPackage(CHAT), 0);
        notify(MAIL, "t", 1, note("Hello").setAutoCancel(true).setContentIntent(open).build());
        notify(CHAT, "t", 1, note("Hi").setDeleteIntent(gone).build());

        // The click sends the center's service intent. The center then fires the app's own
        // activity intent, which is the first one in host.outside, and drops Mail's entry.
        posted(MAIL).contentIntent.send();
        host.run();
        assertEquals("open", host.outside.get(0).getAction());
        assertEquals(List.of(CHAT + " Hi"), posted());

        // Dismissing fires Chat's own broadcast, which becomes the latest one sent.
        posted(CHAT).deleteIntent.send();
        host.run();
        assertEquals("gone", shadowOf(host.app).getBroadcastIntents().get(
                shadowOf(host.app).getBroadcastIntents().size() - 1).getAction());

        // Both entries are gone, so personal mode has nothing to summarise.
        host.preferHome(PERSONAL_HOME);
        send("SHOW_NOTIFICATION");
        assertNull(summary());
    }

    @Test
    public void intoContainerModeRepostsEveryNotificationAndTheOverlayResetsTheLockTimer() {
        // The 10000 ms lock timeout that the overlay touch is later checked against.
        ContainerPolicy.get(1).maximumTimeToLock = 10000;
        host.container.setStatus(1, 91);
        host.preferHome(PERSONAL_HOME);
        notify(MAIL, "t", 1, note("One").build());
        notify(CHAT, "t", 1, note("Hi").build());
        // In personal mode nothing is posted tagged; the two entries wait in the center.
        assertEquals(List.of(), posted());

        host.preferHome(KNOX_HOME);
        // The broadcast makes the center pick up the mode change: it reposts every entry, drops
        // the summary and adds one overlay.
        updateKnoxUi();
        assertEquals(List.of(CHAT + " Hi", MAIL + " One"), posted());
        assertNull(summary());
        assertEquals(1, overlays().size());

        // The container service locks 10 s after the last user interaction: a touch on the
        // overlay moves that moment (the main looper's next timed task) on.
        idleFor(6);
        // The touch comes 6 s into the 10 s timeout. Afterwards the next timed main-looper task
        // lies at least 10 s past the touch, and the status is still 91.
        long touched = SystemClock.uptimeMillis();
        overlays().get(0).dispatchTouchEvent(
                MotionEvent.obtain(touched, touched, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        host.run();
        assertTrue(shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() >= touched + 10000);
        assertEquals(91, host.container.getStatus(1));
    }

    @Test
    public void intoPersonalModeShowsTheSummaryAndRemovesTheOverlayAndClearingEmptiesIt() {
        host.container.setStatus(1, 91);
        host.preferHome(KNOX_HOME);
        notify(MAIL, "t", 1, note("One").build());
        updateKnoxUi();
        assertEquals(1, overlays().size());

        // Switching to personal mode replaces the reposted entries with the summary. The overlay
        // goes only after a delay, which one second of idling covers.
        host.preferHome(PERSONAL_HOME);
        updateKnoxUi();
        assertEquals(List.of(), posted());
        assertEquals("Container notification", text(summary(), Notification.EXTRA_TITLE));
        idleFor(1);
        assertEquals(0, overlays().size());

        // When the summary is cancelled, SHOW_NOTIFICATION posts it again from the entries the
        // center kept.
        host.app.getSystemService(NotificationManager.class).cancel(Integer.MAX_VALUE);
        send("SHOW_NOTIFICATION");
        assertEquals("Container notification", text(summary(), Notification.EXTRA_TITLE));

        // With status 94 no summary is shown, neither on refresh nor on SHOW_NOTIFICATION.
        host.container.setStatus(1, 94);
        updateKnoxUi();
        assertNull(summary());
        send("SHOW_NOTIFICATION");
        assertNull(summary());
    }

    @Test
    public void theContainersAppStateMovesTheOverlayInPersonalModeAndItsDialogsCloseThePanels() throws Exception {
        host.preferHome(PERSONAL_HOME);
        send("SHOW_NOTIFICATION");
        // an app without the agent's permission moves nothing
        host.installApp("com.example.other", 10077);
        host.app.createPackageContext("com.example.other", 0)
                .sendBroadcast(new Intent("sec_container_1.com.sec.knox.containeragent.app_state.resumed"));
        host.run();
        assertEquals(0, overlays().size());
        // Through host.broadcast the center does react. In personal mode CLOSE_SYSTEM_DIALOGS
        // collapses nothing, resumed adds the overlay, and paused removes it after a delay.
        host.broadcast(new Intent("sec_container_1.android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        host.broadcast(new Intent("sec_container_1.com.sec.knox.containeragent.app_state.resumed"));
        assertEquals(1, overlays().size());
        host.broadcast(new Intent("sec_container_1.com.sec.knox.containeragent.app_state.paused"));
        idleFor(1);
        assertEquals(0, overlays().size());
        assertEquals(0, host.statusBar.collapses);

        host.preferHome(KNOX_HOME);
        // In container mode the same dialog broadcast collapses the status bar once, and resumed
        // adds no overlay.
        host.broadcast(new Intent("sec_container_1.android.intent.action.CLOSE_SYSTEM_DIALOGS"));
        assertEquals(1, host.statusBar.collapses);
        host.broadcast(new Intent("sec_container_1.com.sec.knox.containeragent.app_state.resumed"));
        assertEquals(0, overlays().size());
    }
}
