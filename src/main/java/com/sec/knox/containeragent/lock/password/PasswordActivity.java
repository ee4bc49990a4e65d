/*
 * Base for password screens. Each subclass supplies the three hooks onDone, onCanceled and
 * onStatusChanged. onCreate reads the two intent extras once and registers a receiver for
 * container state broadcasts. Each broadcast re-reads the status of container 1 and passes it to
 * onStatusChanged. The menu's done, save and cancel items are routed to the hooks, and the done
 * item's enabled state follows mDoneEnabled.
 */
package com.sec.knox.containeragent.lock.password;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

/**
 * Base of the password and lock screens. The Builders pass extraCancelable (false blocks back) and
 * extraBackWithCancelResult (back finishes with RESULT_CANCELED, otherwise it only moves the task
 * back); both default to true for screens started without them.
 */
public abstract class PasswordActivity extends Activity {

    /**
     * Only read in onPrepareOptionsMenu, so a change shows once Android prepares the menu again,
     * for example after invalidateOptionsMenu.
     */
    protected boolean mDoneEnabled = true;

    private boolean mCancelable = true;
    private boolean mBackWithCancelResult = true;

    private BroadcastReceiver mStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's own contents are ignored; the status is always fetched fresh for
            // container 1, on the main thread, which is where a receiver registered without a
            // handler runs.
            onStatusChanged(ContainerServiceAdapter.getInstance().getStatus(1));
        }
    };

    protected abstract void onDone();

    protected abstract void onCanceled();

    protected abstract void onStatusChanged(int status);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCancelable = getIntent().getBooleanExtra("extraCancelable", true);
        mBackWithCancelResult = getIntent().getBooleanExtra("extraBackWithCancelResult", true);

        // Registered for the whole life of the screen, so a change while it is covered still
        // closes it.
        registerReceiver(mStatusReceiver,
                new IntentFilter("com.samsung.enterprise.container_state_changed"),
                Context.RECEIVER_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mStatusReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The done item is looked up first and save only as a fallback, so only one of them is
        // toggled; a menu with neither is left as is.
        MenuItem done = menu.findItem(R.id.done);
        if (done == null) {
            done = menu.findItem(R.id.save);
        }
        if (done != null) {
            done.setEnabled(mDoneEnabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Done and save both end in onDone; ids not handled here go to super, whose return value
        // is passed on.
        if (id == R.id.done || id == R.id.save) {
            onDone();
            return true;
        } else if (id == R.id.cancel) {
            onCanceled();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // With extraCancelable false, back is swallowed whole and super.onBackPressed is never
        // called.
        if (!mCancelable) {
            return;
        }
        if (mBackWithCancelResult) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Keeps the activity alive and sets no result; true moves the task back even when this
            // is not its root activity.
            moveTaskToBack(true);
        }
    }

    protected void showAlertDialog(int titleRes, String msg) {
        // No dialog once finish has been called, for example after onStatusChanged has closed the
        // screen.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
