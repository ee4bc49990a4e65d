/*
 * Tests the container's mode and status notifications by driving the app through Host broadcasts
 * and reading what Robolectric's notification manager holds. Each test first builds a phone whose
 * container was created with a password, then sends the app's own intents. It checks the
 * notifications posted under the four fixed ids, their titles, lock views and tap intents. It also
 * checks the mode that the app broadcasts and the pending intent each notification keeps.
 */
package com.sec.knox.containeragent.app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;

import com.sec.knox.container.EnterpriseContainerObjectParam;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContainerNotificationTest {
    static final int CREATE = 2147483642, TO_PERSONAL = 2147483643, TO_CONTAINER = 2147483644,
            REMOVING = 2147483645;
    static final String MODE = "com.sec.knox.containersettings.knox.mode";
    static final String ENTERPRISE_MODE_CHANGE = "com.sec.android.enterprisenotificationcenter.ENTERPRISE_MODE_CHANGE";

    private Host host;

    /**
     * A new Host resets the app's statics, so each call starts a fresh phone. run() lets the app
     * finish the work that creating container 1 starts.
     */
    private void phoneWithActiveContainer() {
        host = new Host();
        EnterpriseContainerObjectParam param = new EnterpriseContainerObjectParam();
        param.setPassword("abcd1234");
        host.container.createContainerInternal(param, null);
        host.run();
    }

    private void changeMode(boolean knox) {
        host.broadcast(new Intent("com.sec.knox.containersettings.changemode").putExtra(MODE, knox));
    }

    private Notification posted(int id) {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    /**
     * Only the four ids above are looked at, so the summary notification never counts. A TreeSet
     * lets tests compare without regard to order.
     */
    private TreeSet<Integer> shown() {
        TreeSet<Integer> ids = new TreeSet<>();
        for (int id : new int[] {CREATE, TO_PERSONAL, TO_CONTAINER, REMOVING}) {
            if (posted(id) != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * A later match overwrites an earlier one, so the newest broadcast with that action wins. The
     * result is null if the app sent none.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : shadowOf(host.app).getBroadcastIntents()) {
            found = action.equals(i.getAction()) ? i : found;
        }
        return found;
    }

    /**
     * The mode is read from the intent saved inside the pending intent, and it is false when the
     * extra is absent.
     */
    private boolean modeOf(PendingIntent tap) {
        return shadowOf(tap).getSavedIntent().getBooleanExtra(MODE, false);
    }

    @Test
    public void uiUpdatesShowTheModeNotificationAndReportTheMode() {
        phoneWithActiveContainer();
        // No mode change has been sent yet, so the container mode is off and the container-bound
        // notification is expected.
        host.broadcast(new Intent("com.sec.knox.containersettings.notification.standard"));
        assertEquals(host.app.getString(R.string.mode_normal),
                posted(TO_CONTAINER).extras.getString(Notification.EXTRA_TITLE));
        // A default of true makes the check fail if the extra is missing, rather than pass by
        // chance.
        assertFalse(lastBroadcast(ENTERPRISE_MODE_CHANGE).getBooleanExtra("enterprise_mode", true));

        changeMode(true);
        host.broadcast(new Intent("com.sec.knox.containeragent.update_knox_ui"));
        assertEquals(host.app.getString(R.string.mode_security),
                posted(TO_PERSONAL).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(lastBroadcast(ENTERPRISE_MODE_CHANGE).getBooleanExtra("enterprise_mode", false));
    }

    @Test
    public void eachStatusAndModeShowsItsNotifications() {
        // Example: status 94 with mode off should leave both CREATE and REMOVING, while status 91
        // with mode on leaves only TO_PERSONAL.
        Object[][] cases = {
                // status, container mode, notifications left (the create one posted first)
                {91, false, new Integer[] {TO_CONTAINER}},
                {91, true, new Integer[] {TO_PERSONAL}},
                {97, true, new Integer[] {TO_PERSONAL}},
                {97, false, new Integer[] {TO_CONTAINER}},
                {90, false, new Integer[] {TO_CONTAINER}},
                {93, false, new Integer[] {CREATE}},
                {94, false, new Integer[] {CREATE, REMOVING}},
                {92, false, new Integer[] {CREATE}},
                {-1, false, new Integer[] {CREATE}}};
        for (Object[] c : cases) {
            phoneWithActiveContainer();
            if ((Boolean) c[1]) {
                changeMode(true);
            }
            host.container.setStatus(1, (Integer) c[0]);
            host.run();
            // The create notification is posted before the UI update, so a case whose set lacks
            // CREATE proves that the update removed it.
            ContainerNotification.showCreateContainerNotification(host.app);
            host.broadcast(new Intent("com.sec.knox.containeragent.update_knox_ui"));
            assertEquals("status " + c[0], new TreeSet<>(Arrays.asList((Integer[]) c[2])), shown());
        }
    }

    @Test
    public void lockButtonOnlyAtActiveStatusLocksTheContainer() {
        phoneWithActiveContainer();
        host.broadcast(new Intent("com.sec.knox.containersettings.notification.standard"));
        // Applying the RemoteViews into a throwaway FrameLayout inflates real views, so the lock
        // image's visibility and click can be tested.
        View lock = posted(TO_CONTAINER).contentView.apply(host.app, new FrameLayout(host.app))
                .findViewById(R.id.noti_img_lockmode);
        assertEquals(View.VISIBLE, lock.getVisibility());
        lock.performClick();
        host.run();
        // The click reaches the container service only after run() has handled the work it
        // started.
        assertEquals(82, host.container.getStatus(1));

        // After the lock the status is 82, and a fresh notification is expected to hide the lock
        // image.
        host.broadcast(new Intent("com.sec.knox.containersettings.notification.standard"));
        assertEquals(View.GONE, posted(TO_CONTAINER).contentView.apply(host.app, new FrameLayout(host.app))
                .findViewById(R.id.noti_img_lockmode).getVisibility());
    }

    @Test
    public void nothingIsShownInSafeModeOrWithoutQuickModeChange() {
        phoneWithActiveContainer();
        // In safe mode even a mode change must post nothing.
        shadowOf(host.app.getPackageManager()).setSafeMode(true);
        changeMode(true);
        assertTrue(shown().isEmpty());

        shadowOf(host.app.getPackageManager()).setSafeMode(false);
        // With quick mode change off, a plain standard broadcast also posts nothing.
        ContainerUtils.getInstance().setQuickModeChange(host.app, false);
        host.broadcast(new Intent("com.sec.knox.containersettings.notification.standard"));
        assertTrue(shown().isEmpty());
    }

    @Test
    public void eachModeNotificationKeepsItsOwnTarget() {
        phoneWithActiveContainer();
        host.broadcast(new Intent("com.sec.knox.containersettings.notification.standard"));
        // This is kept from before the switch, to show that a later post does not change its saved
        // intent.
        PendingIntent toContainer = posted(TO_CONTAINER).contentIntent;

        changeMode(true);
        ContainerNotification.showSummaryNotification(host.app, "Mail", "1 new", null, null, -1, -1, -1, -1, -1, -1);

        // After the switch to container mode, the TO_PERSONAL tap carries false and the older
        // TO_CONTAINER tap still carries true.
        assertFalse(modeOf(posted(TO_PERSONAL).contentIntent));
        assertTrue(modeOf(toContainer));
        assertTrue(modeOf(posted(Integer.MAX_VALUE).contentIntent));
    }
}
