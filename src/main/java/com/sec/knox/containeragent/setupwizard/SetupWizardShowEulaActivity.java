/*
 * EULA text screen in a secure window, with the title bar's up button acting as back.
 */
package com.sec.knox.containeragent.setupwizard;

import android.os.Bundle;
import android.view.WindowManager;

import com.sec.knox.containeragent.R;

/**
 * Full text of the license agreement, opened from the EULA step.
 */
public class SetupWizardShowEulaActivity extends SetupWizardTitleWindow {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the agreement text out of screenshots.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.settings_eula_activity);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.terms_and_conditions));
        // Up now sends a back key down and up pair to this screen.
        setTargetContext(this);
    }
}
