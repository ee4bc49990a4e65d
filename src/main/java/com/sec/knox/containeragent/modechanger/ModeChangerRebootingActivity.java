/*
 * Switches back to personal home in launcher-reset mode, which does nothing unless the saved mode
 * is Knox, from a full-screen, untitled, secure window that finishes at once.
 */
package com.sec.knox.containeragent.modechanger;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.sec.knox.containeragent.LOG;

public class ModeChangerRebootingActivity extends Activity {

    private final String TAG = "ModeChangerRebootingActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. non-title bar for full screen
        // 2. full screen flag
        // 3. secure window flag
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

        // Any exception is only logged, so finish still runs and the screen never stays open.
        try {
            ModeChanger.changeToPersonalHome(getApplicationContext(), true);
        } catch (Exception e) {
            LOG.e(TAG, "error! start to chnage mode on rebooting");
        }

        finish();
    }
}
