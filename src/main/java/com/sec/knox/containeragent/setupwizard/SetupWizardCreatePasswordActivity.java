/*
 * Password step of the setup wizard. Next runs a fixed order of checks: a non-empty password, a
 * matching confirmation, then the container service's complexity check for container 1. Only when
 * all three pass are the password and the current verification type stored in
 * ContainerCreationInfo and the wizard moved on. Back moves to the previous wizard step. Both
 * moves go through ContainerActivityManager and then finish this screen.
 */
package com.sec.knox.containeragent.setupwizard;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerActivityManager;
import com.sec.knox.containeragent.core.ContainerCreationInfo;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.lock.password.PasswordChangeActivity;
import com.sec.knox.containeragent.lock.password.PasswordPolicyCheckerView;

/**
 * Setup step where the user chooses the container password. The password must match its
 * confirmation and pass the container's policy before it is kept for the creation request.
 */
public class SetupWizardCreatePasswordActivity extends SetupWizardTitleWindow {

    private EditText mEditTextPassword;
    private EditText mEditTextConfirmPassword;
    private PasswordPolicyCheckerView mPolicyCheckerView;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press of a held back key moves the wizard, so a held key cannot step back
        // more than once. The event still goes on to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            ContainerActivityManager.getInstance().movePreviousActivity(getApplicationContext(), this);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the typed password out of screenshots.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.setupwizard_create_password);

        mEditTextPassword = (EditText) findViewById(R.id.textFieldNewPassword);
        mEditTextConfirmPassword = (EditText) findViewById(R.id.textFieldConfirmPassword);
        mPolicyCheckerView = (PasswordPolicyCheckerView) findViewById(R.id.textViewPolicyChecker);

        Button btnNext = (Button) findViewById(R.id.btn_password_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNext();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.str_knox));
        setTargetContext(this);
        mPolicyCheckerView.updateText();
    }

    /**
     * Checks run cheapest first and each failure shows one toast and returns. For example, "abc"
     * with confirmation "abd" stops at the match check and the service is never asked.
     */
    private void onNext() {
        String password = mEditTextPassword.getText().toString();
        if (password.length() == 0) {
            showMessage(getString(R.string.password_must_meet_requirements));
            return;
        }
        if (!password.equals(mEditTextConfirmPassword.getText().toString())) {
            showMessage(getString(R.string.confirm_password_is_not_matched));
            return;
        }

        // 59 means the password is acceptable; there is no old password yet
        int err = ContainerServiceAdapter.getInstance().checkPasswordComplextity(1, null, password);
        // Logs the code only, never the password.
        LOG.i("SetupWizardCreatePasswordActivity: checkPasswordComplextity = " + err);
        // Any other code is turned into text by PasswordChangeActivity.complexityFailMessage.
        if (err != 59) {
            showMessage(PasswordChangeActivity.complexityFailMessage(this, err));
            return;
        }

        // Stored only after every check has passed; the lock type is read from ContainerUtils at
        // this moment, not earlier.
        ContainerCreationInfo.setPassword(password);
        ContainerCreationInfo.setLocktype(ContainerUtils.getInstance().getVerificationType());
        // The next step is started before this one finishes, so this step does not stay on the
        // back stack.
        ContainerActivityManager.getInstance().moveNextActivity(getApplicationContext(), this);
        finish();
    }

    private void showMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
