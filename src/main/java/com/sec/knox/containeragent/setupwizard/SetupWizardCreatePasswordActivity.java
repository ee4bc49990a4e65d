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
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            ContainerActivityManager.getInstance().movePreviousActivity(getApplicationContext(), this);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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
        LOG.i("SetupWizardCreatePasswordActivity: checkPasswordComplextity = " + err);
        if (err != 59) {
            showMessage(getComplexityFailMessage(err));
            return;
        }

        ContainerCreationInfo.setPassword(password);
        ContainerCreationInfo.setLocktype(ContainerUtils.getInstance().getVerificationType());
        ContainerActivityManager.getInstance().moveNextActivity(getApplicationContext(), this);
        finish();
    }

    /**
     * Same messages as PasswordChangeActivity gives for a new password.
     */
    private String getComplexityFailMessage(int err) {
        ContainerServiceAdapter service = ContainerServiceAdapter.getInstance();
        switch (err) {
            case 50:
                return getString(R.string.invalid_container);
            case 51:
                return getString(R.string.password_must_meet_requirements);
            case 52:
                return countMessage(0, R.string.password_must_contain_at_least_chracters,
                        service.getPasswordMinimumLength(1));
            case 53:
                return countMessage(R.string.password_must_contain_at_least_1_letter,
                        R.string.password_must_contain_at_least_letters, service.getPasswordMinimumLetters(1));
            case 54:
                return countMessage(R.string.password_must_contain_at_least_1_number,
                        R.string.password_must_contain_at_least_numbers, service.getPasswordMinimumNumeric(1));
            case 55:
                return countMessage(R.string.password_must_contain_at_least_1_lowercase_letter,
                        R.string.password_must_contain_at_least_lowercase_letters,
                        service.getPasswordMinimumLowerCase(1));
            case 56:
                return countMessage(R.string.password_must_contain_at_least_1_uppercase_letter,
                        R.string.password_must_contain_at_least_uppercase_letters,
                        service.getPasswordMinimumUpperCase(1));
            case 57:
                return countMessage(R.string.password_must_contain_at_least_1_symbol,
                        R.string.password_must_contain_at_least_symbols, service.getPasswordMinimumSymbols(1));
            case 58:
                return countMessage(R.string.password_must_contain_at_least_1_number_or_symbol,
                        R.string.password_must_contain_at_least_number_or_symbols,
                        service.getPasswordMinimumNonLetter(1));
            case 60:
                return getString(R.string.password_must_not_contain_banned_words);
            case 62:
                return countMessage(0, R.string.maximum_characters_occurance_is_allowed_in_new_password,
                        service.getMaximumCharacterOccurences(1));
            case 63:
                return countMessage(0, R.string.password_must_not_contain_letters_in_order,
                        service.getMaximumCharacterSequenceLength(1));
            case 64:
                return countMessage(0, R.string.password_must_not_contain_numbers_in_order,
                        service.getMaximumNumericSequenceLength(1));
            case 66:
                return getString(R.string.password_must_not_contain_letters_or_numbers_in_order);
            case 67:
                return getString(R.string.password_must_not_contain_repeating_characters);
            case 69:
                return countMessage(0, R.string.password_must_contain_no_more_than_characters,
                        service.getMaxPasswordLength(1));
            case 70:
                return getString(R.string.password_contains_invalid_character);
            default:
                return getString(R.string.password_is_not_correct);
        }
    }

    private String countMessage(int oneRes, int manyRes, int count) {
        if (count == 1 && oneRes != 0) {
            return getString(oneRes);
        }
        return String.format(getString(manyRes), count);
    }

    private void showMessage(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
}
