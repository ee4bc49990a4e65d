/*
 * Handles two broadcasts about the license key: a status result and a validating notice. For a
 * status result it reads the status of container 1 and, from that status and the received code,
 * either continues container creation, cancels it with a message dialog, switches to the home
 * mode, or shows the locked screen. The code is then stored through KLMSUtils. While the container
 * status is -1, the status stored earlier decides what code 90 does. Only a stored -1, set when a
 * check intent was sent, moves creation forward. The validating broadcast just opens the locked
 * screen.
 */
package com.sec.knox.containeragent.klms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerActivityManager;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.lock.password.ContainerKLMSLockedActivity;
import com.sec.knox.containeragent.modechanger.ModeChanger;
import com.sec.knox.containeragent.network.MessageDialogActivity;
import com.sec.knox.containeragent.network.NetworkUtils;
import com.sec.knox.containeragent.network.SystemMonitor;

public class KLMSStateReceiver extends BroadcastReceiver {

    String TAG = "KLMSStateReceiver: ";

    public KLMSStateReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equalsIgnoreCase("com.sec.knox.containeragent.klms.licensekey.status")) {
            // A missing extra gives -1000, the same value getKLMSLicenseStatus returns when
            // nothing is stored.
            int code = intent.getIntExtra("code", -1000);
            // The id is only logged; the container status below is always read for container 1.
            int id = intent.getIntExtra("container_id", 1);
            int containerStatus = ContainerServiceAdapter.getInstance().getStatus(1);
            LOG.d(TAG + "receiving INTENT_CONTAINERAGENT_FROM_KLMS_LICENSEKEY_STATUS code = " + code + ", container id = " + id + ", container status = " + containerStatus);
            // A container status other than -1, 82, 90 or 91 matches no case, so only the store
            // after the switch runs.
            switch (containerStatus) {
                case -1:
                    // Code 90 is the one status isLicenseKeyValid accepts; any other code takes
                    // the cancel branch below.
                    if (code == 90) {
                        // The stored status is read before this code overwrites it. It is -1 only
                        // after sendKLMSIntent sent a check. Example: nothing stored gives -1000,
                        // so code 90 is saved and creation does not move on.
                        if (KLMSUtils.getInstance().getKLMSLicenseStatus(context) == -1000) {
                            LOG.e(TAG + "Current state: KLMS_LICENSEKEY_VAILDATE_DEFAULT... status...just save validation result");
                            KLMSUtils.getInstance().setKLMSLicenseStatus(context, code);
                        } else if (KLMSUtils.getInstance().getKLMSLicenseStatus(context) == -1) {
                            LOG.e(TAG + "Current state: KLMS_LICENSEKEY_VAILDATE_INPROGRESS... show next activity,,download start!!");
                            KLMSUtils.getInstance().setKLMSLicenseStatus(context, code);
                            // A null extra leads to the install paths below. The literal
                            // "kad_url_error" cancels creation through showErrorPopup. Any other
                            // value is saved as the URL before moving to the next activity.
                            String gslbAmzurl = intent.getStringExtra("kad_url");
                            if (gslbAmzurl != null) {
                                if (gslbAmzurl.equalsIgnoreCase("kad_url_error")) {
                                    showErrorPopup(context);
                                } else {
                                    ContainerUtils.getInstance().setGSLBamzurl(gslbAmzurl, context);
                                    ContainerActivityManager.getInstance().moveNextActivity(context, null);
                                }
                            } else {
                                LOG.e(TAG + "On-premise url does not exist or KNOX is preload. Go to EULA");
                                // The installer service is tried first. Without it, storage is
                                // checked before the network, and either check failing cancels
                                // creation.
                                if (NetworkUtils.isKnoxAppsInstallerInstalled(context)) {
                                    LOG.d(TAG + "start startKnoxAppsInstallerService");
                                    NetworkUtils.startKnoxAppsInstallerService(context, true);
                                } else if (ContainerUtils.getInstance().isStorageAvailable()) {
                                    if (SystemMonitor.isNetworkAvailable(context)) {
                                        LOG.e("NetworkType = " + SystemMonitor.getNetworkType(context));
                                        LOG.e(TAG + "Network is Wifi or MobileNetwork");
                                        // The download is started by an implicit service intent
                                        // that names only an action.
                                        context.startService(new Intent("com.sec.knox.containeragent.network.bgdownload.start"));
                                    } else {
                                        LOG.e(TAG + "Network is Off");
                                        // The dialog type selects the message. Here 0 is shown,
                                        // and the insufficient-storage branch shows 4.
                                        Intent myintent = new Intent(context, MessageDialogActivity.class);
                                        myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        myintent.putExtra("TYPE", 0);
                                        context.startActivity(myintent);
                                        // The pending request id comes from the saved creation
                                        // settings. It is cancelled, then those settings are
                                        // removed.
                                        int requestID = ContainerUtils.getInstance().getContainerCreationSettings(context, "requestid");
                                        ContainerServiceAdapter.getInstance().cancelCreateContainer(requestID);
                                        ContainerUtils.getInstance().removeContainerCreationSettings(context);
                                    }
                                } else {
                                    LOG.e(TAG + "Not enough memory... Cancel Container");
                                    {
                                        int requestID = ContainerUtils.getInstance().getContainerCreationSettings(context, "requestid");
                                        ContainerServiceAdapter.getInstance().cancelCreateContainer(requestID);
                                        ContainerUtils.getInstance().removeContainerCreationSettings(context);
                                        Intent myintent = new Intent(context, MessageDialogActivity.class);
                                        myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        myintent.putExtra("TYPE", 4);
                                        context.startActivity(myintent);
                                    }
                                }
                            }
                        } else {
                            LOG.d(TAG + "Current state: " + KLMSUtils.getInstance().getKLMSLicenseStatus(context) + " NOW KLMS STATE IS SUCCESS");
                            KLMSUtils.getInstance().setKLMSLicenseStatus(context, code);
                        }
                    } else {
                        // Reached for every code except 90, such as -1000 when the broadcast
                        // carried no code.
                        LOG.e(TAG + "KLMS response is invalid.. show KLMS error activity and cancel container");
                        KLMSUtils.getInstance().setKLMSLicenseStatus(context, code);
                        int requestID = ContainerUtils.getInstance().getContainerCreationSettings(context, "requestid");
                        ContainerServiceAdapter.getInstance().cancelCreateContainer(requestID);
                        ContainerUtils.getInstance().removeContainerCreationSettings(context);
                        // Closes any open locked screen, then starts it anew. NEW_TASK is required
                        // because a receiver's context has no activity task.
                        ContainerKLMSLockedActivity.finishContainerKLMSLockedActivity(context);
                        Intent alertIntent = new Intent();
                        alertIntent.setClassName("com.sec.knox.containeragent", "com.sec.knox.containeragent.lock.password.ContainerKLMSLockedActivity");
                        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(alertIntent);
                    }
                    break;
                // Statuses 82 and 90 are handled alike. Code 90 closes the locked screen and
                // switches to the home mode. Any other code reopens the locked screen.
                case 82:
                case 90:
                    KLMSUtils.getInstance().setKLMSLicenseStatus(context, code);
                    if (code == 90) {
                        ContainerKLMSLockedActivity.finishContainerKLMSLockedActivity(context);
                        ModeChanger.changeToKnoxHome(context);
                    } else {
                        ContainerKLMSLockedActivity.finishContainerKLMSLockedActivity(context);
                        Intent alertIntent = new Intent();
                        alertIntent.setClassName("com.sec.knox.containeragent", "com.sec.knox.containeragent.lock.password.ContainerKLMSLockedActivity");
                        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(alertIntent);
                    }
                    break;
                // For status 91, code 90 changes nothing here beyond the store after the switch.
                case 91:
                    if (code != 90) {
                        // re-lock container immediately
                        ContainerServiceAdapter.getInstance().setPasswordTimeoutImmediately(1);
                        ContainerKLMSLockedActivity.finishContainerKLMSLockedActivity(context);
                        KLMSUtils.getInstance().setKLMSLicenseStatus(context, code);
                        Intent alertIntent = new Intent();
                        alertIntent.setClassName("com.sec.knox.containeragent", "com.sec.knox.containeragent.lock.password.ContainerKLMSLockedActivity");
                        alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(alertIntent);
                    }
                    break;
            }
            // the received code is always stored, whatever the container state
            KLMSUtils.getInstance().setKLMSLicenseStatus(context, code);
        } else if (action.equalsIgnoreCase("com.sec.knox.containeragent.klms.licensekey.validating")) {
            // The validating notice only shows the screen; the stored status is left as it is.
            LOG.d(TAG + "receiving INTENT_CONTAINERAGENT_FROM_KLMS_LICENSEKEY_VALIDATING... show screen : " + KLMSUtils.getInstance().getKLMSLicenseStatus(context));
            Intent alertIntent = new Intent();
            alertIntent.setClassName("com.sec.knox.containeragent", "com.sec.knox.containeragent.lock.password.ContainerKLMSLockedActivity");
            alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(alertIntent);
        }
    }

    /**
     * Cancels the pending creation request, clears its settings and shows message dialog type 9.
     * It is used only when the URL extra equals the error marker.
     */
    private void showErrorPopup(Context context) {
        int requestID = ContainerUtils.getInstance().getContainerCreationSettings(context, "requestid");
        ContainerServiceAdapter.getInstance().cancelCreateContainer(requestID);
        ContainerUtils.getInstance().removeContainerCreationSettings(context);
        Intent myintent = new Intent(context, MessageDialogActivity.class);
        myintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        myintent.putExtra("TYPE", 9);
        context.startActivity(myintent);
    }
}
