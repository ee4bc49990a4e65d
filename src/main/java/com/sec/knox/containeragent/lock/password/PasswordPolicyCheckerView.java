/*
 * Builds the text of a label from a list of policy entries, where each entry yields a message or
 * null. The constructor fills the list and then calls updateText. updateText joins every non-null
 * message with newlines, sets the text, and hides the view when nothing was joined. The one entry
 * asks the shared service instance for a minimum password length and, when that length is
 * positive, formats a string resource with it.
 */
package com.sec.knox.containeragent.lock.password;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * PasswordPolicyCheckerView
 * This shows current password policy.
 */
public class PasswordPolicyCheckerView extends TextView {

    private Context context;
    private ArrayList<PasswordPolicy> policyList = new ArrayList<PasswordPolicy>();

    /**
     * This is the constructor used when the view is inflated from XML. The list must be filled
     * before updateText runs, so the label already shows the current policy when it first appears.
     */
    public PasswordPolicyCheckerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        makePolicyList();
        updateText();
    }

    /**
     * Update text when password policy is changed
     */
    public void updateText() {
        Iterator<PasswordPolicy> iter = policyList.iterator();
        StringBuilder sb = new StringBuilder();
        // concatenate password policy texts
        while (iter.hasNext()) {
            PasswordPolicy policy = iter.next();
            String policyMessage = policy.getPolicyMessage();
            if (policyMessage != null) {
                // A newline is added only between messages. With two messages the text is the
                // first message, a newline, then the second, with no leading or trailing break.
                if (sb.toString() != null && !sb.toString().equals("")) {
                    sb.append("\n");
                }
                sb.append(policyMessage);
            }
        }

        String text = sb.toString();
        // Empty text means no policy message applies. GONE, unlike INVISIBLE, also frees the space
        // the label would take in the layout.
        if (text != null && !text.equals("")) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
        setText(text);
    }

    /**
     * Add entity classes of password policy list as policy change
     */
    private void makePolicyList() {
        policyList.add(new PsaawordMinimumLengthPolicy());
    }

    /**
     * Passwod policy entity classes
     */
    abstract class PasswordPolicy {
        protected abstract String getPolicyMessage();
    }

    /**
     * Minimum length of password policy entity class
     */
    class PsaawordMinimumLengthPolicy extends PasswordPolicy {

        @Override
        protected String getPolicyMessage() {
            ContainerServiceAdapter service = ContainerServiceAdapter.getInstance();

            int minLength = service.getPasswordMinimumLength(1);
            // A length of 0 or less gives null, which updateText skips. A length of 6 formats the
            // resource with 6.
            return (minLength > 0 ? String.format(context.getResources().getString(R.string.password_must_contain_at_least_chracters), minLength) : null);
        }
    }
}
