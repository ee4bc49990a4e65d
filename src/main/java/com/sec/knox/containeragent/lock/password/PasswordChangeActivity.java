/*
 * Runs the screen where the user changes the container password by entering the current password,
 * a new one and a confirmation. Done runs this chain: verify the current password, check the new
 * one against policy, then change it through ContainerServiceAdapter. When the container status is
 * 98, the current-password field is hidden and filled from a bound data service, and the verify
 * step is skipped. Adapter callbacks report results as status ids. Success ends the activity with
 * RESULT_OK, cancelling or running out of attempts ends it with RESULT_CANCELED, and a status
 * change ends it with 9999. The mDoneEnabled flag gates Done: text watchers set it from the field
 * contents and onDone clears it until a failure path recomputes it.
 */
package com.sec.knox.containeragent.lock.password;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.autoactivator.ContainerAutoActivator;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.store.IDataService;

/**
 * Extends PasswordActivity, which supplies mDoneEnabled, showAlertDialog and the onDone,
 * onCanceled and onStatusChanged hooks that this class overrides.
 */
public class PasswordChangeActivity extends PasswordActivity {

    /**
     * Builder
     */
    public static class Builder {
        /**
         * Holds the caller activity that starts the screen and the request code that comes back
         * with its result.
         */
        private Activity mActivity;
        private int mRequestCode;

        /**
         * Both flags default to true, so a caller that sets neither one gets a cancelable screen
         * that backs out with a cancel result.
         */
        private boolean mSetCancelable = true;
        private boolean mSetBackWithCancelResult = true;

        public Builder(Activity activity, int requestCode) {
            mActivity = activity;
            mRequestCode = requestCode;
        }

        public void setCancelable(boolean isSet) {
            mSetCancelable = isSet;
        }

        public void setBackWithCancelResult(boolean isSet) {
            mSetBackWithCancelResult = isSet;
        }

        /**
         * Returns the same request code it was given, so the caller can match it in
         * onActivityResult.
         */
        public int launch() {
            Intent intent = buildIntent();
            mActivity.startActivityForResult(intent, mRequestCode);
            return mRequestCode;
        }

        private Intent buildIntent() {
            Intent intent = new Intent(mActivity, PasswordChangeActivity.class);

            // The two flags travel to the launched activity as boolean extras under these keys,
            // and whatever reads them must use the same strings.
            intent.putExtra("extraCancelable", mSetCancelable);
            intent.putExtra("extraBackWithCancelResult",
                    mSetBackWithCancelResult);
            return intent;
        }
    }

    /**
     * Set when the data service connects and cleared on disconnect; read only from the worker
     * started in onServiceConnected.
     */
    private IDataService mService;

    private CheckBox mCheckBoxShowPassword;
    private EditText mEditTextOldPassword;
    private EditText mEditTextNewPassword;
    private EditText mEditTextConfirmPassword;

    private CurrentPasswordTextView mCurrentPasswordTextView;
    private PasswordPolicyCheckerView mPolicyCheckerView;

    private Context mLocalContext = null;
    Handler mHandler = new Handler();

    /**
     * The same connection object is used to bind and to unbind; mBound records that a bind was
     * attempted, so onDestroy unbinds only in that case.
     */
    private ServiceConnectionForAutoActivation mServiceConnectionForAutoActivation = new ServiceConnectionForAutoActivation();
    private boolean mBound = false;
    /**
     * Starts at 59, the code the complexity check treats as acceptable, and onDone goes ahead only
     * while it equals 59.
     */
    private int mPasswordComplexity = 59;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mLocalContext = PasswordChangeActivity.this;
        // Done stays off until the watchers see text in both the old and the new field.
        mDoneEnabled = false;
        // FLAG_SECURE keeps the password window out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE |
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setContentView(R.layout.password_template_change);

        mEditTextOldPassword = (EditText) findViewById(R.id.textFieldOldPassword);
        mEditTextNewPassword = (EditText) findViewById(R.id.textFieldNewPassword);
        mEditTextConfirmPassword = (EditText) findViewById(R.id.textFieldConfirmPassword);
        mCheckBoxShowPassword = (CheckBox) findViewById(R.id.checkboxShowPassword);
        mPolicyCheckerView = (PasswordPolicyCheckerView) findViewById(R.id.passwordPolicyChecker);

        mCurrentPasswordTextView = (CurrentPasswordTextView) findViewById(R.id.textViewOldPassword);
        mCurrentPasswordTextView.setHandler(mHandler);

        mEditTextOldPassword.setText("");

        // The old-field watcher drives the attempt hint and Done. The new-field watcher clears the
        // confirm error and updates Done. The confirm watcher only clears its error, because the
        // confirmation is compared only in onDone.
        mEditTextOldPassword.addTextChangedListener(new CurrentPasswordTextWatcher());
        mEditTextNewPassword.addTextChangedListener(new PasswordChangeTextWatcher());
        mEditTextConfirmPassword.addTextChangedListener(new PasswordChangeConfirmTextWatcher());

        mEditTextConfirmPassword
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                        // Both the IME Done action and a hardware Enter submit the form.
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || event != null
                                && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                            PasswordChangeActivity.this.onDone();
                        }

                        // Returning false leaves the action unconsumed, so the editor's default
                        // handling still runs after onDone.
                        return false;
                    }
                });

        mCheckBoxShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showPassword(isChecked);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLocalContext = null;
        if (mBound) {
            unbindService(mServiceConnectionForAutoActivation);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_save_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The policy text is refreshed on every resume, so policy changes made while the screen
        // was in the background show up.
        updatePolicyChecker();
        if (this.mCheckBoxShowPassword != null) {
            this.mCheckBoxShowPassword
                    .setText(R.string.show_password);
        }

        // The order matters. showPasswordCheckBox always masks the fields, so showPassword runs
        // afterwards to reapply the checkbox state. When the policy hides the checkbox, the text
        // stays masked whatever the checkbox says.
        if (isShowPassword()) {
            showPasswordCheckBox(true);
            showPassword(mCheckBoxShowPassword.isChecked());
        } else {
            showPasswordCheckBox(false);
            showPassword(false);
        }

        // This runs on every resume, so in status 98 a new bind to the data service starts each
        // time the screen comes back.
        setLayoutByState();

    }

    private void setLayoutByState() {

        // Status 98: the current password is fetched from the data service instead of typed in
        if (ContainerServiceAdapter.getInstance().getStatus(1) == 98) {
            this.mEditTextOldPassword.setVisibility(View.GONE);
            this.mCurrentPasswordTextView.setVisibility(View.GONE);
            // The old field is gone, so focus moves straight to the new password.
            mEditTextNewPassword.requestFocus();

            // The bind is started from AsyncTask's executor rather than inline on the UI thread.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    getCurrentPassword();
                }
            });

        } else {
            this.mEditTextOldPassword.setVisibility(View.VISIBLE);
            this.mCurrentPasswordTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds by explicit action and package. The stored password arrives later in
     * ServiceConnectionForAutoActivation.onServiceConnected, which writes it into the hidden
     * old-password field.
     */
    private void getCurrentPassword() {

        Intent intent = new Intent("com.sec.knox.store.ACTION_GET_DATA_SERVICE");
        intent.setPackage("com.sec.knox.store");
        boolean res = bindService(intent, mServiceConnectionForAutoActivation, BIND_AUTO_CREATE);
        mBound = true;
        // A failed bind is only logged. The hidden old field then stays empty, so updateDoneButton
        // keeps Done disabled.
        if (res == false) {
            LOG.e("PCA : BIND failed");
        }
    }

    /**
     * Enables Done only when both the old and the new field hold text; the confirmation is not
     * looked at here. For example, old "a" with an empty new field leaves Done disabled.
     */
    private void updateDoneButton() {
        String oldText = mEditTextOldPassword.getText().toString();
        String newText = mEditTextNewPassword.getText().toString();

        if (oldText.length() > 0 && newText.length() > 0) {
            mDoneEnabled = true;
        } else {
            mDoneEnabled = false;
        }

        // Forces the options menu to be prepared again, so the Done item picks up the new flag.
        invalidateOptionsMenu();
    }

    private void updatePolicyChecker() {
        if (mPolicyCheckerView != null) {
            mPolicyCheckerView.updateText();
        }
    }

    private boolean isShowPassword() {
        return ContainerServiceAdapter.getInstance().isShowPassword(1);
    }

    private void showPasswordCheckBox(boolean show) {
        if (this.mCheckBoxShowPassword == null)
            LOG.i("mCheckBoxShowPassword = null");
        else {
            if (show) {
                this.mCheckBoxShowPassword.setVisibility(View.VISIBLE);
                showPassword(false);
            } else {
                this.mCheckBoxShowPassword.setVisibility(View.GONE);
                showPassword(false);
            }
        }
    }

    /**
     * With show true the fields display plain text but stay single-line; with false each character
     * is masked.
     */
    private void showPassword(boolean show) {

        int PositionEditTextOldPassword;
        int PositionEditTextNewPassword;
        int PositionEditTextConfirmPassword;
        TransformationMethod method;

        // Caret positions are saved first and restored after the swap, so changing the
        // transformation does not move the caret in any field.
        PositionEditTextOldPassword = this.mEditTextOldPassword.getSelectionStart();
        PositionEditTextNewPassword = this.mEditTextNewPassword.getSelectionStart();
        PositionEditTextConfirmPassword = this.mEditTextConfirmPassword.getSelectionStart();

        /**
         * Show or Hide
         */
        if (show) {
            method = SingleLineTransformationMethod.getInstance();
        } else {
            method = PasswordTransformationMethod.getInstance();
        }

        this.mEditTextOldPassword.setTransformationMethod(method);
        this.mEditTextNewPassword.setTransformationMethod(method);
        this.mEditTextConfirmPassword.setTransformationMethod(method);

        this.mEditTextOldPassword.setSelection(PositionEditTextOldPassword);
        this.mEditTextNewPassword.setSelection(PositionEditTextNewPassword);
        this.mEditTextConfirmPassword.setSelection(PositionEditTextConfirmPassword);
    }

    /**
     * Returns true only for code 59. Any other code shows its mapped message, for example 52 gives
     * the minimum-length text. updateDoneButton then re-enables Done, which onDone had switched
     * off.
     */
    private boolean checkPasswordBeforeChange(String oldPassword, String trialPassword) {
        boolean result = false;

        // check complexity; 59 means the new password is acceptable
        int err = ContainerServiceAdapter.getInstance()
                .checkPasswordComplextity(1, oldPassword, trialPassword);

        if (err != 59) {
            showComplexityFailError(err);
            updateDoneButton();
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Reads both fields at call time and checks policy locally before asking the adapter to change
     * anything. The outcome arrives later in ChangeCallback.
     */
    private void changePassword() {
        String oldPassword = mEditTextOldPassword.getText().toString();
        String trialPassword = mEditTextNewPassword.getText().toString();
        if (checkPasswordBeforeChange(oldPassword, trialPassword)) {
            ContainerServiceAdapter.getInstance().changePassword(
                    1, oldPassword, trialPassword, new ChangeCallback());
        }
    }

    /**
     * Verify password to change password
     */
    private void verifyPasswordToChangePassword() {

        // In status 98 the current password already came from the data service, so verification is
        // skipped and the change goes ahead directly.
        if (ContainerServiceAdapter.getInstance().getStatus(1) == 98) {
            changePassword();
        } else {
            ContainerServiceAdapter.getInstance().verifyPassword(
                    1, mEditTextOldPassword.getText().toString(), new VerifyCallback());
        }

    }

    /**
     * synchronized, and the flag is cleared before any work. A second trigger, such as the IME
     * Done plus the menu item, therefore returns early until some path recomputes mDoneEnabled.
     */
    @Override
    protected synchronized void onDone() {
        if (!mDoneEnabled) {
            return;
        }
        mDoneEnabled = false;
        invalidateOptionsMenu();

        if (mPasswordComplexity == 59) {
            String newPassword = mEditTextNewPassword.getText().toString();
            if (newPassword.equals(mEditTextConfirmPassword.getText().toString())) {
                verifyPasswordToChangePassword();
            } else {
                // On a mismatch no adapter call is made; Done is recomputed from the field
                // contents and a toast explains the problem.
                updateDoneButton();
                setErrorMessage(null, getString(R.string.confirm_password_is_not_matched));
            }
        }
    }

    @Override
    protected void onCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onStatusChanged(int status) {
        // A status change ends the screen with result 9999, which callers can tell apart from OK
        // and canceled.
        setResult(9999);
        finish();
    }

    protected void onChangeSuccess(String message, Bundle bundle) {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Only shows a toast; ChangeCallback calls updateDoneButton right after this, so the user can
     * try again.
     */
    protected void onChangeFailed(String message, Bundle bundle) {
        setErrorMessage(mEditTextNewPassword, getString(R.string.password_is_not_correct));
    }

    private void showComplexityFailError(int errorId) {
        String message = complexityFailMessage(this, errorId);
        // The message is posted only when the lookup gives one.
        if (message != null) {
            setErrorMessage(mEditTextNewPassword, message);
        }
    }

    /**
     * The message for a new password that the policy refuses (codes 50-70), as this screen shows
     * it; the setup wizard's password screen shows the same.
     */
    public static String complexityFailMessage(Context context, int errorId) {
        // Cases that depend on a policy count read the current value from the adapter and format
        // the string resource with it. Cases 53 to 58 switch to a singular string when the count
        // is 1. For example, with minimum numeric 3, code 54 formats the numbers template with 3,
        // while with minimum 1 it uses the "1 number" string. Codes not listed fall to the generic
        // not-correct message, so every path assigns a message.
        String message = null, temp = null;
        int temp_val;

        LOG.i("ChangePassword: showComplexityFailError : " + errorId);
        switch (errorId) {
            case 51:
                message = context.getString(R.string.password_must_meet_requirements);
                break;
            case 52:
                temp = context.getString(R.string.password_must_contain_at_least_chracters);
                temp_val = ContainerServiceAdapter.getInstance().getPasswordMinimumLength(1);
                message = String.format(temp, temp_val);

                break;

            case 53:
                temp_val = ContainerServiceAdapter.getInstance().getPasswordMinimumLetters(1);
                if (temp_val == 1) {
                    message = context.getString(R.string.password_must_contain_at_least_1_letter);
                } else {
                    String tmpStr = context.getString(R.string.password_must_contain_at_least_letters);
                    message = String.format(tmpStr, temp_val);
                }
                break;
            case 54:
                temp_val = ContainerServiceAdapter.getInstance().getPasswordMinimumNumeric(1);
                if (temp_val == 1) {
                    message = context.getString(R.string.password_must_contain_at_least_1_number);
                } else {
                    temp = context.getString(R.string.password_must_contain_at_least_numbers);
                    message = String.format(temp, temp_val);
                }
                break;
            case 55:
                temp_val = ContainerServiceAdapter.getInstance().getPasswordMinimumLowerCase(1);
                if (temp_val == 1) {
                    message = context.getString(R.string.password_must_contain_at_least_1_lowercase_letter);
                } else {
                    temp = context.getString(R.string.password_must_contain_at_least_lowercase_letters);
                    message = String.format(temp, temp_val);
                }
                break;
            case 56:
                temp_val = ContainerServiceAdapter.getInstance().getPasswordMinimumUpperCase(1);
                if (temp_val == 1) {
                    message = context.getString(R.string.password_must_contain_at_least_1_uppercase_letter);
                } else {
                    temp = context.getString(R.string.password_must_contain_at_least_uppercase_letters);
                    message = String.format(temp, temp_val);
                }
                break;
            case 57:
                temp_val = ContainerServiceAdapter.getInstance().getPasswordMinimumSymbols(1);
                if (temp_val == 1) {
                    message = context.getString(R.string.password_must_contain_at_least_1_symbol);
                } else {
                    temp = context.getString(R.string.password_must_contain_at_least_symbols);
                    message = String.format(temp, temp_val);
                }
                break;
            case 58:
                temp_val = ContainerServiceAdapter.getInstance().getPasswordMinimumNonLetter(1);
                if (temp_val == 1) {
                    message = context.getString(R.string.password_must_contain_at_least_1_number_or_symbol);
                } else {
                    temp = context.getString(R.string.password_must_contain_at_least_number_or_symbols);
                    message = String.format(temp, temp_val);
                }
                break;
            case 60:
                message = context.getString(R.string.password_must_not_contain_banned_words);
                break;
            case 61:
                temp_val = ContainerServiceAdapter.getInstance().getMinimumCharacterChangeLength(1);
                temp = context.getString(R.string.minimum_characters_should_be_changed_in_new_password);
                message = String.format(temp, temp_val);
                break;

            case 62:
                temp_val = ContainerServiceAdapter.getInstance().getMaximumCharacterOccurences(1);
                temp = context.getString(R.string.maximum_characters_occurance_is_allowed_in_new_password);
                message = String.format(temp, temp_val);
                break;

            case 63:
                temp_val = ContainerServiceAdapter.getInstance()
                        .getMaximumCharacterSequenceLength(1);
                temp = context.getString(R.string.password_must_not_contain_letters_in_order);
                message = String.format(temp, temp_val);
                break;
            case 64:
                temp_val = ContainerServiceAdapter.getInstance().getMaximumNumericSequenceLength(1);
                temp = context.getString(R.string.password_must_not_contain_numbers_in_order);
                message = String.format(temp, temp_val);
                break;
            case 65:
                message = context.getString(R.string.password_used_before_enter_new_password);
                break;
            case 67:
                message = context.getString(R.string.password_must_not_contain_repeating_characters);
                break;
            case 66:
                message = context.getString(R.string.password_must_not_contain_letters_or_numbers_in_order);
                break;
            case 68:
                message = context.getString(R.string.incorrect_password);
                break;
            case 70:
                message = context.getString(R.string.password_contains_invalid_character);
                break;
            case 50:
                message = context.getString(R.string.invalid_container);
                break;
            case 69:
                temp_val = ContainerServiceAdapter.getInstance().getMaxPasswordLength(1);
                temp = context.getString(R.string.password_must_contain_no_more_than_characters);
                message = String.format(temp, temp_val);
                break;
            default:
                message = context.getString(R.string.password_is_not_correct);
                break;
        }
        return message;
    }

    /**
     * Posts a short toast on the UI thread, so adapter callbacks and worker threads can call this
     * directly.
     */
    private void setErrorMessage(EditText view, final String errorMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Status 1015 means the current password was wrong and 1014 means it was right. Any other id
     * is only logged.
     */
    public class VerifyCallback extends EnterpriseContainerCallback {

        @Override
        public void updateStatus(int statusId, Bundle info) {
            Log.w("VerifyCallback", statusId + "/");

            switch (statusId) {
                case 1015:
                    onVerifyFailed(null);
                    break;
                case 1014:
                    Intent successfulIntent = new Intent(
                            "com.sec.knox.containeragent.activation.success");
                    // The success broadcast carries a permission, so only receivers holding it get
                    // the intent. Only after sending it does the change step start.
                    sendBroadcast(successfulIntent, "com.sec.knox.containeragent.USE_KNOX_UI");
                    onVerifySuccess();
                    break;
            }
        }
    }

    private void onVerifySuccess() {
        changePassword();
    }

    /**
     * The component argument is passed as null.
     */
    private int getMaxAttempt() {
        ComponentName cn = null;
        return ContainerServiceAdapter.getInstance().getMaximumFailedPassword(1, cn);
    }

    private int getFailedAttempt() {
        return ContainerServiceAdapter.getInstance().getCurrentFailedPasswordAttempts(1);
    }

    /**
     * UI work is posted to the UI thread, while the finish decision runs on the calling thread. A
     * non-null message shows a long toast and cancels at once. A null message clears and refocuses
     * the old field and shows the warning dialog when few attempts remain.
     */
    private void onVerifyFailed(final String message) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (message != null) {
                    Context context = getApplicationContext();
                    if (context != null) {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    mEditTextOldPassword.setText("");
                    mEditTextOldPassword.requestFocus();
                    setErrorMessage(mEditTextNewPassword,
                            getString(R.string.incorrect_password_try_again));
                    showAttemptFailed();
                }
            }
        });

        if (message != null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // A negative maximum never finishes the screen here. For example, with max 5 and
            // failed 5, remainedAttempt is 0, so the screen ends with RESULT_CANCELED.
            final int maxAttempt = getMaxAttempt();
            if ((maxAttempt >= 0)) {
                final int failedAttempt = getFailedAttempt();
                int remainedAttempt = maxAttempt - failedAttempt;

                if (remainedAttempt == 0) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        }
    }

    /**
     * Warns only when one to three attempts remain. For example, with max 10 and failed 8,
     * remainedAttempt is 2 and the dialog is formatted with 10 and 2. A non-positive policy
     * maximum is treated as 10 for the warning.
     */
    private void showAttemptFailed() {
        int maxAttempt = getMaxAttempt();
        int failedAttempt = 0;
        int remainedAttempt = 0;

        if (maxAttempt > 0) {
            failedAttempt = getFailedAttempt();
            remainedAttempt = maxAttempt - failedAttempt;
            if (remainedAttempt <= 3 && remainedAttempt > 0) {
                // A result of 0 selects the wipe wording of the warning; any other value uses the
                // plain wording.
                if (ContainerServiceAdapter.getInstance().getMethodWhenMaximumFailed(1, null) ==
                        0) {
                    showAlertDialog(R.string.warning,
                            String.format(getString(R.string.password_verify_failed_message_wipe),
                                    maxAttempt, remainedAttempt));
                } else {
                    showAlertDialog(R.string.warning,
                            String.format(getString(R.string.password_verify_failed_message),
                                    maxAttempt, remainedAttempt));
                }
            }
        } else {
            maxAttempt = 10;
            failedAttempt = getFailedAttempt();
            remainedAttempt = maxAttempt - failedAttempt;
            if (remainedAttempt <= 3 && remainedAttempt > 0) {
                showAlertDialog(R.string.warning,
                        String.format(getString(R.string.password_verify_failed_message),
                                maxAttempt, remainedAttempt));
            }
        }
    }

    /**
     * The event is dispatched normally first. Every finger-down then resets the lock timer on a
     * background thread, so touching this screen keeps the lock from starting, and the method
     * reports the event as handled.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        super.dispatchTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            new AsyncTask<Void, Integer, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    ContainerServiceAdapter.getInstance().resetLockTimer();
                    return null;
                }
            }.execute();
        }
        return true;
    }

    /**
     * Status 1012 means success. The new password text is handed to ContainerAutoActivator with
     * the save-code action before the screen finishes with RESULT_OK. Status 1013 is a plain
     * failure. Any other id is treated as a policy code and mapped through
     * showComplexityFailError.
     */
    class ChangeCallback extends EnterpriseContainerCallback {
        @Override
        public void updateStatus(int statusId, Bundle info) {
            Log.w("ChangeCallback", statusId + "/");
            switch (statusId) {
                case 1012:
                    ContainerAutoActivator.startService(getApplicationContext(),
                            "com.sec.knox.containeragent.autoactivator.ACTION_SAVE_CODE", mEditTextNewPassword.getText()
                                    .toString()
                            );
                    onChangeSuccess("", info);
                    break;
                case 1013:
                    onChangeFailed("", info);
                    break;
                default:
                    PasswordChangeActivity.this.showComplexityFailError(statusId);
                    break;
            }
            // Runs after every status, so a failed change turns Done back on while both fields
            // still hold text.
            updateDoneButton();
        }
    };

    class PasswordChangeTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Editing the new password clears any error shown on the confirm field.
            if (mEditTextConfirmPassword != null)
                mEditTextConfirmPassword.setError(null);
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateDoneButton();
        }
    }

    class PasswordChangeConfirmTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (mEditTextConfirmPassword != null)
                mEditTextConfirmPassword.setError(null);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    class CurrentPasswordTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A non-empty old field switches the hint to the remaining-attempts text, and an empty
            // one restores the basic text.
            if (s != null && s.length() > 0) {
                if (mCurrentPasswordTextView != null)
                    mCurrentPasswordTextView.setAttemptRemainderText();
            } else {
                if (mCurrentPasswordTextView != null)
                    mCurrentPasswordTextView.setBasicText();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Also fires when the data service fills the hidden field, which is how Done can turn
            // on in status 98.
            updateDoneButton();
        }
    }

    /**
     * onServiceConnected is delivered on the main thread, so the remote getData call is moved to a
     * worker. The result is then posted back to the UI thread to set the old field. A null result
     * leaves the field empty, and Done stays off.
     */
    class ServiceConnectionForAutoActivation implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LOG.i("PCA : bound! ");
            mService = IDataService.Stub.asInterface(service);
            if (mService != null) {

                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            final String saved = mService.getData();

                            if (saved != null) {

                                if (mEditTextOldPassword != null) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mEditTextOldPassword.setText(saved);
                                        }
                                    });

                                } else {
                                    LOG.e("PCA : TEXT field is null!");
                                }
                            } else {
                                LOG.e("PCA : saved is null!");
                            }

                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                LOG.e("PCA : Service is null!");
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the proxy is dropped; the binding itself stays until onDestroy unbinds.
            mService = null;
        }
    };
}
