package com.sec.knox.containeragent.setupwizard;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

/**
 * Dialog-style screen shown while the container is being removed (status 94). The user cannot
 * dismiss it; it closes itself once the status changes.
 */
public class SetupWizardRemovingDialog extends Activity {

    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finishIfRemoved();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // A touch outside the dialog does not close it either.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.setupwizard_removing_dialog);

        // Registered before the first status check, so a change that lands between the two is
        // still caught.
        registerReceiver(mStatusReceiver,
                new IntentFilter("com.samsung.enterprise.container_state_changed"),
                Context.RECEIVER_EXPORTED);

        // The removal may already be over by the time this screen starts.
        finishIfRemoved();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, which lasts for the whole life of the screen.
        unregisterReceiver(mStatusReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The removal cannot be cancelled.
    }

    private void finishIfRemoved() {
        // Any status other than 94 ends the screen, including one that was not expected.
        if (ContainerServiceAdapter.getInstance().getStatus(1) != 94) {
            finish();
        }
    }
}
