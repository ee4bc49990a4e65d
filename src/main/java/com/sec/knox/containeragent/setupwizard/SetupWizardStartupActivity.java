package com.sec.knox.containeragent.setupwizard;

import android.app.Activity;
import android.os.Bundle;

import com.sec.knox.containeragent.core.ContainerActivityManager;

/**
 * Launcher entry of the setup wizard. It shows nothing: ContainerActivityManager opens the screen
 * that the container status calls for, and this activity closes.
 */
public class SetupWizardStartupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Finishes straight away, so back from the wizard never lands on this empty screen.
        ContainerActivityManager.getInstance().moveNextActivity(getApplicationContext(), this);
        finish();
    }
}
