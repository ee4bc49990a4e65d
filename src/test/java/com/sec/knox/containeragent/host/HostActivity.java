package com.sec.knox.containeragent.host;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Android hands an activity's result to its caller when the activity finishes, so a setResult
 * after finish() changes nothing; Robolectric reads the result later. The host keeps the one set
 * at finish().
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {
    private boolean mFinished;
    private int mResultCode;
    private Intent mResultData;

    @Implementation
    @Override
    protected void finish() {
        // Only the first finish() records the result, so a setResult and a second finish()
        // afterwards leave the recorded one unchanged.
        if (!mFinished) {
            mFinished = true;
            mResultCode = getResultCode();
            mResultData = getResultIntent();
        }
        super.finish();
    }

    /**
     * Before any finish() this is simply the current result.
     */
    int finishedResultCode() {
        return mFinished ? mResultCode : getResultCode();
    }

    Intent finishedResultData() {
        return mFinished ? mResultData : getResultIntent();
    }
}
