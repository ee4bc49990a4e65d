/*
 * Shows the about screen: the installed package version, the latest server version and an update
 * button, with the values cached in shared preferences through NetworkUtils. onCreate refills the
 * local-version cache when it holds "0" and may show a data-charge notice. When the network is up
 * and no download is running, onCreate also sends an AmzNetworkRequest whose callback writes the
 * server version and shows or hides the update button. onResume redraws from the cached
 * preferences and decides button visibility from the PREF_UPDATABLE flag, the download state and
 * whether the cached versions match. View fields and the activity reference are static, so the
 * request callback reaches the views of the most recently created instance.
 */
package com.sec.knox.containeragent.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.modechanger.ModeChanger;
import com.sec.knox.containeragent.network.NetworkUtils;
import com.sec.knox.containeragent.network.SystemMonitor;
import com.sec.knox.containeragent.network.executor.AmzRequestExecutor;
import com.sec.knox.containeragent.network.request.AmzNetworkRequest;
import com.sec.knox.containeragent.network.request.AmzNetworkRequestCallback;
import com.sec.knox.containeragent.upgrade.PackageUpgradeManager;

public class SettingsAboutActivity extends SecuredActivity {
    /**
     * Static views are overwritten by each onCreate, so they always point at the newest instance's
     * layout.
     */
    private static TextView textLocalVersion;
    private static TextView textServerVersion;
    private static LinearLayout llLatestVersion;
    private static LinearLayout llButtonUpdate;
    private static LinearLayout llCurrentVersion;

    /**
     * Set in onCreate and cleared in onDestroy. The request callback checks it before writing the
     * server version text.
     */
    private static Activity mActivity = null;

    /**
     * Last state of the checkbox. The popup is actually suppressed by the isChecked value stored
     * under Charge_Checked, not by this field.
     */
    private static boolean Donotshow_dialog = false;
    AmzNetworkRequest amzRequst = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = this;
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        SettingsMainActivity.addActivity(this);
        View layout = getLayoutInflater().inflate(R.layout.settings_about_activity, null);
        addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        llLatestVersion = (LinearLayout) findViewById(R.id.ll_latest_version);
        llCurrentVersion = (LinearLayout) findViewById(R.id.ll_current_version);
        textLocalVersion = (TextView) findViewById(R.id.current_version_num);
        textServerVersion = (TextView) findViewById(R.id.latest_version_num);
        llButtonUpdate = (LinearLayout) findViewById(R.id.update_layout);

        // A cached "0" is treated as no local version. The installed version of the download
        // package is read, then stored in both the package object and the preference.
        if (NetworkUtils.getSharedPreference(getApplicationContext(), "PREF_CURRENT_VERSION").equalsIgnoreCase(
                "0")) {
            llCurrentVersion.setVisibility(View.VISIBLE);
            String version = NetworkUtils.isPackageInstalled(SettingsAboutActivity.this, PackageUpgradeManager
                    .getInstance().getDownloadPackage().getPackageName());
            PackageUpgradeManager.getInstance().getDownloadPackage().setLocalVersion(version);
            // Reset Current version cache value.
            NetworkUtils.putSharedPreference(getApplicationContext(), "PREF_CURRENT_VERSION", version);

            // Shows the bare version here. onResume shows it again with
            // ContainerUtils.read_RO_BUILD_PDA() in parentheses, so a cached 2.1 becomes "2.1
            // (…)".
            updateCachedLocalVersionText(version);
        }

        if (SystemMonitor.isNetworkAvailable(getApplicationContext())) {
            String strNetworkType = SystemMonitor.getNetworkType(getApplicationContext());
            // Only the network type string "1", quote characters included, triggers the charge
            // popup. The popup does not block the version check that follows.
            if (strNetworkType.equalsIgnoreCase("\"1\"")) {
                showNetworkChargePopup();
            }

            // While PackageUpgradeManager reports a download, no request is sent and the screen
            // keeps only cached values.
            if (PackageUpgradeManager.getInstance().isDownloading()) {
                LOG.e("SettingsAboutActivity: Do not update server version while download is in progress");
            } else {
                doServerVersionCheck(getApplicationContext());
            }
        } else {
            LOG.e("SettingsAboutActivity: Network is not available.. do not server version");
        }
    }

    private void showNetworkChargePopup() {

        View networkLayout = LayoutInflater.from(this).inflate(R.layout.network_attention_dialog, null);
        final CheckBox doNotShowAgain = (CheckBox) networkLayout.findViewById(R.id.do_not_show);
        // The popup keeps appearing until OK is pressed with the checkbox ticked. Cancel stores
        // nothing, and OK with the box clear stores false.
        Boolean ChargeCheck = getSharedPreferences("Charge_Checked", Context.MODE_PRIVATE).getBoolean("isChecked", false);
        if (!ChargeCheck) {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.attention))
                    .setView(networkLayout)
                    .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Donotshow_dialog = doNotShowAgain.isChecked();
                            SharedPreferences p = getSharedPreferences("Charge_Checked", Context.MODE_PRIVATE);
                            SharedPreferences.Editor e = p.edit();
                            e.putBoolean("isChecked", Donotshow_dialog);
                            // commit writes synchronously, so the flag is on disk before the
                            // dialog closes.
                            e.commit();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared after super.onDestroy, so a late onSuccess skips the version text. It still sets
        // visibility on the static button layout.
        mActivity = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        setActionBarTitle(getResources().getString(R.string.pref_knox_about_knox));
        setTargetContext(this);

        String currentVersion = NetworkUtils.getSharedPreference(getApplicationContext(), "PREF_CURRENT_VERSION");
        // The build string is appended only when a real cached version exists, that is, one that
        // is non-null and not "0".
        if (currentVersion != null && !currentVersion.equalsIgnoreCase("0")) {
            updateCachedLocalVersionText(currentVersion + " (" + ContainerUtils.getInstance().read_RO_BUILD_PDA() + ")");
        }

        String latestVersion = NetworkUtils.getSharedPreference(getApplicationContext(), "PREF_LATEST_VERSION");
        // The raw cached latest version, without any build suffix, is what gets compared with
        // currentVersion below.
        if (!latestVersion.equalsIgnoreCase("0")) {
            updateCachedServerVersionText(latestVersion);
        }

        // PREF_UPDATABLE_TRUE alone does not show the button. A running download hides it, and
        // equal cached versions hide it and reset the flag. For example, current "2.1" and latest
        // "2.1" clear the flag, while "2.0" and "2.1" show the button.
        if ("PREF_UPDATABLE_TRUE".equalsIgnoreCase(NetworkUtils.getSharedPreference(getApplicationContext(),
                "PREF_UPDATABLE"))) {
            // Hide the update button while a download is in progress
            if (PackageUpgradeManager.getInstance().isDownloading()) {
                llButtonUpdate.setVisibility(View.GONE);
            } else if (currentVersion!=null && currentVersion.equalsIgnoreCase(latestVersion)) {
                NetworkUtils
                        .putSharedPreference(getApplicationContext(), "PREF_UPDATABLE", "PREF_UPDATABLE_FALSE");
                llButtonUpdate.setVisibility(View.GONE);
            } else {
                llButtonUpdate.setVisibility(View.VISIBLE);
            }
        } else {
            llButtonUpdate.setVisibility(View.GONE);
        }
    }

    public void doServerVersionCheck(Context context) {
        // onSuccess writes the server text only while an instance is alive, but always sets the
        // button visibility. onFailure only logs and changes nothing on screen.
        amzRequst = new AmzNetworkRequest(context, new AmzNetworkRequestCallback() {
            @Override
            public void onSuccess(AmzNetworkRequest request) {
                LOG.d("SettingsAboutActivity: amzRequst is done");
                if (mActivity != null) {
                    updateServerVersionText(request.getServerVersion());
                }
                // This callback does not write PREF_UPDATABLE. onResume reads that preference
                // rather than this result.
                boolean bResult = request.isUpdatable();
                if (bResult) {
                    LOG.d("SettingsAboutActivity: Update exists...");
                    llButtonUpdate.setVisibility(View.VISIBLE);
                } else {
                    LOG.d("SettingsAboutActivity: Nothing to update...");
                    llButtonUpdate.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(AmzNetworkRequest request) {
                LOG.e("SettingsAboutActivity: amzRequst is failed");
                if (mActivity != null)
                    LOG.e("AmzNetworkRequest Failed...Can not update version text..");
            }

        });
        LOG.d("SettingsAboutActivity: execute AmzNetworkRequest request.");
        new AmzRequestExecutor().execute(amzRequst);
    }

    public void updateCachedLocalVersionText(final String localVersion) {
        LOG.d("SettingsAboutActivity: updateCachedVersionTex( local=" + localVersion + " )");
        llCurrentVersion.setVisibility(View.VISIBLE);
        // Re-finds the view on this activity before posting, so the text lands in this instance's
        // layout.
        textLocalVersion = (TextView) findViewById(R.id.current_version_num);

        // runOnUiThread runs the Runnable at once when already on the UI thread, and otherwise
        // posts it there.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textLocalVersion.setText(localVersion);
            }
        });
    }

    public void updateCachedServerVersionText(final String serverVersion) {
        LOG.d("SettingsAboutActivity: updateCachedVersionTex( server=" + serverVersion + ")");
        llLatestVersion.setVisibility(View.VISIBLE);
        // Same re-lookup as the local variant, for the latest-version text.
        textServerVersion = (TextView) findViewById(R.id.latest_version_num);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textServerVersion.setText(serverVersion);
            }
        });
    }

    public void updateServerVersionText(final String serverString) {
        LOG.d("SettingsAboutActivity: updateServerVersionText( server=" + serverString + " )");
        // Unlike the cached variants, this method does not re-find the view. It writes to whatever
        // textServerVersion the last onCreate stored.
        llLatestVersion.setVisibility(View.VISIBLE);

        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textServerVersion.setText(serverString);
            }
        });
    }

    public void xmlOnClick(View view) {

        // Dispatches by view id, and ids not listed are ignored. After the update button starts
        // the download, onResume hides the button while PackageUpgradeManager reports it running.
        switch (view.getId()) {
            case R.id.btn_eula:
                Intent eula_intent = new Intent(this, SettingsEulaActivity.class);
                startActivity(eula_intent);
                break;

            case R.id.btn_licence:
                Intent licence_intent = new Intent(this, SettingsLicenceActivity.class);
                startActivity(licence_intent);
                break;

            case R.id.btn_update:
                ModeChanger.startDownloadProgress(getApplicationContext());
                break;
        }
    }
}
