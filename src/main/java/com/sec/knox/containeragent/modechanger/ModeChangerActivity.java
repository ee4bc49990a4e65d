/*
 * Runs the password, lock and activation steps that must pass before the Knox home is entered, on
 * a secure waiting screen. launch reads the container status and then opens a password verify,
 * password change or lock screen through a builder with a request code, switches directly through
 * ModeChanger, or finishes. onActivityResult picks up from those codes, and a new intent reruns
 * launch. Two polls share mHandler: pendingLaunch every 100 ms while activation runs, and
 * DelayedModeChanger every 300 ms after a password check until the container settles; onDestroy
 * removes both.
 */
package com.sec.knox.containeragent.modechanger;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.klms.KLMSUtils;
import com.sec.knox.containeragent.lock.password.ContainerKLMSLockedActivity;
import com.sec.knox.containeragent.lock.password.ContainerLockedActivity;
import com.sec.knox.containeragent.lock.password.PasswordChangeActivity;
import com.sec.knox.containeragent.lock.password.PasswordVerifyActivity;
import com.sec.knox.containeragent.network.MessageDialogActivity;

public class ModeChangerActivity extends Activity {

    /**
     * One handler serves both polling loops, so the single removeCallbacksAndMessages(null) in
     * onDestroy stops them all.
     */
    Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mode_changer_waiting);
        // FLAG_SECURE keeps this window out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        launch();
        Log.w(getClass().getName(), "onCreate : " );

        // set logo icon of Actionbar
        getActionBar().setIcon(getResources().getDrawable(R.drawable.security_home_icon_security_1));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop the status checks still pending for this screen
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // refresh state.
        launch();
        Log.w(getClass().getName(), "new Intent" );
    }

    /**
     * Rechecks every 100 ms while activation is in progress, with no upper limit, then runs launch
     * once activation ends; onDestroy stops it.
     */
    private void pendingLaunch() {
        Log.w(getClass().getName(), "Pending launch by auto activation");
        if (ContainerUtils.getInstance().isActivationInProgress(this)) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    pendingLaunch();
                }
            }, 100);
        } else {
            launch();
        }
    }

    /**
     * Asks the keyguard to dismiss before routing and defers all routing while activation is in
     * progress. The request codes chosen here drive onActivityResult: 0 and 1 after verification
     * wait for the container to become active, 2 after a password change switches at once, and 3
     * after a lock screen just finishes.
     */
    private void launch() {
        int status = ContainerServiceAdapter.getInstance().getStatus(1);
        Log.w(getClass().getName(), "launch Activity : " + status);

        ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).requestDismissKeyguard(this, null);

        if (ContainerUtils.getInstance().isActivationInProgress(this)) {
            pendingLaunch();
        } else {
            // Statuses not listed, such as 93 or 92, leave the waiting screen open with no further
            // action.
            switch (status) {
            case 82: // PASSWORD_VERIFY
                verifyPassword(1);
                break;
            case 98: // PASSWORD_RESET_ADMIN
            case 83: // PASSWORD_RESET
                changePassword(2);
                break;
            case 95: // CONTAINER_LOCKED
                showLockscreen();
                break;
            case 90: // CONTAINER_INACTIVE
                verifyPassword(0);
                break;
            case 91: // CONTAINER_ACTIVE
                // changeToKnoxHome reads the status again, so an active container goes straight to
                // gotoKnoxHome.
                changeMode();
                finish();
                break;
            case 97: // CONTAINER_UPGRADE_IN_PROGRESS
                ModeChanger.startDownloadProgress(getApplicationContext());
                finish();
                break;
            case 96: // CONTAINER_CREATED_NOT_ACTIVATED
            case 94: // CONTAINER_REMOVE_IN_PROGRESS
            case -1: // CONTAINER_DOESNT_EXISTS
                finish();
                break;
            default:
                break;
            }
        }
    }

    private void changeMode() {

        ModeChanger.changeToKnoxHome(getApplicationContext());
    }

    private void showKLMSLockscreen() {
        // Opens the license lock screen with request code 3, then sends the license check intent
        // if the key is still invalid.
        ContainerKLMSLockedActivity.Builder b = new ContainerKLMSLockedActivity.Builder(this, 3);
        b.setCancelable(true);
        b.setBackWithCancelResult(true);
        b.launch();

        // check again for revalidation
        if (!KLMSUtils.getInstance().isLicenseKeyValid(getApplicationContext())) {
            KLMSUtils.getInstance().sendKLMSIntent(
                    getApplicationContext(),
                    1,
                    "com.sec.knox.containeragent.klms.licensekey.check");
        }
    }

    private void verifyPassword(int requestCode) {

        // An invalid license key replaces the password screen with the license lock screen.
        if (KLMSUtils.getInstance().isLicenseKeyValid(getApplicationContext())) {
            PasswordVerifyActivity.Builder b = new PasswordVerifyActivity.Builder(this, requestCode);
            b.setCancelable(true);
            b.setBackWithCancelResult(true);
            b.launch();
        } else {
            showKLMSLockscreen();
        }
    }

    private void changePassword(int requestCode) {
        PasswordChangeActivity.Builder b = new PasswordChangeActivity.Builder(this, requestCode);
        b.setCancelable(true);
        b.setBackWithCancelResult(true);
        b.launch();
    }

    private void showLockscreen() {
        ContainerLockedActivity.Builder b = new ContainerLockedActivity.Builder(this, 3);
        b.setCancelable(true);
        b.setBackWithCancelResult(true);
        b.launch();
    }

    private void waitUntilActive() {

        // The first check runs synchronously on the calling thread; only later checks are posted
        // to mHandler.
        DelayedModeChanger changer = new DelayedModeChanger();
        changer.run();
    }

    class DelayedModeChanger implements Runnable {

        @Override
        public void run() {
            // Each run reads a fresh status. Example: after a successful verify with status 90, it
            // reposts every 300 ms until the status becomes 91, then switches and finishes; 83 or
            // 98 open the password change screen and stop polling.
            int status = ContainerServiceAdapter.getInstance().getStatus(1);

            if (status == 91) {
                LOG.i("Container activation has been completed!!");
                changeMode();
                finish();

            } else if (status == 97) {
                LOG.e("ModeChangerActivity: now CONTAINER_UPGRADE_IN_PROGRESS state .. start downloadProgress");
                ModeChanger.startDownloadProgress(getApplicationContext());
                finish();

            } else if (status == 96) {
                LOG.e("ModeChangerActivity: now CONTAINER_CREATED_NOT_ACTIVATED state .. Do not start KNOX MODE");
                Context context = getApplicationContext();
                Intent dialogIntent = new Intent(context, MessageDialogActivity.class);
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.putExtra("TYPE", 3);
                context.startActivity(dialogIntent);
                finish();
            } else if (status == 83
                    || status == 98) {
                changePassword(2);
            } else {
                // poll again until the container reaches a final state or this screen is destroyed
                mHandler.postDelayed(new DelayedModeChanger(), 300);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.w(getClass().getName(), "onActivityResult : " + requestCode + "/" + resultCode);
        // A cancelled child screen closes this one without switching; result 9999 reruns launch so
        // routing follows the current status.
        if (resultCode == Activity.RESULT_CANCELED) {
            finish();
        } else if (resultCode == 9999) {
            launch();
        } else {

            // Request code 0 or 1 means a verification passed, but the container may not be active
            // yet, so it is polled.
            switch (requestCode) {
            case 0:
            case 1:
                waitUntilActive();
                break;
            case 2:
                changeMode();
                finish();
                break;
            case 3:
                finish();
                break;
            default:
                break;
            }
        }
    }
}
