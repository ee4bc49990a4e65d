/*
 * Stand-in for the licence agent app (package com.samsung.klmsagent), which checks the container's
 * licence key with the licence server and answers each com.sec.knox.containeragent.klms.licensekey.check
 * with com.sec.knox.containeragent.klms.licensekey.status (extra "code"; 90 would be valid). There is
 * no licence server here: it always refuses, with a licence error (10..19), once the check has taken
 * its time (VALIDATION_MILLIS on the main looper).
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class LicenceAgent extends BroadcastReceiver {
    public static final String PACKAGE = "com.samsung.klmsagent";
    public static final String CHECK = "com.sec.knox.containeragent.klms.licensekey.check";
    public static final int REFUSED = 10;
    public static final long VALIDATION_MILLIS = 1000;

    @Override
    public void onReceive(final Context context, Intent intent) {
        final Intent status = new Intent("com.sec.knox.containeragent.klms.licensekey.status");
        status.putExtra("container_id", intent.getIntExtra("container_id", 1));
        status.putExtra("code", REFUSED);
        new Handler(Looper.getMainLooper()).postDelayed(() -> context.sendBroadcast(status),
                VALIDATION_MILLIS);
    }
}
