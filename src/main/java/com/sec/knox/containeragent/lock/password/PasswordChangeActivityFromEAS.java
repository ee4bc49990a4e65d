/*
 * Opens PasswordChangeActivity through its Builder with request code 1, not cancelable but
 * returning a cancel result on back, and closes itself as soon as that screen reports back.
 */
package com.sec.knox.containeragent.lock.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

public class PasswordChangeActivityFromEAS extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        PasswordChangeActivity.Builder builder =
                new PasswordChangeActivity.Builder(this, 1);
        builder.setCancelable(false);
        builder.setBackWithCancelResult(true);
        builder.launch();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only a canceled result for request 1 is logged. Any result, including OK and 9999, ends
        // this activity.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_CANCELED) {
                Log.e(this.getClass().getName(), "RESULT_CANCELED : need to force change password");
            }
        }
        finish();
    }

}
