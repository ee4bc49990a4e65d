package com.sec.knox.containeragent.lock.password;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

/**
 * Custom TextView for current PIN / Password which can show<br>
 * 1) current PIN information<br>
 * 2) attempt remainder status<br>
 * 3) Failure message after confirming mismatch
 *
 */
public class CurrentPasswordTextView extends TextView {
    
    private String mTextBasic;
    private String mTextAttemptRemainder;
    private String mTextFailed;
    private Handler mHandler;
    private Object mToken;

    public CurrentPasswordTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        Resources res = context.getResources();
        mTextBasic = res.getString(R.string.container_password_message);
        mTextAttemptRemainder = res.getString(R.string.n_attempt_remained);
        mTextFailed = res.getString(R.string.incorrect_password_try_again);
        
        // The view itself is the token, so removeCallbacksAndMessages drops only the reset this
        // view posted, even on a shared handler.
        mToken = this;
        // Text from the layout replaces the resource default when the view is inflated.
        setBasicText(getText().toString());
    }
    
    /**
     * set basic text (default)
     */
    public void setBasicText(String str) {
        mTextBasic = str;
        setBasicText();
    }
    
    /**
     * handler to manage timed events (for failure message)
     * recommended to register when using this view.
     * @param handler
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }
    
    /**
     * Set display to basic text
     */
    public void setBasicText() {
        // Cancels any pending failure reset, so it cannot overwrite this text later.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(mToken);
        }
        setText(mTextBasic);
    }
    
    /**
     * Set display to attempt remainder text
     */
    public void setAttemptRemainderText() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(mToken);
        }
        int maxCount = getMaxFailedCount();
        if (maxCount <= 0) {
            // A non-positive maximum is treated as 10; for example, 3 failures show 7 remaining.
            // The result can go negative if failures exceed the maximum.
            maxCount = 10; // default
        }
        int remained = maxCount - getFailedCount();
        // mTextAttemptRemainder must hold one integer format placeholder.
        setText(String.format(mTextAttemptRemainder, remained));
    }
    
    /**
     * Set display to failed text
     */
    public void setFailed() {
        setFailed(3000L);
    }
    
    /**
     * Set display to failed text and reset display after (ms)
     * @param delay in ms unit
     */
    public void setFailed(long delay) {
        setText(mTextFailed);
        // Without a handler the failure text stays until another setter runs.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(mToken);
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    setText(mTextBasic);
                }
            }, mToken, SystemClock.uptimeMillis() + delay);
        }
    }
    
    private int getFailedCount() {
        return ContainerServiceAdapter.getInstance().getCurrentFailedPasswordAttempts(1);
    }
    
    private int getMaxFailedCount() {
        return ContainerServiceAdapter.getInstance().getMaximumFailedPassword(1, null);
    }
}
