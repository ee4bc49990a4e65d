/*
 * Runs a user-visible update of one package through managed dialogs: a "connecting" spinner
 * (dialog 1), a horizontal progress dialog with Cancel and Hide buttons (dialog 0), and an error
 * alert (dialog 3) whose text comes from errorMsg. onCreate marks the PackageUpgradeManager as
 * downloading. Unless the Knox apps installer is present, it then starts an AmzNetworkRequest
 * whose success leads to doRealDownloadTask and a DownloadExecutor. dlRequestCallback then
 * advances the dialog and the download notification and finishes the activity on success or
 * failure. The static mActivity tells callbacks and other classes whether an instance is available
 * for showing dialogs.
 */
package com.sec.knox.containeragent.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.util.ContainerNotification;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.network.executor.AmzRequestExecutor;
import com.sec.knox.containeragent.network.executor.DownloadExecutor;
import com.sec.knox.containeragent.network.request.AmzNetworkRequest;
import com.sec.knox.containeragent.network.request.AmzNetworkRequestCallback;
import com.sec.knox.containeragent.network.request.DownloadRequest;
import com.sec.knox.containeragent.network.request.DownloadRequestCallback;
import com.sec.knox.containeragent.upgrade.PackageUpgradeManager;

public class DownloadProgressActivity extends Activity {

    /**
     * Static handle to the current instance, set in onCreate and cleared in onDestroy and when the
     * user taps Hide. While it is null, the failure callbacks finish quietly instead of showing
     * dialog 3, and finishDownloadProgessActivity does nothing.
     */
    private static Activity mActivity = null;
    AmzNetworkRequest amzRequst = null;
    DownloadExecutor dlExecutor = null;
    /**
     * Holds whichever of dialogs 0 and 1 onCreateDialog built last; once doRealDownloadTask has
     * shown dialog 0, it is the horizontal bar that onProgressUpdate advances.
     */
    ProgressDialog progressDialog = null;
    AlertDialog alert = null;
    AlertDialog.Builder builder = null;
    /**
     * Text for dialog 3, filled by the failure callbacks before they show it; an error code other
     * than 1, 2 or 3 leaves the previous value, which is null on first use.
     */
    String errorMsg = null;
    private static long totalsize = 0;
    private boolean bHideClicked = false;
    /**
     * Last reported progress, kept so the Hide button can post a notification showing the current
     * value.
     */
    private static int currentProgress = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE blocks screenshots of this window and shows it blank in the recent apps
        // list.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LOG.d("DownloadProgressActivity: onCreate()");

        mActivity = this;
        // The flag stays true until a success, a failure, Cancel or an alert's OK button sets it
        // back to false.
        PackageUpgradeManager.getInstance().setDownloading(true);

        // Dialog 1: indeterminate "connecting" progress
        showDialog(1);

        // The reset comes after the spinner is shown but before any request starts, so the request
        // below sees a cleared manager.
        PackageUpgradeManager.getInstance().reset();
        // When the Knox apps installer is present, the update is handed to its service and no
        // AmzNetworkRequest is made; no code in this class removes dialog 1 on that path, and
        // finishDownloadProgessActivity is the static way to close the activity from outside.
        if (NetworkUtils.isKnoxAppsInstallerInstalled(getApplicationContext())) {
            LOG.d("DownloadProgressActivity: start startKnoxAppsInstallerService");
            NetworkUtils.startKnoxAppsInstallerService(getApplicationContext(), false);
        } else {
            AmzNetworkRequestCallback callback = new AmzNetworkRequestCallback() {

                public void onSuccess(AmzNetworkRequest request) {

                    LOG.d("DownloadProgressActivity: AmzNetworkRequest is done");

                    PackageUpgradeManager.getInstance().dump();

                    totalsize = request.getDownloadSize();

                    /*
                     * When request process is completed, show progress and add
                     * new download request to the request queue
                     */
                    LOG.i("DownloadProgressActivity: GetDownloadURLRequest has been completed and go to real download status..");

                    doRealDownloadTask(request);
                }

                public void onFailure(AmzNetworkRequest request) {
                    LOG.e("DownloadProgressActivity: AmzNetworkRequest is failed");
                    LOG.e("DownloadProgressActivity: csRequest is failed");
                    removeDialog(1);
                    PackageUpgradeManager.getInstance().setDownloading(false);

                    Log.e("DownloadProgressActivity: ", "errorCode = " + request.getErrorCode());
                    Log.e("DownloadProgressActivity: ", "errorMsg = " + request.getErrorMsg());

                    // Example: code 3 with the request message "E" gives the install_failure text
                    // followed by " : E", while code 2 shows only the generic text and drops the
                    // request's message.
                    switch (request.getErrorCode()) {
                        case 1:
                            // The request's own message (an HTTP code or the server's
                            // description) goes in brackets.
                            errorMsg = getString(R.string.temporary_unavailable_try_again) +
                                    "(" + request.getErrorMsg() + ")";
                            break;

                        case 2:
                            errorMsg = getString(R.string.temporary_unavailable_try_again);
                            break;

                        case 3:
                            errorMsg = getString(R.string.install_failure);
                            errorMsg += " : " + request.getErrorMsg();
                            break;
                    }

                    // Skipped while not resumed, because showDialog on a paused or destroyed
                    // activity fails. In that case the activity closes quietly.
                    if (mActivity == null || !mActivity.isResumed()) {
                        Log.e("DownloadProgressActivity: ", "mActivity is null");
                        finish();
                    } else {
                        // showDialog is posted through runOnUiThread so that it runs on the main
                        // thread, whichever thread delivers this callback.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                showDialog(3);
                            }
                        });
                    }
                }
            };

            // Note:Check whether UPDATE is available
            LOG.d("DownloadProgressActivity: execute AmzNetworkRequest request.");
            amzRequst = new AmzNetworkRequest(this.getApplicationContext(), callback);
            AmzRequestExecutor amzExecutor = new AmzRequestExecutor();
            amzExecutor.execute(amzRequst);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static reference keeps late callbacks from showing dialogs on a destroyed
        // instance and keeps finishDownloadProgessActivity from finishing it again.
        mActivity = null;
    }

    DownloadRequestCallback dlRequestCallback = new DownloadRequestCallback() {

        @Override
        public void onSuccess(DownloadRequest request) {
            removeDialog(0);
            LOG.i("DownloadProgressActivity: DownloadRequestCallback on Success()");

            // Comparison ignores case; only for the installer package itself is the version name
            // that NetworkUtils reports stored under PREF_CURRENT_VERSION.
            if ("com.sec.knox.knoxappsinstaller".equalsIgnoreCase(request
                    .getPackageName())) {
                String versionInfo = NetworkUtils.getVersionName(request.getContext(),
                        "com.sec.knox.knoxappsinstaller");

                LOG.e("DownloadProgressActivity: DownloadRequest is KNOXINSTALLER CASE: "
                        + versionInfo);
                NetworkUtils.putSharedPreference(request.getContext(),
                        "PREF_CURRENT_VERSION", versionInfo);
            }

            // Stores that no update is pending, whichever package was downloaded.
            NetworkUtils.putSharedPreference(getApplicationContext(),
                    "PREF_UPDATABLE",
                    "PREF_UPDATABLE_FALSE");
            ContainerUtils.getInstance().setUpgradeProgress(true);

            ContainerNotification.hideDownloadProgressNotification(getApplicationContext());
            PackageUpgradeManager.getInstance().setDownloading(false);
            finish();
        }

        @Override
        public void onProgressUpdate(int progress) {
            // Each report updates both the dialog bar and the notification, so the notification is
            // already current if the user taps Hide.
            progressDialog.setProgress(progress);
            currentProgress = progress;

            Notification notification = ContainerNotification.getDownloadNotification(
                    getBaseContext(), totalsize, currentProgress);
            ContainerNotification.showDownloadProgressNotification(getBaseContext(),
                    notification);
        }

        @Override
        public void onFailure(DownloadRequest request) {
            Log.d("DownloadProgressActivity: ",
                    "Download failure...Do NOT remove apk file... for resumable download... ");

            ContainerNotification.hideDownloadProgressNotification(getApplicationContext());

            Log.e("DownloadProgressActivity: ", "errorCode = " + request.getErrorCode());
            Log.e("DownloadProgressActivity: ", "errorMsg = " + request.getErrorMsg());

            switch (request.getErrorCode()) {
                case 1:
                    errorMsg = getString(R.string.temporary_unavailable_try_again) +
                            "(" + request.getErrorMsg() + ")";
                    break;

                case 2:
                    errorMsg = getString(R.string.temporary_unavailable_try_again);
                    break;

                case 3:
                    errorMsg = getString(R.string.install_failure);
                    errorMsg += " : " + request.getErrorMsg();
                    break;
            }

            // After Hide, mActivity is null, so a failure while the activity is hidden clears the
            // downloading flag and finishes without showing dialog 3; the notification was already
            // removed above.
            if (mActivity == null || !mActivity.isResumed()) {
                Log.e("DownloadProgressActivity: ", "mActivity is null");
                PackageUpgradeManager.getInstance().setDownloading(false);
                finish();
            } else {
                // On this branch the downloading flag stays true until the OK button of dialog 3
                // clears it.
                removeDialog(0);
                runOnUiThread(new Runnable() {
                    public void run() {
                        showDialog(3);
                    }
                });
            }
        }

    };

    private void doRealDownloadTask(AmzNetworkRequest request) {
        DownloadRequest[] dlRequestList;

        LOG.d("DownloadProgressActivity: doRealDownloadTask()");
        int totalDownloadPackageCount = PackageUpgradeManager.getInstance()
                .getDownloadablePackageCount();
        // Sized by the manager's count, but only slot 0 is filled, from the single package in the
        // AmzNetworkRequest.
        dlRequestList = new DownloadRequest[totalDownloadPackageCount];

        totalsize = request.getDownloadSize();

        dlRequestList[0] = new DownloadRequest(this.getApplicationContext(), 0,
                request.getPackageName(), request.getApkName(), request.getDownloadURL(),
                request.getDownloadSize(), dlRequestCallback);

        // Copy-only is false here, unlike the true that BGDownloadService passes for the same
        // call.
        dlRequestList[0].setCopyOnly(false);

        LOG.e("DownloadProgressActivity: Add DownloadPackage completed..!!");

        dlExecutor = new DownloadExecutor();

        dlExecutor.execute(dlRequestList);
        // Switch from the "connecting" dialog to the download progress dialog
        removeDialog(1);
        showDialog(0);
    }

    /**
     * Lets other classes close the instance held in mActivity; it does nothing when that is null,
     * including after the user taps Hide.
     */
    public static void finishDownloadProgessActivity() {
        if (mActivity != null) {
            LOG.e("DownloadProgressActivity: finishDownloadProgessActivity()");

            mActivity.finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity caches the dialog it builds for each id, so each OK handler calls removeDialog
        // with its own id; the next showDialog then rebuilds the dialog, so dialog 3 picks up a
        // newer errorMsg.
        Dialog dialog = null;
        LOG.i("DownloadProgressActivity: onCreateDialog(" + id + ")");
        switch (id) {
            case 0:
                DialogInterface.OnClickListener listenerCancel = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOG.d("DownloadProgressActivity: onClick() : Cancel Download");
                        // Cancel stops the executor, records the cancellation in the shared
                        // manager, clears the downloading flag and the notification, and then
                        // finishes.
                        dlExecutor.cancel(true);
                        PackageUpgradeManager.getInstance().setCancelled(true);
                        PackageUpgradeManager.getInstance().setDownloading(false);
                        ContainerNotification.hideDownloadProgressNotification(getBaseContext());
                        finish();
                    }
                };

                DialogInterface.OnClickListener listenerHide = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LOG.d("DownloadProgressActivity: onClick() : Hide Download");
                        Notification notification = ContainerNotification.getDownloadNotification(
                                getBaseContext(), totalsize, currentProgress);
                        ContainerNotification.showDownloadProgressNotification(getBaseContext(),
                                notification);

                        // Hide keeps the activity alive but moves its whole task to the back;
                        // clearing mActivity makes later failures finish quietly and makes
                        // finishDownloadProgessActivity skip this instance.
                        mActivity = null;
                        moveTaskToBack(true);
                    }
                };

                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMessage(getText(R.string.downloading));
                // Not cancelable, so the back key cannot dismiss it; only the Cancel and Hide
                // buttons leave the dialog.
                progressDialog.setCancelable(false);
                progressDialog.setTitle(getText(R.string.update_knox));
                // Null formats remove the count text and the percentage text shown under the
                // horizontal bar.
                progressDialog.setProgressNumberFormat(null);
                progressDialog.setProgressPercentFormat(null);
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.cancel),
                        listenerCancel);
                progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.hide),
                        listenerHide);
                dialog = progressDialog;
                break;

            case 1:
                progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getText(R.string.connecting));
                progressDialog.setCancelable(false);
                progressDialog.setTitle(getText(R.string.update_knox));
                dialog = progressDialog;
                break;

            // Dialogs 2, 4 and 5 show fixed texts (success, no Knox app installed, already the
            // latest version), and each OK button clears the downloading flag and finishes.
            case 2:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getText(R.string.update_knox)).setMessage(getText(R.string.update_success))
                        .setCancelable(false)
                        .setPositiveButton(getText(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(2);
                                PackageUpgradeManager.getInstance().setDownloading(false);
                                finish();
                            }
                        });
                alert = builder.create();
                dialog = alert;
                break;

            case 3:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getText(R.string.update_knox)).setMessage(errorMsg)
                        .setCancelable(false)
                        .setPositiveButton(getText(android.R.string.ok),
                                new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                removeDialog(3);
                                PackageUpgradeManager.getInstance().setDownloading(false);
                                finish();
                            }
                        });
                alert = builder.create();
                dialog = alert;
                break;

            case 4:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getText(R.string.update_knox))
                        .setMessage(getText(R.string.no_knox_app_is_installed))
                        .setCancelable(false)
                        .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeDialog(4);
                                        PackageUpgradeManager.getInstance().setDownloading(false);
                                        finish();
                                    }
                                });
                alert = builder.create();
                dialog = alert;
                break;

            case 5:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(getText(R.string.update_knox))
                        .setMessage(getText(R.string.this_is_the_latest_version))
                        .setCancelable(false)
                        .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        removeDialog(5);
                                        PackageUpgradeManager.getInstance().setDownloading(false);
                                        finish();
                                    }
                                });
                alert = builder.create();
                dialog = alert;
                break;
            default:
                break;
        }
        return dialog;
    }
}
