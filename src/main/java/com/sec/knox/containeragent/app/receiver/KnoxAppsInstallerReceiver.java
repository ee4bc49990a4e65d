/*
 * Reacts to the finish or failure of the installer copy step during container creation. On
 * success, and only while getStatus(1) returns -1, it stores the version from the intent and
 * registers the saved request and admin ids with ContainerCreationInfo. It then saves a build
 * number if none is stored, sets container type 2 and advances ContainerActivityManager. On
 * failure it cancels the pending creation, starts an uninstall of the installer package and
 * deletes the stored creation settings.
 */
package com.sec.knox.containeragent.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerActivityManager;
import com.sec.knox.containeragent.core.ContainerCreationInfo;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.network.NetworkUtils;
import com.sec.knox.containeragent.network.executor.UninstallExecutor;
import com.sec.knox.containeragent.network.request.UninstallRequest;
import com.sec.knox.containeragent.network.request.UninstallRequestCallback;

public class KnoxAppsInstallerReceiver extends BroadcastReceiver {
    String TAG = "KnoxAppsInstallerReceiver: ";

    @Override
    public void onReceive(Context context, Intent i) {
        String action = i.getAction();

        if (action
                .equalsIgnoreCase("com.sec.android.app.ContainerAppPackageInstaller.con_app_install_finished")) {
            LOG.d(TAG + "con-app copied complete");
            // With any other status the success broadcast is ignored entirely, so nothing is
            // stored or advanced.
            if (ContainerServiceAdapter.getInstance().getStatus(1) == -1) {

                int requestID = ContainerUtils.getInstance()
                        .getContainerCreationSettings(context, "requestid");
                String versionInfo = i.getStringExtra("version.info");
                LOG.d(TAG + "CopyCompletion -> requestID=" + requestID
                        + ", versionInfo=" + versionInfo);

                // Both a "version.info" extra and a nonzero request id are required. A zero
                // request id read from the creation settings skips the whole success path,
                // including the move to the next activity.
                if ((versionInfo != null) && (requestID != 0)) {
                    NetworkUtils.putSharedPreference(context,
                            "PREF_CURRENT_VERSION", versionInfo);
                    int adminUID = ContainerUtils.getInstance()
                            .getContainerCreationSettings(context, "admin");

                    LOG.e(TAG + "rID = " + requestID + ", adminUID = "
                            + adminUID);

                    // The ids are registered before moveNextActivity, so they are already set when
                    // the next activity is started.
                    ContainerCreationInfo.setRequetedInfo(requestID, adminUID);

                    // Only an empty saved build number triggers reading the current one through
                    // read_RO_BUILD_PDA and saving it. A non-empty saved value is kept unchanged.
                    if (ContainerUtils.getInstance()
                            .getDeviceBuildNumber(context)
                            .equalsIgnoreCase("")) {
                        String BNO = ContainerUtils.getInstance()
                                .read_RO_BUILD_PDA();
                        LOG.d(TAG + "BNO info is NULL... save it:" + BNO);
                        ContainerUtils.getInstance().setDeviceBuildNumber(
                                context, BNO);
                    }
                    ContainerUtils.getInstance().setContainerType(2);
                    ContainerActivityManager
                            .getInstance()
                            .moveNextActivity(context, null);
                }
            }
        } else if (action
                .equalsIgnoreCase("com.sec.android.app.ContainerAppPackageInstaller.con_app_install_failed")) {
            LOG.d(TAG + "con-app copied failed");
            // The request id is read before removeContainerCreationSettings deletes those settings
            // at the end, so cancelCreateContainer still receives the saved value.
            int requestID = ContainerUtils.getInstance()
                    .getContainerCreationSettings(context, "requestid");
            ContainerServiceAdapter.getInstance().cancelCreateContainer(
                    requestID);

            UninstallRequest uiRequest = new UninstallRequest(context,
                    "com.sec.knox.knoxappsinstaller",
                    new UninstallRequestCallback() {
                        @Override
                        public void onSuccess(UninstallRequest request) {
                            LOG.i(TAG + "UninstallRequest: (onSuccess) "
                                    + request.getPackageName());
                        }

                        @Override
                        public void onFailure(UninstallRequest request) {
                            LOG.e(TAG + "UninstallRequest: (onFailure) "
                                    + request.getPackageName());
                        }
                    });
            new UninstallExecutor().execute(uiRequest);

            // The settings are removed whatever the uninstall later reports, since that result
            // reaches only the logging callbacks.
            ContainerUtils.getInstance().removeContainerCreationSettings(
                    context);
        }
    }
}
