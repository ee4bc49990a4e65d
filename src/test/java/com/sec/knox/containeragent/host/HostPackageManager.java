package com.sec.knox.containeragent.host;

import android.app.ApplicationPackageManager;
import android.content.pm.IPackageDeleteObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * Android's package manager ends a deletion by itself and tells the observer; Robolectric waits for
 * a test to call doPendingUninstallCallbacks.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected void deletePackage(String packageName, IPackageDeleteObserver observer, int flags) {
        // The pending callback runs at once, so the observer hears of the deletion before
        // deletePackage returns.
        super.deletePackage(packageName, observer, flags);
        doPendingUninstallCallbacks();
    }
}
