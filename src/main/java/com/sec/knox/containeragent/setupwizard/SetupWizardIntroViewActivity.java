/*
 * Shows the introduction step of the container setup wizard and moves the user forward or back
 * through ContainerActivityManager. For container type 2 it hides the lock-timeout area and the
 * previous button, and Back just closes the screen. For other types, Back and the previous button
 * both move to the previous activity and then finish this one. Next records a verification type
 * chosen from nLockType before advancing. The window is marked secure, so its contents are kept
 * out of screenshots.
 */
package com.sec.knox.containeragent.setupwizard;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerActivityManager;

public class SetupWizardIntroViewActivity extends SetupWizardTitleWindow {

    final int MAX_TIMEOUT_ITEM = 6;
    final int MAX_TYPE_ITEM = 2;

    private int nLockType;
    private RelativeLayout lLockTimeout;
    private CharSequence[] itemsTimeout = new CharSequence[MAX_TIMEOUT_ITEM];
    private int[] timeout = new int[MAX_TIMEOUT_ITEM];

    private CharSequence[] itemsLockType = new CharSequence[MAX_TYPE_ITEM];
    private int[] locktype = new int[MAX_TYPE_ITEM];

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a Back press navigates, so holding the key does not step back
        // repeatedly. super.onKeyDown still runs afterwards for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Container type 2 has no previous step
            if(ContainerUtils.getInstance().getContainerType() == 2)
                finish();
            else {
                ContainerActivityManager.getInstance().movePreviousActivity(getApplicationContext(), this);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setupwizard_intro_view);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setEventCallBack();
        if(ContainerUtils.getInstance().getContainerType() == 2) {
            lLockTimeout = (RelativeLayout) findViewById(R.id.bt_setupwizard_timeout);
            lLockTimeout.setVisibility(View.INVISIBLE);
        } else
            setLockTimeoutButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        /* Add this title for setupwizard message */
        setActionBarTitle(getString(R.string.str_knox));
        setTargetContext(this);
    }

    private void setLockTimeoutButton() {
    }

    private void setEventCallBack() {
        LinearLayout btnNext = (LinearLayout) findViewById(R.id.btn_disclaimer_next);
        LinearLayout btnPrevious = (LinearLayout) findViewById(R.id.btn_disclaimer_previous);
        if(ContainerUtils.getInstance().getContainerType() == 2) {
            btnPrevious.setClickable(false);
            btnPrevious.setVisibility(View.GONE);
        } else {
            btnPrevious.setClickable(true);
            btnPrevious.setVisibility(View.VISIBLE);
        }
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // nLockType is never assigned in this class, so it keeps its default of 0 and Next
                // selects password mode. Any value other than 0 or 1 would leave the verification
                // type unchanged.
                if (nLockType == 0) {
                    // Set Password mode.
                    ContainerUtils.getInstance().setVerificationType(0);
                } else if (nLockType == 1) {
                    // Set PIN mode.
                    ContainerUtils.getInstance().setVerificationType(1);
                }
                ContainerActivityManager.getInstance().moveNextActivity(getApplicationContext(), SetupWizardIntroViewActivity.this);
                // This screen is finished after each move, so it is not left on the back stack
                // behind the next step.
                finish();
            }
        });

        btnPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContainerActivityManager.getInstance().movePreviousActivity(getApplicationContext(), SetupWizardIntroViewActivity.this);
                finish();
            }
        });
    }
}
