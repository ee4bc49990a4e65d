/*
 * Guards settings screens behind the container lock by calling
 * ContainerServiceAdapter.getStatus(1) on every resume. Depending on the returned code it opens a
 * password-verify, locked or password-change activity, dismisses the black cover dialog, or leaves
 * for the personal home. While the activity is resumed, a receiver re-runs the same check on each
 * container state broadcast. onPause covers the window with a full-screen black dialog before the
 * activity leaves the foreground. Cancelling any of the three launched activities ends in
 * onActivityResult, which also switches to the personal home and finishes.
 */
package com.sec.knox.containeragent.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.lock.password.ContainerLockedActivity;
import com.sec.knox.containeragent.lock.password.PasswordChangeActivity;
import com.sec.knox.containeragent.lock.password.PasswordVerifyActivity;
import com.sec.knox.containeragent.modechanger.ModeChanger;

public class SecuredActivity extends SettingsTitleWindow {
    private static final String TAG = SecuredActivity.class.getName();

    /**
     * Re-checks the lock status whenever the container state changes.
     */
    private BroadcastReceiver mSecuredActivityBroadcastReceiver;
    /**
     * Full-screen black dialog raised in onPause. It is created lazily, reused while non-null, and
     * dropped only by dismissLockerDialog or onDestroy.
     */
    private Dialog mFullScreenLockDialog = null;

    private void unregisterSecuredActivityBroadcastReceiver() {
        unregisterReceiver(mSecuredActivityBroadcastReceiver);
        // Nulled so the next onResume builds a fresh receiver instead of reusing this one.
        mSecuredActivityBroadcastReceiver = null;
    }

    private void registerSecuredActivityBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.enterprise.container_state_changed");

        mSecuredActivityBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                checkLockStatus();
            }
        };

        registerReceiver(mSecuredActivityBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        // The cover goes up before super.onPause, so content is hidden as the activity leaves the
        // foreground. It stays up after the next resume until checkLockStatus sees status 91 or
        // the activity is destroyed.
        showBlackScreen();
        super.onPause();
        unregisterSecuredActivityBroadcastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the check below, so a state change during or right after it still
        // triggers a re-check. The receiver is removed again in onPause, so broadcasts are handled
        // only while resumed.
        registerSecuredActivityBroadcastReceiver();
        checkLockStatus();
    }

    private void checkLockStatus() {
        // Codes 82 and 90 both lead to password verification. Any code not listed does nothing,
        // which leaves the black cover from onPause in place.
        switch (ContainerServiceAdapter.getInstance().getStatus(1)) {
            case 82:
                showLockerDialog();
                break;
            case -1:
            case 94:
                // -1 and 94 leave at once, without launching anything or waiting for a result.
                ModeChanger.changeToPersonalHome(this);
                this.finish();
                break;
            case 90:
                showLockerDialog();
                break;
            case 91:
                dismissLockerDialog();
                break;
            case 95:
                // This request code must stay among the three checked in onActivityResult, or
                // backing out of this screen would no longer lead to the personal home.
                ContainerLockedActivity.Builder b = new ContainerLockedActivity.Builder(this,
                        1092823);
                b.setBackWithCancelResult(true);
                b.launch();
                break;
            case 83:
                showChangePassword();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_CANCELED from one of the three lock screens started here ends the session.
        // Any other result lets the activity continue, and the onResume that follows checks the
        // status again.
        if (resultCode == Activity.RESULT_CANCELED) {
            if ((requestCode == 1092823)
                    || (requestCode == 1092824)
                    || (requestCode == 1092825)) {

                changeModeToPersonal();
            }
        }
    }

    private void showLockerDialog() {
        PasswordVerifyActivity.Builder b = new PasswordVerifyActivity.Builder(this,
                1092824);
        b.setBackWithCancelResult(true);
        b.launch();
    }

    private void showBlackScreen() {
        if (mFullScreenLockDialog == null) {
            mFullScreenLockDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        }
        mFullScreenLockDialog.setCancelable(false);
        mFullScreenLockDialog.show();
    }

    private void dismissLockerDialog() {
        // The null check makes repeated calls harmless, and dropping the reference makes the next
        // onPause build a new dialog.
        if (mFullScreenLockDialog != null) {
            mFullScreenLockDialog.cancel();
            mFullScreenLockDialog = null;
        }
    }

    @Override
    protected void onDestroy() {

        // Cancelled before super.onDestroy so the dialog is not left attached to a destroyed
        // activity.
        if (mFullScreenLockDialog != null) {
            mFullScreenLockDialog.cancel();
            mFullScreenLockDialog = null;
        }
        super.onDestroy();
    }

    private void showChangePassword() {
        PasswordChangeActivity.Builder b = new PasswordChangeActivity.Builder(this,
                1092825);
        b.setBackWithCancelResult(true);
        b.launch();
    }

    private void changeModeToPersonal() {
        ModeChanger.changeToPersonalHome(this);
        this.finish();
    }
}
