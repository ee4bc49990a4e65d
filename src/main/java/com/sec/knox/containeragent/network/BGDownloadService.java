/*
 * Checks for an update in the background and, when one exists, downloads it as a foreground
 * service with a progress notification. onStartCommand runs an AmzNetworkRequest. Its callback
 * either stops the service when nothing is updatable or passes the request to doRealDownloadTask.
 * That method posts notification 2000 and runs a DownloadExecutor, whose callback refreshes the
 * notification and finally leaves the foreground and stops. Both failure paths cancel any
 * container creation whose request id is stored in the container creation settings.
 * PackageUpgradeManager is a shared singleton: it is reset when the service is created and read
 * for the package count.
 */
package com.sec.knox.containeragent.network;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.app.util.ContainerNotification;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.network.executor.AmzRequestExecutor;
import com.sec.knox.containeragent.network.executor.DownloadExecutor;
import com.sec.knox.containeragent.network.request.AmzNetworkRequest;
import com.sec.knox.containeragent.network.request.AmzNetworkRequestCallback;
import com.sec.knox.containeragent.network.request.DownloadRequest;
import com.sec.knox.containeragent.network.request.DownloadRequestCallback;
import com.sec.knox.containeragent.upgrade.PackageUpgradeManager;

public class BGDownloadService extends Service {
    AmzNetworkRequest amzRequst = null;
    DownloadExecutor dlExecutor = null;
    /**
     * Total download size taken from the AmzNetworkRequest, kept so each progress update can
     * rebuild the notification; it is static, so every instance shares it.
     */
    private static long totalsize = 0;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable; it is driven only through start commands.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service instance, not once per start command, so a second start while the
        // service is alive works on the manager state left by the first.
        PackageUpgradeManager.getInstance().reset();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command builds a new request and executor and overwrites amzRequst, so two
        // quick starts launch two separate checks.
        amzRequst = new AmzNetworkRequest(this.getApplicationContext(), callback);

        LOG.d("BGDownloadService: execute AmzNetworkRequest request.");
        AmzRequestExecutor amzExecutor = new AmzRequestExecutor();
        amzExecutor.execute(amzRequst);

        // With START_NOT_STICKY, the system does not recreate the service after killing it until
        // another start call arrives.
        return Service.START_NOT_STICKY;
    }

    DownloadRequestCallback dlRequestCallback = new DownloadRequestCallback() {

        public void onSuccess(DownloadRequest request) {
            LOG.d("BGDownloadService: stopForeground() service");
            // Removes the notification set up in doRealDownloadTask; the work is done.
            stopForeground(true);
            stopSelf();
        }

        @Override
        public void onProgressUpdate(int progress) {
            LOG.d("BGDownloadService: onProgressUpdate -" + progress + "-");

            Notification noti = ContainerNotification.getDownloadNotification(getBaseContext(), totalsize, progress);
            // Calling startForeground again with the same id 2000 replaces the posted
            // notification, which is how the shown progress is refreshed.
            startForeground(2000, noti);
        }

        public void onFailure(DownloadRequest request) {
            Log.d("BGDownloadService: ", "Download failure...Do NOT remove apk file... for resumable download");
            Log.e("BGDownloadService: ", "errorCode = " + request.getErrorCode());
            Log.e("BGDownloadService: ", "errorMsg = " + request.getErrorMsg());

            // Cancel the pending container creation, if any
            int requestID = ContainerUtils.getInstance().getContainerCreationSettings(getApplicationContext(), "requestid");
            // A stored id of 0 means no container creation is pending, so nothing is cancelled and
            // only an error is logged.
            if (requestID != 0) {
                Log.d("BGDownloadService: ", "CancelContainer requestID = " + requestID);
                ContainerServiceAdapter.getInstance().cancelCreateContainer(requestID);
                ContainerUtils.getInstance().removeContainerCreationSettings(getApplicationContext());
            } else {
                Log.e("BGDownloadService: ", "CancelContainer requestID = 0");
            }

            LOG.d("BGDownloadService: stopForeground() service");
            stopForeground(true);
            stopSelf();
        }

    };

    private void doRealDownloadTask(AmzNetworkRequest request) {
        DownloadRequest[] dlRequestList;

        LOG.d("BGDownloadService: startForeground() service");
        // The service goes foreground before the download starts, with progress 0 and the full
        // size from the request, so it is kept alive while the transfer runs.
        Notification noti = ContainerNotification.getDownloadNotification(getBaseContext(), request.getDownloadSize(), 0);
        startForeground(2000, noti);

        LOG.d("BGDownloadService: doRealDownloadTask()");
        int totalDownloadPackageCount = PackageUpgradeManager.getInstance().getDownloadablePackageCount();
        // The array is sized by the manager's count of downloadable packages, but only slot 0 is
        // filled, from the single package the AmzNetworkRequest describes.
        dlRequestList = new DownloadRequest[totalDownloadPackageCount];

        totalsize = request.getDownloadSize();

        dlRequestList[0] = new DownloadRequest(this.getApplicationContext(), 0,
                request.getPackageName(), request.getApkName(), request.getDownloadURL(),
                request.getDownloadSize(), dlRequestCallback);

        // The background path sets copy-only to true, while DownloadProgressActivity passes false
        // for the same call.
        dlRequestList[0].setCopyOnly(true);

        LOG.e("BGDownloadService: Add DownloadPackage completed..!!");

        dlExecutor = new DownloadExecutor();

        dlExecutor.execute(dlRequestList);
    }

    AmzNetworkRequestCallback callback = new AmzNetworkRequestCallback() {

        public void onSuccess(AmzNetworkRequest request) {

            LOG.d("BGDownloadService: AmzNetworkRequest is done");

            PackageUpgradeManager.getInstance().dump();

            // When there is nothing to update no dialog is shown and the service stops.
            if (request.isUpdatable()) {
                LOG.i("BGDownloadService: GetDownloadURLRequest has been completed and go to real download status..");

                doRealDownloadTask(request);
            } else {
                LOG.i("BGDownloadService: Nothing to download..");
                stopSelf();
            }
        }

        public void onFailure(AmzNetworkRequest request) {
            LOG.e("BGDownloadService: AmzNetworkRequest is failed");

            Log.e("BGDownloadService: ", "errorCode = " + request.getErrorCode());
            Log.e("BGDownloadService: ", "errorMsg = " + request.getErrorMsg());

            // Cancel the pending container creation, if any
            int requestID = ContainerUtils.getInstance().getContainerCreationSettings(getApplicationContext(), "requestid");
            if (requestID != 0) {
                Log.d("BGDownloadService: ", "CancelContainer requestID = " + requestID);
                ContainerServiceAdapter.getInstance().cancelCreateContainer(requestID);
                ContainerUtils.getInstance().removeContainerCreationSettings(getApplicationContext());
            } else {
                Log.e("BGDownloadService: ", "CancelContainer requestID = 0");
            }

            // The user learns of a failed check through MessageDialogActivity with TYPE 2;
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context.
            Intent intentDialog = new Intent(request.getContext(), MessageDialogActivity.class);
            intentDialog.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentDialog.putExtra("TYPE", 2);
            startActivity(intentDialog);

            stopSelf();

        }
    };

}
