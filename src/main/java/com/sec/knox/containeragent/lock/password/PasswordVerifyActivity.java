/*
 * Asks the user for the container password and checks it through the shared service instance, then
 * reports the outcome to the starting activity as a result code. The text watcher enables Done
 * only while the field holds text. onDone then shows a wait dialog, disables Done and passes the
 * text to verifyPassword along with a VerifyCallback. That callback's updateStatus sends
 * broadcasts, routes to onVerifySuccess or onVerifyFailed, and always closes the dialog. onResume
 * shows or hides the show-password box by policy, keeps requesting the keyboard, and finishes at
 * once when the container is already active. Builder starts the activity for a result with two
 * boolean extras.
 */
package com.sec.knox.containeragent.lock.password;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.autoactivator.ContainerAutoActivator;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

import java.util.List;

/**
 * PasswordVerifyActivity is general Activity that asks password to user and verify. 
 * When initialize this class, use Builder
 */
public class PasswordVerifyActivity extends PasswordActivity {

    final private String TAG = "PasswordVerifyActivity";

    /**
     * This handler posts the keyboard retry task and is also handed to the label. onDestroy clears
     * its queue and nulls it, and the retry stops reposting once the field is null.
     */
    private Handler mIMEHandler = null;
    private InputMethodManager mIMM = null;

    private EditText mTextFieldVerify;
    private CurrentPasswordTextView mCurrentPasswordTextView;
    private CheckBox mCheckBoxShowPassword;

    // Shown while waiting for the container to activate
    private ProgressDialog waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window content, including a password shown in plain text, out of
        // screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // Disable done button because editfield may be empty
        mDoneEnabled = false;
        // When this activity is itself the base of the top task, it closes before any view is set
        // up. Finishing inside onCreate makes Android skip onStart and onResume and go to
        // onDestroy, whose null checks cover the unset fields.
        if (!isLauncherValid(this)) {
            finish();
        } else {
            mIMEHandler = new Handler();
            setContentView(R.layout.password_template_verify);
            mTextFieldVerify = (EditText) findViewById(R.id.textFieldVerify);
            mCurrentPasswordTextView = (CurrentPasswordTextView) findViewById(R.id.textViewConfirmPassword);
            mCheckBoxShowPassword = (CheckBox) findViewById(R.id.checkboxShowPassword);
            mCurrentPasswordTextView.setHandler(mIMEHandler);

            mTextFieldVerify.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                    // Both the IME Done action and a hardware Enter key submit. Returning false
                    // leaves the event unconsumed.
                    if (actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                        onDone();
                    }
                    return false;
                }
            });

            mCheckBoxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    showPassword(isChecked);
                }
            });

            mTextFieldVerify.addTextChangedListener(new CurrentPasswordTextWatcher());

            if (mCheckBoxShowPassword != null) {
                mCheckBoxShowPassword.setText(R.string.show_password);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (mIMM != null) {
            mIMM = null;
        }

        if (mCurrentPasswordTextView != null) {
            mCurrentPasswordTextView.setHandler(null);
            mCurrentPasswordTextView = null;
        }

        if (mIMEHandler != null) {
            // Passing null removes every pending runnable, including a rescheduled ShowIMEEnforce,
            // so no retry touches the field after destruction.
            mIMEHandler.removeCallbacksAndMessages(null);
            mIMEHandler = null;
        }

        if (waitingDialog != null) {
            waitingDialog.cancel();
            waitingDialog = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContainerServiceAdapter service = ContainerServiceAdapter.getInstance();
        // The policy decides whether the checkbox is offered at all. When it is not, the field is
        // forced back to masked even if the box was left checked earlier.
        if (service.isShowPassword(1)) {
            mCheckBoxShowPassword.setVisibility(View.VISIBLE);
            showPassword(mCheckBoxShowPassword.isChecked());
        } else {
            mCheckBoxShowPassword.setVisibility(View.GONE);
            showPassword(false);
        }

        // Keep requesting the soft keyboard until it is shown
        mIMM = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // A new task is posted on each resume, and it keeps rescheduling itself only while the
        // activity stays resumed.
        mIMEHandler.post(new ShowIMEEnforce(mIMM));

        // Refresh the done button state
        invalidateOptionsMenu();

        if (mCheckBoxShowPassword != null) {
            mCheckBoxShowPassword.setText(R.string.show_password);
        }

        // 91: container is already active
        if (ContainerServiceAdapter.getInstance().getStatus(1) == 91) {
            Log.w("VERI", "Already ACTIVE");
            // Nothing needs to be entered here, so the caller gets RESULT_OK just as after a
            // successful check.
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * The dialog is created once and then reused. If it exists but is hidden, it is shown again
     * rather than a second one being stacked.
     */
    private void showWaitDialog() {
        Log.d("VERI", "waiting..");
        if (waitingDialog == null) {
            waitingDialog = ProgressDialog.show(this, null, getString(R.string.container_is_activating));
        } else {
            if (!waitingDialog.isShowing()) {
                waitingDialog.show();
            }
        }
    }

    /**
     * This runs from the callback and from onPause. Both it and onDone, the only caller of
     * showWaitDialog, lock the activity, so a dismissal and a new show cannot interleave. The
     * field is nulled so the next showWaitDialog builds a fresh dialog.
     */
    private synchronized void cancelWaitDialog() {
        Log.d("VERI", "cancling waiting");
        if (waitingDialog != null) {
            if (waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            } else {
                waitingDialog.cancel();
            }
            waitingDialog = null;
        }
    }

    @Override
    protected void onPause() {
        // Leaving the screen removes the dialog. A reply that arrives later finds the field null
        // and skips it.
        cancelWaitDialog();
        super.onPause();
    }

    private class ShowIMEEnforce implements Runnable {

        InputMethodManager imm;

        public ShowIMEEnforce(InputMethodManager imm) {
            this.imm = imm;
        }

        @Override
        public void run() {
            if (imm != null) {
                // When showSoftInput returns false, the task reposts itself every 300 ms for as
                // long as the activity is resumed and the handler still exists.
                boolean shown = imm.showSoftInput(mTextFieldVerify, InputMethodManager.SHOW_IMPLICIT, null);
                if (!shown && isResumed()) {
                    Log.w("VERI", "delay");
                    if (mIMEHandler != null) {
                        mIMEHandler.postDelayed(this, 300);
                    }
                }
            }
        }
    }

    @Override
    protected synchronized void onDone() {
        if (mDoneEnabled) {
            // avoid multiple call from IMEActionDone and Optionsmenu_Done
            showWaitDialog();
            // Done stays off until the watcher sees text again. After a wrong password the field
            // is cleared, so the user must type again before Done works.
            mDoneEnabled = false;
            invalidateOptionsMenu();

            String passwordString = mTextFieldVerify.getText().toString();
            ContainerServiceAdapter service = ContainerServiceAdapter.getInstance();
            // The call returns before the check finishes. The outcome arrives later in
            // VerifyCallback.updateStatus, which also closes the wait dialog.
            service.verifyPassword(1, passwordString, new VerifyCallback());
        }
    }

    @Override
    protected void onCanceled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Show password what user inputs
     * @param isShow to show password true, if not false
     */
    private void showPassword(boolean isShow) {
        int position = mTextFieldVerify.getSelectionStart();
        TransformationMethod method = (isShow) ? SingleLineTransformationMethod.getInstance() : PasswordTransformationMethod
                .getInstance();
        mTextFieldVerify.setTransformationMethod(method);
        // Retain cursor position
        mTextFieldVerify.setSelection(position);
    }

    private void onVerifySuccess(String message, Bundle data) {
        // Hand the entered password to the auto activator when requested
        if (ContainerUtils.needHookPassword) {
            ContainerAutoActivator
                    .startService(getApplicationContext(), "com.sec.knox.containeragent.autoactivator.ACTION_SAVE_CODE", mTextFieldVerify.getText().toString());
            // The flag is cleared after one hand-off, so a later success does not send the
            // password again unless something sets the flag anew.
            ContainerUtils.needHookPassword = false;
        }

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onStatusChanged(int status) {
        // Any external status change ends verification
        setResult(9999);
        finish();
    }

    private int getMaxAttempt() {
        ComponentName admin = null;
        return ContainerServiceAdapter.getInstance().getMaximumFailedPassword(1, admin);
    }

    private int getFailedAttempt() {
        return ContainerServiceAdapter.getInstance().getCurrentFailedPasswordAttempts(1);
    }

    /**
     * msg holds a system error text, while null means a wrong password. The UI updates go through
     * runOnUiThread, so if this is called off the main thread they are queued and may run after
     * the finish decisions below.
     */
    private void onVerifyFailed(String message, Bundle data, final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (msg != null) {
                    Context context = getApplicationContext();
                    if (context != null) {
                        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (mTextFieldVerify != null) {
                        // Clearing the field fires the watcher, which disables Done and sets the
                        // basic label text before setFailed runs.
                        mTextFieldVerify.setText("");
                        mCurrentPasswordTextView.setFailed();
                    }
                    
                    // Show attempt failed dialog
                    showAttemptFailed();
                }
            }
        });

        // A system error always ends the screen as cancelled. A wrong password ends it only when
        // the count left is exactly zero under a non-zero maximum. For example, with a maximum of
        // 5 and 5 failures, 5 - 5 = 0 and the caller gets RESULT_CANCELED; with a maximum of 0 the
        // user can keep trying.
        if (msg != null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        } else {
            int maxAttempt = getMaxAttempt();
            if (maxAttempt != 0) {
                int failed = getFailedAttempt();
                int remainded = maxAttempt - failed;
                if (remainded == 0) {
                	setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }
    }

    private void showAttemptFailed() {
        // Warns only on the last three tries. With a maximum of 10 and 8 failures, 2 remain and
        // the dialog is formatted with 10 and 2; with 6 failures, 4 remain and nothing is shown.
        int maxAttempt = getMaxAttempt();
        if (maxAttempt > 0) {
            int failed = getFailedAttempt();
            int remainded = maxAttempt - failed;

            // Show dialog attempted password failure message when remainded pcount is under 3 times
            if (remainded <= 3 && remainded > 0) {
                // Method 0: warn that the container will be wiped
                if (ContainerServiceAdapter.getInstance().getMethodWhenMaximumFailed(1, null) == 0) {
                    // The wipe text is used only for method 0. Any other method gets the plain
                    // message with the same two numbers.
                    showAlertDialog(R.string.warning, String.format(getString(R.string.password_verify_failed_message_wipe),
                            maxAttempt, remainded));
                } else {
                    showAlertDialog(R.string.warning, String.format(getString(R.string.password_verify_failed_message), maxAttempt,
                        remainded));
                }
            }

        } else {
            // No maximum set: assume 10 attempts
            int failed = getFailedAttempt();
            // Without a maximum the count is taken against 10, and the wipe text is never chosen.
            // For example, 9 failures leave 1 and trigger the warning.
            int remainded = 10 - failed;

            // Show dialog attempted password failure message when remainded pcount is under 3 times
            if (remainded <= 3 && remainded > 0) {
                showAlertDialog(R.string.warning, String.format(getString(R.string.password_verify_failed_message), 10, remainded));
            }
        }
    }

    /**
     * Collects two flags and starts this activity for a result. The setters return nothing, so
     * they must be called one by one before launch.
     */
    public static class Builder {
        private Activity mActivity;
        private int mRequestCode;
        private boolean mSetCancelable = true;
        private boolean mSetBackWithCancelResult = true;

        public Builder(Activity activity, int requestCode) {
            this.mActivity = activity;
            this.mRequestCode = requestCode;
        }

        public void setCancelable(boolean isSet) {
            this.mSetCancelable = isSet;
        }

        public void setBackWithCancelResult(boolean isSet) {
            this.mSetBackWithCancelResult = isSet;
        }

        public int launch() {
            Intent intent = buildIntent();
            // The request code is returned unchanged so the caller can match the answer in
            // onActivityResult.
            mActivity.startActivityForResult(intent, mRequestCode);
            return mRequestCode;
        }

        private Intent buildIntent() {
            Intent intent = new Intent(mActivity, PasswordVerifyActivity.class);
            // Both flags are true unless a setter was called before launch.
            intent.putExtra("extraCancelable", mSetCancelable);
            intent.putExtra("extraBackWithCancelResult", mSetBackWithCancelResult);
            return intent;
        }
    }

    /**
     * Keeps Done and the label in step with the field. Any text enables Done and shows the
     * attempts-remaining text, while an empty field disables Done and shows the basic text.
     */
    class CurrentPasswordTextWatcher implements TextWatcher {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s != null && s.length() > 0) {
                if (mCurrentPasswordTextView != null) {
                    mCurrentPasswordTextView.setAttemptRemainderText();
                }
            } else {
                if (mCurrentPasswordTextView != null) {
                    mCurrentPasswordTextView.setBasicText();
                }
            }

            if (s != null && s.length() > 0) {
                mDoneEnabled = true;
            } else {
                mDoneEnabled = false;
            }

            // Runs on every change, including the clear after a failure, so the menu is rebuilt
            // and Done follows mDoneEnabled.
            invalidateOptionsMenu();
        }

    }

    /**
     * Looks only at the top running task. If its base activity is this class, the screen was
     * opened as the root of its task rather than from another activity, and false is returned. A
     * missing service or missing task info counts as valid.
     */
    private boolean isLauncherValid(Context context) {
        Log.w(TAG, "isLauncherValid : started");
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String baseClass = null;
        ActivityManager.RunningTaskInfo info;
        List<ActivityManager.RunningTaskInfo> taskInfoList = null;

        if (am == null) {
            Log.w(TAG, "isLauncherValid : ended");
            return true;
        }

        taskInfoList = am.getRunningTasks(1);
        if (taskInfoList != null && taskInfoList.size() > 0 && (info = taskInfoList.get(0)) != null && info.baseActivity != null) {
            baseClass = info.baseActivity.getClassName();
            if (baseClass != null && baseClass.equals(getClass().getName())) {
                Log.w(TAG, "isLauncherValid : detected orphan window, closing self");
                return false;
            }
        }

        Log.w(TAG, "isLauncherValid : ended");

        return true;
    }

    /**
     * Maps service status codes to outcomes. 71 and 72 broadcast the failure code and end the
     * screen with a toast, 1014 broadcasts success and finishes with OK, and 1015 is handled as a
     * wrong password. Any other status only closes the dialog.
     */
    public class VerifyCallback extends EnterpriseContainerCallback {
        public void updateStatus(int status, Bundle data) {
            String errorMsg = "";

            switch (status) {
                case 71:
                    Log.w("VerifyCallback", "updateStatus : PASSWORD_VALIDATION_SYSTEM_KEY_API_FAILED");
                    Intent validationFailed = new Intent("com.sec.knox.containeragent.activation.failed");
                    validationFailed.putExtra("errorCode", 71);
                    // Only receivers that hold the named permission get this broadcast. The same
                    // applies to the other two broadcasts here.
                    sendBroadcast(validationFailed, "com.sec.knox.containeragent.USE_KNOX_UI");
                    onVerifyFailed(errorMsg, data, getString(R.string.password_check_system_failure));
                    break;
                case 72:
                    Log.w("VerifyCallback", "updateStatus : PASSWORD_VALIDATION_SYSTEM_KEY_DEVICE_UNAUTHORIZED");
                    Intent unauthorized = new Intent("com.sec.knox.containeragent.activation.failed");
                    unauthorized.putExtra("errorCode", 72);
                    sendBroadcast(unauthorized, "com.sec.knox.containeragent.USE_KNOX_UI");
                    onVerifyFailed(errorMsg, data, getString(R.string.using_unauthorized_device));
                    break;
                // success
                case 1014:
                    Log.w("VerifyCallback", "OK/");
                    Intent activationSuccess = new Intent("com.sec.knox.containeragent.activation.success");
                    sendBroadcast(activationSuccess, "com.sec.knox.containeragent.USE_KNOX_UI");
                    onVerifySuccess(errorMsg, data);
                    break;
                // incorrect password
                case 1015:
                    Log.w("VerifyCallback", "NOK/");
                    onVerifyFailed(errorMsg, data, null);
                    break;
                default:
                    break;
            }

            // This runs for every status, including unknown ones, so the wait dialog closes after
            // any reply. Done stays disabled until the field changes.
            cancelWaitDialog();
        }
    }

}
