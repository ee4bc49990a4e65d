/*
 * Lists the accounts from ContainerServiceAdapter.getKnoxAccountInfo(1) as dialog preferences,
 * each showing whether the account is locked. The list is rebuilt from scratch on every resume,
 * and mAccountInfo mirrors the entries on screen. Confirming an entry's dialog flips that
 * account's lock through the adapter, then re-reads the actual state to redraw the entry.
 */
package com.sec.knox.containeragent.settings;

import android.accounts.Account;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.WindowManager;

import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SettingsKnoxAccountActivity extends SecuredActivity {

    List<AccountInfoPreference> mAccountInfo = new ArrayList<AccountInfoPreference>();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        SettingsMainActivity.addActivity(this);
        // The XML items are removed right away, so the screen holds only the account entries that
        // onResume adds.
        addPreference(R.xml.settings_main_preference);
        clearPreferences();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateAccountInfo();
        // mAccountInfo is set at construction and never reassigned, so in practice only the empty
        // case logs.
        if (mAccountInfo == null || mAccountInfo.size() == 0) {
            Log.e("SettingsKnoxAccountActivity", "No account");
        }
    }

    private void clearPreferences() {
        getPreferenceScreen().removeAll();
        mAccountInfo.clear();
    }

    private void updateAccountInfo() {
        // Clearing first keeps accounts from appearing twice after repeated resumes.
        clearPreferences();

        List<Account> accounts = getKnoxAccountInfo();
        if (accounts != null && accounts.size() != 0) {
            boolean isLocked;
            for (Iterator<Account> iter = accounts.iterator(); iter.hasNext();) {
                Account account = iter.next();
                isLocked = isLockedKnoxAccount(account);
                // With null attrs the preference uses its defaults. Each account's lock state is
                // fetched before its views are set.
                AccountInfoPreference info = new AccountInfoPreference(this, null);
                info.account = account;
                info.isLocked = isLocked;
                info.updateViews();
                mAccountInfo.add(info);
                getPreferenceScreen().addPreference(info);
            }
        }
    }

    private List<Account> getKnoxAccountInfo() {
        return ContainerServiceAdapter.getInstance().getKnoxAccountInfo(1);
    }

    private boolean isLockedKnoxAccount(android.accounts.Account account) {
        return ContainerServiceAdapter.getInstance().isLockedKnoxAccount(1,
                account);
    }

    private void setLockedKnoxAccount(Account account, boolean lockAccounts) {
        ContainerServiceAdapter.getInstance().setLockedKnoxAccount(1, account,
                lockAccounts);
    }

    /**
     * Preference showing a Knox account that toggles its lock state from a dialog.
     */
    class AccountInfoPreference extends DialogPreference {

        public Account account;
        /**
         * The default true is overwritten from the adapter in updateAccountInfo before the first
         * updateViews.
         */
        public boolean isLocked = true;

        public AccountInfoPreference(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public String toString() {
            return (account != null ? account.name : super.toString());
        }

        /**
         * account must be set before this call. The dialog offers the opposite action: a locked
         * account gets the unlock title and message, an unlocked one the lock title and message.
         */
        public void updateViews() {
            setTitle(account.name);
            if (isLocked) {
                setDialogTitle(R.string.unlock_account);
                setDialogMessage(R.string.unlock_account_msg);
                setSummary(R.string.account_locked);
            } else {
                setDialogTitle(R.string.lock_account);
                setDialogMessage(R.string.lock_account_msg);
                setSummary(R.string.account_unlocked);
            }
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            super.onClick(dialog, which);

            // Only the positive button acts. The state is read back after the write rather than
            // assumed to be !isLocked, so a refused change still shows the real state.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                setLockedKnoxAccount(account, !isLocked);
                isLocked = isLockedKnoxAccount(account);
                updateViews();
            }
        }
    }
}
