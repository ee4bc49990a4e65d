/*
 * Settings home and keeper of a static registry of the open settings screens; activityAllFinish
 * finishes every listed screen and empties the list.
 */
package com.sec.knox.containeragent.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;

import com.sec.knox.containeragent.R;

import java.util.ArrayList;

/**
 * Settings home. Every settings screen registers itself here, so that leaving the container can
 * close them all at once.
 */
public class SettingsMainActivity extends SecuredActivity {

    /**
     * Holds strong references; a screen that finishes on its own stays listed until
     * activityAllFinish clears the list.
     */
    private static ArrayList<Activity> mActivityList = new ArrayList<Activity>();

    public static synchronized void addActivity(Activity activity) {
        mActivityList.add(activity);
    }

    /**
     * Screens already finishing are skipped, and the list is empty afterwards, so a second call
     * does nothing.
     */
    public static synchronized void activityAllFinish() {
        for (Activity activity : mActivityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        mActivityList.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The home screen registers itself too, so it closes along with the rest.
        addActivity(this);
        addPreference(R.xml.settings_main_preference);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setActionBarTitle(getString(R.string.settings_title));
        setTargetContext(this);
    }
}
