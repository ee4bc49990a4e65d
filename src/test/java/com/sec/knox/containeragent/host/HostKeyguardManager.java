package com.sec.knox.containeragent.host;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardDismissCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/**
 * Android dismisses an insecure keyguard at once, leaves a secure one to the user's unlock, and
 * accepts a null callback; Robolectric waits for the test in both cases and throws without one.
 */
@Implements(KeyguardManager.class)
public class HostKeyguardManager extends ShadowKeyguardManager {
    @Override
    @Implementation
    protected void requestDismissKeyguard(Activity activity, KeyguardDismissCallback callback) {
        // An unlocked keyguard has nothing to dismiss, which the callback hears as an error.
        if (!isKeyguardLocked()) {
            if (callback != null) {
                callback.onDismissError();
            }
        } else if (!isKeyguardSecure()) {
            setKeyguardLocked(false);
            if (callback != null) {
                callback.onDismissSucceeded();
            }
        } else if (callback != null) {
            super.requestDismissKeyguard(activity, callback);
        }
    }
}
