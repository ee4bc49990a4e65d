package com.sec.knox.containeragent.settings;

import android.app.ActionBar;
import android.app.Activity;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;

/**
 * Title bar base of the settings screens. Once a target is set, the title bar's up button acts
 * as a back key on that target.
 */
public class SettingsTitleWindow extends PreferenceActivity {

    private Activity mTargetContext = null;

    public void addPreference(int xmlRes) {
        addPreferencesFromResource(xmlRes);
    }

    public void setActionBarTitle(String title) {
        setTitle(title);
    }

    /**
     * A null target hides the up button, and up is then left to the default handling.
     */
    public void setTargetContext(Activity target) {
        mTargetContext = target;
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(target != null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && mTargetContext != null) {
            // A down then an up event, so the target's onKeyDown sees the press and its default
            // key-up handling runs onBackPressed, as a real back key would.
            mTargetContext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            mTargetContext.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
