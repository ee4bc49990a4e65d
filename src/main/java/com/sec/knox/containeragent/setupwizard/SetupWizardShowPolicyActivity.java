/*
 * Privacy policy screen in a secure window, with the title bar's up button acting as back.
 */
package com.sec.knox.containeragent.setupwizard;

import android.os.Bundle;
import android.view.WindowManager;

import com.sec.knox.containeragent.R;

/**
 * Full text of the privacy policy, opened from the EULA step.
 */
public class SetupWizardShowPolicyActivity extends SetupWizardTitleWindow {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the policy text out of screenshots.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.setupwizard_show_policy);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.setupwizard_privacy_policy));
        // Up now sends a back key down and up pair to this screen.
        setTargetContext(this);
    }
}
