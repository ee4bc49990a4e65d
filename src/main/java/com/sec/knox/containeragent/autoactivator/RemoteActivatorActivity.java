/*
 * Asks for the container password when container 1 reports status 90 and reports RESULT_OK or
 * RESULT_CANCELED to its caller. onResume launches PasswordVerifyActivity with request code 100 at
 * most once; a later resume in that state just finishes.
 */
package com.sec.knox.containeragent.autoactivator;

import android.app.Activity;
import android.content.Intent;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.lock.password.PasswordVerifyActivity;

public class RemoteActivatorActivity extends Activity {

    /**
     * Keeps onResume from relaunching the password screen when the activity resumes after it.
     */
    private boolean isLaunched = false;

    @Override
    protected void onResume() {
        super.onResume();
        if (ContainerServiceAdapter.getInstance()
                .getStatus(1) != 90) {
            LOG.i("RemoteActivatorActivity container is not inactive");
            setResult(Activity.RESULT_OK);
            finish();
        } else if (!isLaunched) {
            isLaunched = true;
            PasswordVerifyActivity.Builder b = new PasswordVerifyActivity.Builder(this, 100);
            b.setCancelable(true);
            b.setBackWithCancelResult(true);
            b.launch();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LOG.i("RemoteActivatorActivity onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
        // Any result other than RESULT_CANCELED for request 100 counts as success.
        if (requestCode == 100 && resultCode != Activity.RESULT_CANCELED) {
            setResult(Activity.RESULT_OK);
        } else {
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }
}
