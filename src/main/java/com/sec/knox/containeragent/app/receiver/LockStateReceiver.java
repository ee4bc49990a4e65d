/*
 * Dispatches lock-related broadcasts by action. close_dialog refreshes the container notification.
 * ACTION_LOCK_IMMEDIATELY collapses the status bar, shows a toast and sets an immediate password
 * timeout. Either mount-failure action, when "is_unmount" is true, force-stops the named package
 * and, if getStatus(1) returns 95, opens the security popup for it. show_dialog and unknown
 * actions do nothing.
 */
package com.sec.knox.containeragent.app.receiver;

import android.app.ActivityManager;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.util.ContainerNotification;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

/*
 * Broadcast Receiver for Container Lock/Unlock.
 */
public class LockStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // is_unmount stays false unless the mount-failure branch reads it from the intent.
        boolean is_unmount = false;
        LOG.i(getClass().getName(), "ACTION : " + action);

        if (action.equals("com.samsung.redex.proxy.activity.show_dialog")) {
            // Do Nothing...
        } else if (action.equals("com.samsung.redex.proxy.activity.close_dialog")) {
            handleLockActive(context);
        } else if (action
                .equals("com.sec.knox.containeragent.lock.ACTION_LOCK_IMMEDIATELY")) {
            handleLockImmediately(context);
        } else if (action
                .equals("com.sec.knox.containeragent.show_mountfailure_popup")
                || action
                        .equals("sec_container_1.com.sec.knox.containeragent.show_mountfailure_popup")) {
            // The plain and the "sec_container_1."-prefixed mount-failure actions are handled
            // identically.
            String packageName;
            ActivityManager am = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);

            // A missing extra reads as false, which skips the kill and the popup.
            is_unmount = intent.getBooleanExtra("is_unmount", false);
            if (is_unmount) {
                // Any exception from killing, stopping or starting the popup is caught and only
                // logged, so the receiver does not crash on it.
                try {
                    LOG.i("LockStateReceiver(SEC_)LOCK_MOUNT_FAILURE is_unmount="
                            + is_unmount);
                    packageName = intent.getStringExtra("package_name");
                    am.killBackgroundProcesses(packageName);
                    am.forceStopPackage(packageName);

                    if (ContainerServiceAdapter.getInstance()
                            .getStatus(1) == 95) {
                        Intent secpopup = new Intent(
                                "sec_container_1.com.sec.knox.containeragent.show_security_popup");
                        secpopup.putExtra("package_name", packageName);
                        // FLAG_ACTIVITY_NEW_TASK is required because a receiver context has no
                        // activity task to start the popup in.
                        secpopup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(secpopup);
                    }
                } catch (Exception e) {
                    LOG.i("LockStateReceiverLOCK_MOUNT_FAILURE "
                            + Log.getStackTraceString(e));
                }
            }
        }
    }

    private void handleLockImmediately(Context context) {
        StatusBarManager sm = (StatusBarManager) context
                .getSystemService(Context.STATUS_BAR_SERVICE);
        // Open status bar panels are closed before the toast and the timeout change.
        sm.collapsePanels();

        Toast.makeText(context,
                context.getResources().getString(R.string.container_locked),
                Toast.LENGTH_SHORT).show();
        ContainerServiceAdapter.getInstance().setPasswordTimeoutImmediately(
                1);
    }

    /**
     * Only refreshes the notification through ContainerNotification; no lock state is changed
     * here.
     */
    private void handleLockActive(Context context) {
        LOG.i("LockStateReceiverhandleLockActive()");
        ContainerNotification.updateNotfication(context);
    }
}
