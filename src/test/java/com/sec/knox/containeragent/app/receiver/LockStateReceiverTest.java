/*
 * Sends lock-related broadcasts to a host built by PasswordScreensTest.phone(...) with a given
 * container status. It then checks the resulting status, toast, force-stopped package, top
 * activity or notification. Each test calls host.run() after the broadcast and before asserting.
 */
package com.sec.knox.containeragent.app.receiver;

import static com.sec.knox.containeragent.lock.password.PasswordScreensTest.phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.host.Host;
import com.sec.knox.containeragent.lock.password.ContainerLockedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LockStateReceiverTest {
    @Test
    public void lockImmediatelyLocksTheActiveContainer() {
        // At status 91, ACTION_LOCK_IMMEDIATELY moves container 1 to 82 and shows the
        // container_locked toast.
        Host host = phone(91);
        host.broadcast(new Intent("com.sec.knox.containeragent.lock.ACTION_LOCK_IMMEDIATELY"));
        host.run();
        assertEquals(82, host.container.getStatus(1));
        assertEquals(host.app.getString(R.string.container_locked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mountFailureStopsTheAppAndShowsTheLockScreenWhenLockedByTheAdmin() {
        Host host = phone(95);
        // The broadcast names the app with its sec_container_1 prefix and sets is_unmount; at
        // status 95 that package is force-stopped.
        host.broadcast(new Intent("sec_container_1.com.sec.knox.containeragent.show_mountfailure_popup")
                .putExtra("is_unmount", true).putExtra("package_name", "sec_container_1.com.example.mail"));
        host.run();
        ActivityManager am = (ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE);
        assertTrue(shadowOf(am).isPackageForceStopped("sec_container_1.com.example.mail"));
        // ContainerLockedActivity is checked only after a second host.run().
        host.run();
        assertEquals(ContainerLockedActivity.class, host.top().getClass());
    }

    @Test
    public void closeDialogUpdatesTheNotifications() {
        Host host = phone(91);
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelling every notification first means 2147483644 can only be present because
        // close_dialog posted it again.
        nm.cancelAll();
        host.broadcast(new Intent("com.samsung.redex.proxy.activity.close_dialog"));
        host.run();
        assertNotNull(shadowOf(nm).getNotification(2147483644));
    }
}
