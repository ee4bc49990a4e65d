/*
 * Reacts to boot, container state change and activation-complete broadcasts. On boot with the
 * "isAutoMount" preference true, it starts ContainerAutoActivator from a background thread when
 * container 1 reports status 90; with it false, it retries a notification refresh on a handler up
 * to four times, five seconds apart, stopping at the first success. ACTION_COMPLETE clears the
 * activation-in-progress setting that activateContainer sets.
 */
package com.sec.knox.containeragent.autoactivator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.app.util.ContainerNotification;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

public class ContainerAutoActivatorReceiver extends BroadcastReceiver {

    /**
     * The null check on mHandler keeps a second boot broadcast on this instance from starting
     * another retry chain; the handler clears both fields itself when it stops.
     */
    private Handler mHandler = null;
    private Context mContext = null;

    @Override
    public void onReceive(final Context context, Intent intent) {
        LOG.i("ContainerAutoActivatorReceive broadcast: " + intent.getAction());
        String action = intent.getAction();

        if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)
                || intent.getAction().equalsIgnoreCase("com.samsung.enterprise.container_state_changed")) {
            // A container state change broadcast passes the outer test, but nothing below handles
            // it, so it has no effect here.
            if (action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                SharedPreferences settingsPreferences = context
                        .getSharedPreferences("ContainerActivator", Context.MODE_PRIVATE);
                // Defaults to false when the preference was never written, so auto-activation
                // happens only when it is set.
                Boolean isAutoActivate = settingsPreferences.getBoolean("isAutoMount", false);
                if (isAutoActivate) {
                    LOG.i("ContainerAutoActivator activating container");
                    this.activateContainer(context);
                } else {
                    LOG.i("ContainerAutoActivator skipping container");

                    if (mHandler == null) {
                        mContext = context;

                        mHandler = new Handler() {
                            // Counts failed refreshes: attempts run at about 5, 10, 15 and 20
                            // seconds, and after the fourth failure (mCounter 3) the chain stops.
                            int mCounter = 0;

                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                switch (msg.what) {
                                case 100:
                                    if (mContext != null) {
                                        LOG.i("ContainerAutoActivator updateNotfication");
                                        // A true return ends the chain and drops the stored
                                        // context and handler.
                                        if (ContainerNotification.updateNotfication(mContext)) {
                                            LOG.i("ContainerAutoActivator updateNotfication: Knox notification updated");
                                            mContext = null;
                                            mHandler = null;
                                        } else {
                                            LOG.i("ContainerAutoActivator updateNotfication: no Knox, wait counter="
                                                    + mCounter);
                                            if (mCounter < 3 && mHandler != null) {
                                                mHandler.sendEmptyMessageDelayed(100, 5000);
                                            } else {
                                                mContext = null;
                                                mHandler = null;
                                            }
                                            mCounter++;
                                        }
                                    }
                                    break;

                                default:
                                    break;
                                }
                            }
                        };

                        mHandler.sendEmptyMessageDelayed(100, 5000); // wait 5sec
                    }
                }
            }
        } else if (action.equalsIgnoreCase("com.sec.knox.containeragent.autoactivator.ACTION_COMPLETE")) {
            ContainerUtils utils = ContainerUtils.getInstance();
            utils.setActivationInProgress(context, false);
        }
    }

    /**
     * Reads the status off the main thread. Only status 90 starts activation, after marking it in
     * progress and clearing notifications; any other status just refreshes the notification. The
     * application context is captured because the Runnable outlives onReceive.
     */
    private void activateContainer(final Context context) {
        final Context appContext = context.getApplicationContext();
        AsyncTask.execute(new Runnable() {
            public void run() {
                if (ContainerServiceAdapter.getInstance()
                        .getStatus(1) == 90) {
                    LOG.i("ContainerAutoActivatorstart binding");
                    ContainerUtils.getInstance().setActivationInProgress(appContext, true);
                    ContainerNotification.clearNotifications(appContext);
                    ContainerAutoActivator.startService(appContext,
                            "com.sec.knox.containeragent.autoactivator.ACTION_AUTO_ACTIVATE", null);
                } else {
                    ContainerNotification.updateNotfication(appContext);
                }
            }
        });
    }
}
