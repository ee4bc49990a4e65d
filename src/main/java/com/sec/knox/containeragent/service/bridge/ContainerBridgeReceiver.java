/*
 * Translates system and container broadcasts into bridge work. State changes, the mode switch and
 * the two shortcut actions call ContainerBridgeProcess.ContainerBridgeModule with a trigger
 * string. Boot only starts ContainerBridgeService, while removal or uninstall stops that service
 * and resets the persisted SYNC_INIT_* flags. Actions are compared ignoring case, and anything
 * unmatched is logged and dropped.
 */
package com.sec.knox.containeragent.service.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.setupwizard.SetupWizardInstallService;
import com.sec.knox.containeragent.setupwizard.SetupWizardMainActivity;

public class ContainerBridgeReceiver extends BroadcastReceiver{

    Context mContext;
    Handler handler = new Handler();

    SharedPreferences firstInitPrefs = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String intentAction = intent.getAction();
        mContext = context;

        if(intentAction.equalsIgnoreCase("com.samsung.enterprise.container_state_changed")) {
            // State changes are dropped while the setup wizard's install service or main activity
            // reports running. The status check after that is repeated inside
            // ContainerBridgeModule, so both checks must pass.
            boolean bInstallServiceProgress = SetupWizardInstallService.isServiceRunning();
            boolean bSetupWizardMainActivityRunning = SetupWizardMainActivity.isSetupWizardMainActivityRunning();

            if(bInstallServiceProgress || bSetupWizardMainActivityRunning) {
                LOG.e("Bridge_Init: Skip Bridge Service.. bInstallServiceProgress = " + bInstallServiceProgress
                + ", bSetupWizardMainActivityRunning = " + bSetupWizardMainActivityRunning);
            } else {
                if(ContainerServiceAdapter.getInstance().getStatus(1)
                    == 91) {
                    LOG.v("Bridge_Init: onReceive() INTENT_ENTERPRISE_CONTAINER_STATUS_CHANGED");
                    ContainerBridgeProcess.ContainerBridgeModule(mContext, "status_changed");
                }
            }
        }
        else if(intentAction.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
            // On boot the service starts when the status is 90, not the 91 that gates every
            // ContainerBridgeModule call, and no sync routine runs here.
            if(ContainerServiceAdapter.getInstance().getStatus(1)
                ==  90) {
                mContext.startService(new Intent(".service.bridge.ContainerBridgeService"));
            }
        }
        else if(intentAction.equalsIgnoreCase("com.sec.knox.containersettings.changemode")) {
            // The extra defaults to false, so a mode-change broadcast without it, or with false,
            // does nothing.
            boolean bGotoKnoxMode = intent.getBooleanExtra("com.sec.knox.containersettings.knox.mode", false);
            if(bGotoKnoxMode) {
                LOG.v("Bridge_Init: onReceive() CONTAINER_CHANGE_MODE_INTENT bGotoKnoxMode==true ");
                ContainerBridgeProcess.ContainerBridgeModule(mContext, "change_mode_to_knox");
            }
        }
        else if(intentAction.equalsIgnoreCase("com.sec.knox.containeragent.bridge.shortcut_calendar")){
            // The shortcut actions have no gate of their own here; the status check in
            // ContainerBridgeModule alone decides whether the sync runs.
            ContainerBridgeProcess.ContainerBridgeModule(mContext, "shortcut_to_knox_calendar");
        }
        else if(intentAction.equalsIgnoreCase("com.sec.knox.containeragent.bridge.shortcut_contacts")){
            ContainerBridgeProcess.ContainerBridgeModule(mContext, "shortcut_to_knox_contacts");
        }
        else if(intentAction.equalsIgnoreCase("enterprise.container.remove.progress")
                || intentAction.equalsIgnoreCase("enterprise.container.uninstalled")) {
            mContext.stopService(new Intent(".service.bridge.ContainerBridgeService"));
            // The literal name equals ContainerBridgeDefine.PREF_NAME. All eight SYNC_INIT_* keys
            // are set false in one commit, while the in-memory static flags of
            // ContainerBridgeDefine keep their values.
            firstInitPrefs = mContext.getSharedPreferences("DB_BRIDGE_INIT_SYNC", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor_stop = firstInitPrefs.edit();
            editor_stop.putBoolean("SYNC_INIT_START", false);
            editor_stop.putBoolean("SYNC_INIT_COMPLETE", false);
            editor_stop.putBoolean("SYNC_INIT_CALL_LOG", false);
            editor_stop.putBoolean("SYNC_INIT_CALENDAR", false);
            editor_stop.putBoolean("SYNC_INIT_CONTACTS", false);
            editor_stop.putBoolean("SYNC_INIT_CALL_LOG_START", false);
            editor_stop.putBoolean("SYNC_INIT_CALENDAR_START", false);
            editor_stop.putBoolean("SYNC_INIT_CONTACTS_START", false);
            editor_stop.commit();
            LOG.v("Bridge_Init: Stop DB Bridge Service and change shared_pref");
        }
        else {
            LOG.v("Bridge_Init: nothing to care for this itent " + intentAction);
        }
    }
}
