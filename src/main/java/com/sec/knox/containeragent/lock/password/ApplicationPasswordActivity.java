/*
 * Gates a calling app behind the container's password state. launch records the caller in a static
 * map keyed by the "package_name" extra and reads the status from ContainerServiceAdapter. It then
 * either finishes at once or starts a verify, change or locked screen for result. onActivityResult
 * handles the outcome: OK may restart the caller's process and then polls until status 91; cancel
 * returns to personal mode or home; result 9999 runs launch again. If a child screen is still open
 * when a new request arrives, launch closes it first, and the relaunch runs in onResume once that
 * closing result comes back.
 */
package com.sec.knox.containeragent.lock.password;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.SettingsUtils;
import com.sec.knox.containeragent.app.receiver.SettingsContainerSetupReceiver;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.klms.KLMSUtils;
import com.sec.knox.containeragent.modechanger.ModeChanger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Activity launched on behalf of a calling application. Depending on the container status it
 * verifies the container password, asks for a password change, or shows the container lock screen.
 * Only one instance is kept per calling package.
 */
public class ApplicationPasswordActivity extends Activity {
    private final String TAG = "ApplicationPasswordActivity";

    private Handler mHandler = new Handler();
    /**
     * Shared by every instance in the process. The key comes from the "package_name" extra and the
     * value from the calling activity's package, which may be null. A key that is present makes a
     * new request for that package do nothing. Entries are removed in onDestroy, on a cancelled
     * result, or when an instance switches to another key.
     */
    private static HashMap<String, String> activePackageMap = null;
    private String mCallingPackageKey = null;
    private String mCallingPackageValue = null;
    /**
     * Only checked for null: a relaunch with no earlier intent goes home and finishes instead.
     */
    private Intent mLastIntent = null;
    /**
     * Request code of the child screen that is currently open, or -1 when none is open. onResume
     * finishes this activity while it is -1.
     */
    private int mLastRequestCode = -1;
    /**
     * Set when launch closes its own child screen. The result that comes back from that close is
     * then not acted on but turned into a relaunch in onResume.
     */
    private boolean bWaitResult = false;
    private boolean bRelaunchOnResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps this window out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        Log.d(TAG, "onCreate");

        launch(getIntent(), false);
    }

    private void launch(Intent intent, boolean onResume) {
        
        // Rejects a launch made less than 500 ms after the last lock time; isLauncherValid has
        // already sent the user home in that case.
        if( isLauncherValid(this) == false) {
            finish();
            return;
        }
        
        if (!onResume) {
            // Kept so the previous key can be restored when this request is a duplicate, or
            // removed when it is replaced. If the extras exist but lack "package_name", the key
            // becomes null, and HashMap accepts null as a key.
            String oldKey = mCallingPackageKey;
            // make unique key per calling package
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    mCallingPackageKey = extras.getString("package_name");
                    Log.d(TAG, "launch : callerKey=" + mCallingPackageKey);
                }
            }

            // make unique value per caller through getCallingActivity() of this task
            ComponentName comp = getCallingActivity();
            if (comp != null) {
                mCallingPackageValue = comp.getPackageName();
                if (mCallingPackageValue != null) {
                    Log.d(TAG, "launch : callerValue=" + mCallingPackageValue);
                }
            }

            // do nothing when already launched (only in case of new start not relaunch)
            if (activePackageMap != null && activePackageMap.containsKey(mCallingPackageKey)) {
                Log.w(TAG, "launch: already launched, do nothing");
                // this instance keeps only the entry it put itself
                mCallingPackageKey = oldKey;
                return;
            }
            // a request for another package replaces this instance's earlier one
            if (activePackageMap != null && oldKey != null) {
                activePackageMap.remove(oldKey);
            }
        } else {
            if (mLastIntent == null) {
                Log.w(TAG, "launch: re-launch not possible since no last intent");
                launchHome();
                finish();
                return;
            }
        }

        if (intent != null) {
            mLastIntent = intent;
        }

        if (activePackageMap == null) {
            activePackageMap = new HashMap<String, String>();
        }
        // Runs on relaunch too, putting back the current key and value.
        activePackageMap.put(mCallingPackageKey, mCallingPackageValue);

        // finish self when already all set, and give user completion result
        // directly.
        int passwordStatus = ContainerServiceAdapter.getInstance().getStatus(1);
        Log.d(TAG, "launch : status=" + passwordStatus + ", lastrequestcode=" + mLastRequestCode);

        // when change password or password verify is needed, and current mode
        // is knox mode, change mode to personal mode
        if (passwordStatus != 91) {
            if (SettingsUtils.LoadCurrentMode(this) != 0) {
                ModeChanger.gotoPersonalHomeWithoutLaunch(this);
            }
        }

        // A child screen is still open. It is closed and the method returns. Trace: the verify
        // screen is open with code 0 and a new intent arrives, so finishActivity(0) runs, then
        // onActivityResult sees bWaitResult, then onResume calls launch(null, true), which reaches
        // the switch below.
        if (mLastRequestCode >= 0) {
            Log.d(TAG, "launch : closing previous launched activity from ApplicationPasswordActivity");
            bWaitResult = true;
            finishActivity(mLastRequestCode);
            mLastRequestCode = -1;
            return;
        }

        // An unlisted status opens no child, so mLastRequestCode stays -1 and onResume finishes
        // the activity.
        switch (passwordStatus) {
            case -1:
            case 94:
                changeModeToPersonal();
                Log.w(TAG, "launch: CONTAINER_REMOVE_IN_PROGRESS : finish");
                finish();
                break;
            case 91:
                // The container is already active, so the caller gets RESULT_OK without any screen
                // being shown.
                setResult(RESULT_OK);
                Log.w(TAG, "launch: CONTAINER_ACTIVE : finish");
                finish();
                break;
            case 95:
                showLockscreen();
                break;
            case 90:
                verifyPassword(PASSWORD_FOR_SETUP);
                break;
            case 82:
                verifyPassword(PASSWORD_FOR_INACTIVE);
                break;
            case 83:
            case 98:
                changePassword(PASSWORD_FOR_EXPIRE);
                break;
            default:
                break;
        }
    }

    private void changeModeToPersonal() {
        ModeChanger.changeToPersonalHome(this);
    }

    /**
     * These request codes also tell the child screen what the password is for; the locked screens
     * use code 3 instead.
     */
    private static final int PASSWORD_FOR_SETUP = 0;
    private static final int PASSWORD_FOR_INACTIVE = 1;
    private static final int PASSWORD_FOR_EXPIRE = 2;

    private void verifyPassword(int requestCode) {

        // An invalid license key shows the KLMS lock screen in place of password verification.
        if (KLMSUtils.getInstance().isLicenseKeyValid(getApplicationContext())) {
            PasswordVerifyActivity.Builder b = new PasswordVerifyActivity.Builder(this, requestCode);
            b.setCancelable(true);
            b.setBackWithCancelResult(true);
            // The builder returns its request code, which is stored so later results and closes
            // can match it.
            mLastRequestCode = b.launch();
        } else {
            showKLMSLockscreen();
        }
    }

    private void changePassword(int requestCode) {
        PasswordChangeActivity.Builder b = new PasswordChangeActivity.Builder(this, requestCode);
        b.setCancelable(true);
        b.setBackWithCancelResult(true);
        mLastRequestCode = b.launch();
    }

    private void showLockscreen() {
        ContainerLockedActivity.Builder b = new ContainerLockedActivity.Builder(this, 3);
        b.setCancelable(true);
        b.setBackWithCancelResult(true);
        mLastRequestCode = b.launch();
    }

    private void showKLMSLockscreen() {
        
        // Request code 3 is the same one the container lock screen uses, so onActivityResult
        // handles both alike. The builder returns nothing, so the code is recorded here.
        ContainerKLMSLockedActivity.Builder b = new ContainerKLMSLockedActivity.Builder(this, 3);
        b.setCancelable(true);
        b.setBackWithCancelResult(true);
        b.launch();
        mLastRequestCode = 3;
    }

    private int getCurrentMode() {
        return SettingsUtils.LoadCurrentMode(this);
    }

    /**
     * Starts the home screen in a new task.
     */
    private void launchHome() {
        Intent in = new Intent();
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        in.setAction("android.intent.action.MAIN");
        in.addCategory("android.intent.category.HOME");
        startActivity(in);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Drops any pending DelayedModeChanger poll, so no poll runs after destroy.
        mHandler.removeCallbacksAndMessages(null);

        // Closes any open child screen so it does not outlive this activity.
        if (mLastRequestCode >= 0) {
            finishActivity(mLastRequestCode);
            mLastRequestCode = -1;
        }

        Log.d(TAG, "onDestroy key=" + mCallingPackageKey);

        // clean up unique key (ie. calling package)
        if (activePackageMap != null && mCallingPackageKey != null) {
            activePackageMap.remove(mCallingPackageKey);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.d(TAG, "onNewIntent");

        // A new intent is handled as a fresh request, so the duplicate-key check applies to it.
        launch(intent, false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // A mismatch is only logged; the result is still processed below.
        if (mLastRequestCode != requestCode) {
            Log.w(TAG, "onActivityResult: requestCode does not match, do nothing");
        }

        // From here on no child screen counts as open.
        mLastRequestCode = -1;

        if (bWaitResult) {
            Log.w(TAG, "onActivityResult: expected finish caled, re-launch new launch");
            bWaitResult = false;
            bRelaunchOnResume = true;
            return;
        }

        // Success: after the optional switch to knox home, the caller's process may be restarted
        // and the wait screen polls for status 91.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);

            if (getIntent().getAction().equals("com.sec.knox.containeragent.show_security_popup")) {
                // go to knox home before container service is active
                ModeChanger.gotoKnoxHomeWithoutLaunch(this);
            }
            restartForKill(this);
            waitUntilActive();
            return;
        }

        // A cancel removes this instance's key and then falls through to the mode handling below.
        // Any other result code, except 9999, also reaches that switch.
        if (resultCode == Activity.RESULT_CANCELED) {
            Log.d(TAG, "onActivityResult: RESULT_CANCELED");
            // clean up map, since user has canceled
            if (mCallingPackageKey != null && activePackageMap != null) {
                activePackageMap.remove(mCallingPackageKey);
            }
        } else if (resultCode == 9999) {
            // container status changed while the launched screen was shown
            launch(null, true);
            return;
        }

        // This does not call finish itself. With mLastRequestCode now -1, the onResume that
        // follows finishes the activity.
        switch (requestCode) {
            case PASSWORD_FOR_SETUP:
            case PASSWORD_FOR_INACTIVE:
            case PASSWORD_FOR_EXPIRE:
            case 3:
                if (getCurrentMode() != 0) {
                    changeModeToPersonal();
                } else {
                    Log.d(TAG, "Already personal mode! just launch home.");
                    launchHome();
                }

                Log.w(TAG, "onActivityResult: finish");
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A relaunch may open a new child and set mLastRequestCode, so the check below then keeps
        // the activity alive.
        if (bRelaunchOnResume) {
            Log.d(TAG, "onResume : relaunching on resume");
            bRelaunchOnResume = false;
            launch(null, true);
        }

        if (mLastRequestCode < 0) {
            Log.w(TAG, "onResume : on session to resume, finish");
            finish();
        }
    }

    /**
     * The first check runs right away on the main thread, and later checks follow every 100 ms
     * until status 91 or until this activity is destroyed.
     */
    private void waitUntilActive() {
        setContentView(R.layout.mode_changer_waiting);

        Runnable run = new DelayedModeChanger();
        run.run();
    }

    /**
     * Each poll posts a fresh instance to mHandler. onDestroy clears the queue, so polling stops
     * there if status 91 was never seen.
     */
    class DelayedModeChanger implements Runnable {
        public void run() {
            int status = ContainerServiceAdapter.getInstance().getStatus(1);
            if (status == 91) {
                Log.d(TAG, "ACTIVE STATE!");
                Log.w(TAG, "DelayedModeChanger: finish");
                finish();
            } else { // check again later
                Log.d(TAG, "NOT ACTIVE STATE!");
                mHandler.postDelayed(new DelayedModeChanger(), 100);
            }
        }
    }

    /**
     * Example: with a lock at elapsed time 10000, a launch at 10300 (diff 300) is rejected and one
     * at 10600 is accepted. A zero or negative difference, or no recorded lock time, is also
     * accepted.
     */
    private boolean isLauncherValid(Context context) {
        if (SettingsContainerSetupReceiver.getLastLockTime() > 0) {
            
            long difftime = SystemClock.elapsedRealtime() - SettingsContainerSetupReceiver.getLastLockTime();
            Log.w(TAG, "isLauncherValid : SetupReceiver diff=" + difftime );
            if( difftime > 0 && difftime < 500) {
                Log.w(TAG, "isLauncherValid : false (too quick after lock : 1)");
                launchHome();
                return false;
            }
        }
        Log.w(TAG, "isLauncherValid : true");
        return true;
    }

    /**
     * Restart the calling target's process when it does not exist.
     */
    private static final String PKG_EMAIL = "sec_container_1.com.android.email";
    private static final String PKG_OFFICE = "sec_container_1.com.infraware.polarisoffice5";

    /**
     * Only two callers are handled. For the email package, a restart happens only when no account
     * type starts with "sec_container". For the office package, a restart happens whenever its
     * process is absent. Any other caller is left alone.
     */
    private void restartForKill(Context context) {

        if (context == null) {
            return;
        }

        if (mCallingPackageValue != null) {
            Log.w(TAG, "restartForKill : started target=" + mCallingPackageValue);
        }
        if (mCallingPackageValue != null && mCallingPackageValue.equals(PKG_EMAIL) == true) {

            AccountManager acm = AccountManager.get(context);
            Account[] accounts = acm.getAccounts();
            boolean bEmpty = true;
            for (int i = 0; i < accounts.length; i++) {
                Account account = accounts[i];
                if (account.type.startsWith("sec_container")) {
                    bEmpty = false;
                    break;
                }
            }

            if (bEmpty) {
                restartIfNotExist(context, PKG_EMAIL);
            }
            
            Log.w(TAG, "restartForKill : ended");
            return;
        }

        if (mCallingPackageValue != null && mCallingPackageValue.equals(PKG_OFFICE)) {
            restartIfNotExist(context, PKG_OFFICE);
        }
    }

    private void restartIfNotExist(Context context, String pkgName) {
        
        if (context == null || pkgName == null) {
            return;
        }
        
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            // Each running process's package list is checked for pkgName. If none has it, a launch
            // intent from ContainerServiceAdapter is started in a new task; a null intent starts
            // nothing.
            List<RunningAppProcessInfo> rapiList = am.getRunningAppProcesses();

            Iterator<RunningAppProcessInfo> rapiIter = rapiList.iterator();
            boolean isExist = false;
            while (rapiIter.hasNext()) {
                RunningAppProcessInfo info = rapiIter.next();
                for (String packageName : info.pkgList) {
                    if (packageName != null && packageName.equals(pkgName)) {
                        Log.w(TAG, "restartForKill : target package exists");
                        isExist = true;
                        break;
                    }
                }
                if (isExist) {
                    break;
                }
            }

            if (!isExist) {
                Log.w(TAG, "restartForKill : target package not exists, launching new one");

                Intent intent = ContainerServiceAdapter.getInstance().getLaunchIntentForPackage(1, pkgName);
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }
}
