/*
 * Lock screen shown when the license check fails. It displays the error text from KLMSUtils and
 * finishes on the OK button or when the license status reads 90. It also finishes with result 9999
 * when the container status leaves 91 or the license key becomes invalid. A static reference to
 * the live instance lets finishContainerKLMSLockedActivity close it from other code. Builder
 * starts it for result and passes its two flags as extras.
 */
package com.sec.knox.containeragent.lock.password;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.klms.KLMSUtils;

public class ContainerKLMSLockedActivity extends PasswordActivity{
    private Button btn_ok;
    /**
     * Set in onCreate and cleared in onDestroy. It holds only the latest instance, so an older one
     * left open can no longer be reached through it.
     */
    public static Activity mActivity = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.klmslocked_template);
        mActivity = this;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        TextView tv_help = (TextView) findViewById(R.id.textViewConfirmPassword);
        // The error text is fetched again on every resume, so it follows the current license
        // state.
        tv_help.setText(KLMSUtils.getInstance().getKLMSErrorText(this.getApplicationContext()));

        btn_ok = (Button) findViewById(R.id.lock_btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                finish();
            }
        });
        // A status of -1 shows the progress circle and hides OK, so the user cannot dismiss the
        // screen while waiting. A status of 90 closes the screen at once.
        if (KLMSUtils.getInstance().getKLMSLicenseStatus(getApplicationContext()) == -1) {

            ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressCircleInstall);
            progressBar.setVisibility(View.VISIBLE);

            btn_ok.setVisibility(View.INVISIBLE);

            
        } else if(KLMSUtils.getInstance().getKLMSLicenseStatus(getApplicationContext()) == 90){
            LOG.d("ContainerKLMSLockedActivity: currently license is okay.. finish this activity... ");
            finish();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mActivity = null;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
        // Clearing the menu and returning true leaves the options menu empty.
        menu.clear();
        return true;
    }

    /**
     * No extra work is done on completion or cancel.
     */
    @Override
    protected void onDone() {

    }

    @Override
    protected void onCanceled() {

    }

    public static void finishContainerKLMSLockedActivity(Context context) {
        LOG.d("ContainerKLMSLockedActivity: finishContainerKLMSLockedActivity = " + mActivity);
        if (mActivity != null)
            mActivity.finish();
    }

    @Override
    protected void onStatusChanged(int state) {
        // Example: a state of 95, or a license key that turns invalid while the state is 91, sets
        // result 9999. ApplicationPasswordActivity reacts to that result by running launch again.
        if (state != 91 || !KLMSUtils.getInstance().isLicenseKeyValid(getApplicationContext())) {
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
            // Both flags default to true when their setters are not called.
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
         * Unlike ContainerLockedActivity.Builder, this returns nothing, so the caller must record
         * the request code itself.
         */
        public void launch() {
            Intent intent = buildIntent();
            mActivity.startActivityForResult(intent, mRequestCode);
        }

        private Intent buildIntent() {
            Intent intent = new Intent(mActivity, ContainerKLMSLockedActivity.class);
            intent.putExtra("extraCancelable", mSetCancelable);
            intent.putExtra("extraBackWithCancelResult", mSetBackWithCancelResult);
            return intent;
        }
    }

}
