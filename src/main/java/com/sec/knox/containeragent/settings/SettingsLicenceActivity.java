/*
 * Licence screen: a secure window that registers with SettingsMainActivity and shows the licence
 * layout.
 */
package com.sec.knox.containeragent.settings;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.sec.knox.containeragent.R;

/**
 * Open source licence notice, opened from the About screen.
 */
public class SettingsLicenceActivity extends SecuredActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Registered so that SettingsMainActivity.activityAllFinish closes it with the other
        // settings screens.
        SettingsMainActivity.addActivity(this);
        View layout = getLayoutInflater().inflate(R.layout.settings_licence_activity, null);
        // Added rather than set, so any content already in the window stays.
        addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.settings_licence));
        setTargetContext(this);
    }
}
