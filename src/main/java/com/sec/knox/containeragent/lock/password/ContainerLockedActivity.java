/*
 * Screen shown while the container is locked; the OK button finishes it. When the container status
 * moves away from 95, it finishes with result 9999 so the starter can re-check. Builder starts it
 * for result with its two flags as extras and returns the request code used.
 */
package com.sec.knox.containeragent.lock.password;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.sec.knox.containeragent.R;

/**
 * 
 * Screen shown while the container is locked.
 * 
 * 
 */
public class ContainerLockedActivity extends PasswordActivity {
    private Button btn_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.locked_template);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // The listener is attached again on each resume, to the button found in locked_template.
        btn_ok = (Button) findViewById(R.id.lock_btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        // Clearing the menu and returning true leaves the options menu empty.
        menu.clear();
        return true;
    }

    @Override
    protected void onDone() {

    }

    @Override
    protected void onCanceled() {

    }

    @Override
    protected void onStatusChanged(int state) {
        // Example: the status changes from 95 to 91, so result 9999 is set and the screen closes.
        // ApplicationPasswordActivity then relaunches and, for 91, returns RESULT_OK to its
        // caller.
        if (state != 95) {
            setResult(9999);
            finish();
        }
    }

    /**
     * Helper class to start container lock screen
     * 
     * example :
     * 
     * <code>
     *    Builder b = new Builder(this, REQUEST_CODE);
     *    b.setCancelable(false);  // block back key
     *    b.setBackWithCancelResult(true);
     *    b.launch();
     * </code>
     * 
     */
    public static class Builder {
        private Activity mActivity;
        private int mRequestCode;
        private boolean mSetCancelable;
        private boolean mSetBackWithCancelResult;

        public Builder(Activity activity, int requestCode) {
            mSetCancelable = true;
            mSetBackWithCancelResult = true;
            mActivity = activity;
            mRequestCode = requestCode;
        }

        public void setCancelable(boolean isSet) {
            mSetCancelable = isSet;
        }

        public void setBackWithCancelResult(boolean isSet) {
            mSetBackWithCancelResult = isSet;
        }

        /**
         * Returns the request code so the caller can store it and later match or close this
         * screen.
         */
        public int launch() {
            Intent intent = buildIntent();
            mActivity.startActivityForResult(intent, mRequestCode);
            return mRequestCode;
        }

        private Intent buildIntent() {
            Intent intent = new Intent(mActivity, ContainerLockedActivity.class);
            intent.putExtra("extraCancelable", mSetCancelable);
            intent.putExtra("extraBackWithCancelResult", mSetBackWithCancelResult);
            return intent;
        }
    }
}
