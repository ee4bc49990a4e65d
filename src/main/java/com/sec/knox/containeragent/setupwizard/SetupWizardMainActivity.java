/*
 * Last wizard screen, tracked through a static reference to its newest instance. The start button
 * hands control to ModeChanger.changeToKnoxHome. Other code can close the screen through
 * finishSetupWizardMainActivity, or ask whether it is open through
 * isSetupWizardMainActivityRunning.
 */
package com.sec.knox.containeragent.setupwizard;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.core.ContainerActivityManager;
import com.sec.knox.containeragent.modechanger.ModeChanger;

/**
 * Last screen of the setup wizard, shown once the container is installed. Its button enters the
 * container; while it is open, receivers leave the home mode alone.
 */
public class SetupWizardMainActivity extends SetupWizardTitleWindow {

    /**
     * The newest instance, or null; set in onCreate and cleared in onDestroy.
     */
    private static SetupWizardMainActivity mActivity = null;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A held back key moves the wizard back only once; the event still goes to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            ContainerActivityManager.getInstance().movePreviousActivity(getApplicationContext(), this);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A newer instance replaces an older one here.
        mActivity = this;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.setupwizard_main);

        Button btnStart = (Button) findViewById(R.id.btn_setupwizard_start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // changeToKnoxHome closes this screen through finishSetupWizardMainActivity
                ModeChanger.changeToKnoxHome(getApplicationContext());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.str_knox));
        setTargetContext(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared only if still this instance, so destroying an older instance after a newer one
        // was created keeps the newer reference.
        if (mActivity == this) {
            mActivity = null;
        }
    }

    /**
     * Does nothing when no instance is open.
     */
    public static void finishSetupWizardMainActivity() {
        LOG.d("SetupWizardMainActivity: finishSetupWizardMainActivity = " + mActivity);
        if (mActivity != null)
            mActivity.finish();
    }

    /**
     * True from the newest instance's onCreate until its onDestroy.
     */
    public static boolean isSetupWizardMainActivityRunning() {
        return mActivity != null;
    }
}
