/*
 * Downloads an APK for each request in turn into one fixed directory. Each file then goes to a
 * package-install session. A complete file already on disk is installed directly, a partial one is
 * resumed with an HTTP Range request, and a missing one is fetched from the start. Byte counts,
 * total size and the cancel flag live in the shared PackageUpgradeManager singleton, and
 * percentages are published to the current request's callback. Install results arrive later
 * through PackageInstallObserver, which deletes the APK and reports overall success once installs
 * match requests. A failed download stops the loop, and doInBackground runs again once after five
 * seconds before onFailure is reported.
 */
package com.sec.knox.containeragent.network.executor;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.app.receiver.SettingsLauncherModeReceiver;
import com.sec.knox.containeragent.app.util.ContainerNotification;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.network.NetworkConstants;
import com.sec.knox.containeragent.network.NetworkUtils;
import com.sec.knox.containeragent.network.request.DownloadRequest;
import com.sec.knox.containeragent.upgrade.PackageUpgradeManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadExecutor extends AsyncTask<DownloadRequest, Integer, Void> {
    /**
     * The request the loop is working on now; install observers and main-thread callbacks read
     * whatever it holds at the moment they run.
     */
    private DownloadRequest thisRequest;
    /**
     * Set to the request count on each run; when installedPackageCount reaches it, onSuccess
     * fires.
     */
    private volatile int totalPackageCount = 0;
    /**
     * One-based position of the request being handled, used only in log output.
     */
    private int currentPackageCount = 0;
    /** Installs reported successful in this run; the install results arrive on the main thread. */
    private volatile int installedPackageCount = 0;

    /**
     * Last published percent; a value is published only when it differs from this, so repeated
     * chunks within the same percent send nothing.
     */
    private int oldPercent = 0;
    /**
     * onPreExecute and a 206 response reset this to 0, and the failure path retries only while it
     * is below 1.
     */
    private int retryCount = 0;

    public DownloadExecutor() {
        thisRequest = null;
    }

    @Override
    protected Void doInBackground(DownloadRequest... requests) {

        boolean bResult = false;

        // A retry re-enters this method, so both counters start again from the request count and
        // zero.
        totalPackageCount = requests.length;
        installedPackageCount = 0;
        LOG.e("DownloadExecutor: TotalPackageCount = " + totalPackageCount);

        for (int requestIndex = 0; requestIndex < requests.length; requestIndex++) {
            // The shared cancel flag is checked here before each request and again inside each
            // read loop.
            if (PackageUpgradeManager.getInstance().isCancelled()) {
                break;
            }

            thisRequest = requests[requestIndex];
            currentPackageCount = requestIndex + 1;
            // The result is this package's: an earlier package's success must not hide its failure
            bResult = false;
            LOG.i("DownloadExecutor: CurrentPackageCount = " + currentPackageCount);
            LOG.i("DownloadExecutor: getDownloadSize() = " + thisRequest.getDownloadSize());

            // Remove stale installer APKs other than the one requested
            removeGarbageFilesFromDownloadPath(thisRequest.getApkName());

            // The name comes from the request, so a file left by an earlier run of the same APK is
            // found here and decides between install, resume and fresh download.
            File thisFile = new File(NetworkConstants.DOWNLOAD_APK_DIR, thisRequest.getApkName());
            if (thisFile.exists() == true) {
                LOG.e("DownloadExecutor: This APK is ALREADY exist!!");
                long thisApkSize = thisFile.length();
                LOG.e("DownloadExecutor: This APK size = " + thisApkSize);

                // Equal sizes mean the file is complete. For example, 5,000,000 bytes on disk with
                // getDownloadSize() of 5,000,000 installs with no network request. Any other size,
                // larger or smaller, goes to the Range request.
                if (thisApkSize == thisRequest.getDownloadSize()) {
                    // Need to install this APK under downloadPath
                    // since this has been completely downloaded.
                    LOG.d("DownloadExecutor: Entire file is downloaded case.. installing it");
                    Uri packageUri = Uri.fromFile(thisFile);
                    LOG.e("DownloadExecutor: Install Package : ..." + thisRequest.getApkName());
                    PackageInstallObserver observer = new PackageInstallObserver();
                    // install returns once the session is committed; the outcome comes later
                    // through packageInstalled, so bResult here means only that the file was
                    // handed over.
                    observer.install(thisRequest.getContext(), packageUri);
                    LOG.d("DownloadExecutor: set executor result true..");
                    bResult = true;
                } else {
                    // Need to send Range request to resume the
                    // downloading

                    HttpURLConnection conn = null;
                    int bufferLength = 0;

                    try {
                        URL url = new URL(thisRequest.getDownloadURL());
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setUseCaches(false);
                        conn.setRequestMethod("GET");
                        // Asks for everything from the current file length on; with 3,000 bytes on
                        // disk the header is "bytes=3000-".
                        conn.setRequestProperty("Range", "bytes=" + thisApkSize + "-");
                        byte[] buffer = new byte[1024];

                        // Resuming needs both a 206 status and an Accept-Ranges value of exactly
                        // "bytes". A server that ignores Range and answers 200 falls to the else
                        // branch, which records the status and ends the loop.
                        if ((conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL)
                                && ("bytes".equals(conn.getHeaderField("Accept-Ranges")))) {
                            // Reset retry
                            resetRetryCount();

                            // Resume progress from the bytes already on disk
                            PackageUpgradeManager.getInstance().setCurrentDownloadSize(thisApkSize);

                            FileOutputStream fileOutput = new FileOutputStream(thisFile, true); // For
                                                                                                // append
                                                                                                // if
                                                                                                // already
                                                                                                // exists

                            // Get Inputstream for the response data.
                            InputStream inputStream = conn.getInputStream();

                            // A cancel leaves after a chunk was read but before it is written, so
                            // the file holds only fully written chunks.
                            while ((bufferLength = inputStream.read(buffer)) > 0) {
                                if (PackageUpgradeManager.getInstance().isCancelled()) {
                                    break;
                                }
                                fileOutput.write(buffer, 0, bufferLength);
                                // Update current download size
                                PackageUpgradeManager.getInstance().setCurrentDownloadSize(
                                        PackageUpgradeManager.getInstance()
                                                .getCurrentDownloadSize() + bufferLength);

                                // With no total size no percentage can be computed; skipping
                                // avoids division by zero, while the byte counter above still
                                // advances.
                                if (PackageUpgradeManager.getInstance().getTotalDownloadSize() == 0) {
                                    LOG.e("DownloadExecutor: getTotalDownloadSize()==0. Skip progress update");
                                    continue;
                                }

                                // The current size is multiplied by 100 before the integer
                                // division, so values below the total do not all round to 0. For
                                // example, 2,500,000 of 10,000,000 bytes gives 250,000,000 /
                                // 10,000,000 = 25.
                                int currentProgressPercent = (int) ((PackageUpgradeManager
                                        .getInstance().getCurrentDownloadSize() * 100) / PackageUpgradeManager
                                        .getInstance().getTotalDownloadSize());
                                if (oldPercent != currentProgressPercent) {
                                    publishProgress(currentProgressPercent);
                                }
                                oldPercent = currentProgressPercent;

                            }
                            inputStream.close();
                            fileOutput.close();
                            // The file becomes readable by everyone and writable only by its
                            // owner. The first setWritable clears write access for all, and the
                            // second grants it back to the owner.
                            thisFile.setReadable(true, false);
                            thisFile.setWritable(false, false);
                            thisFile.setWritable(true, true);

                            // A cancelled download keeps its partial file and is not installed,
                            // yet bResult is still set true below, so the loop's failure check
                            // does not fire; the next iteration stops on the cancel flag.
                            if (!PackageUpgradeManager.getInstance().isCancelled()) {
                                LOG.i("DownloadExecutor: Download has been completed for this APK");
                                Uri packageUri = Uri.fromFile(thisFile);
                                LOG.e("DownloadExecutor: Install Package : " + packageUri);
                                PackageInstallObserver observer = new PackageInstallObserver();
                                observer.install(thisRequest.getContext(), packageUri);
                            } else {
                                LOG.e("DownloadExecutor: Download has been cancelled for thisAPK");

                            }
                            LOG.d("DownloadExecutor: set executor result true..");
                            bResult = true;
                            if (conn != null) {
                                conn.disconnect();
                            }

                        } else {
                            // Error code 1 with the status as the message. The break leaves the
                            // for loop directly, skipping the bResult check at its end, and goes
                            // on to the retry logic.
                            String returnCode = String.valueOf(conn.getResponseCode());
                            LOG.e("DownloadExecutor: conn.getResponseCode() = " + returnCode);
                            LOG.e("DownloadExecutor: conn.getResponseMessage() = "
                                    + conn.getResponseMessage());
                            thisRequest.setErrorCode(1);
                            thisRequest.setErrorMsg(returnCode);

                            break;
                        }

                    } catch (UnsupportedEncodingException e) {
                        LOG.e("DownloadExecutor: Download Failed : excetion = " + e.toString());
                        e.printStackTrace();
                        thisRequest.setErrorCode(2);
                    } catch (ProtocolException e) {
                        LOG.e("DownloadExecutor: Download Failed : excetion = " + e.toString());
                        e.printStackTrace();
                        thisRequest.setErrorCode(2);
                    } catch (SocketException e) {
                        LOG.e("DownloadExecutor: Download Failed : excetion = " + e.toString());
                        e.printStackTrace();
                        thisRequest.setErrorCode(2);
                    } catch (MalformedURLException e) {
                        LOG.e("DownloadExecutor: Download Failed : excetion = " + e.toString());
                        e.printStackTrace();
                        thisRequest.setErrorCode(2);
                    } catch (SocketTimeoutException e) {
                        LOG.e("DownloadExecutor: Download Failed : excetion = " + e.toString());
                        e.printStackTrace();
                        thisRequest.setErrorCode(2);
                    } catch (IOException e) {
                        LOG.e("DownloadExecutor: Download Failed : excetion = " + e.toString());
                        e.printStackTrace();
                        thisRequest.setErrorCode(2);
                    }
                }
            } else {
                LOG.e("DownloadExecutor: This APK does NOT exist!!");
                // Need to start downloading the apk from begining
                PackageUpgradeManager.getInstance().setCurrentDownloadSize(0);
                // Start downloading the apk
                HttpURLConnection conn = null;
                int bufferLength = 0;

                try {
                    URL url = new URL(thisRequest.getDownloadURL());
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setUseCaches(false);
                    conn.setRequestMethod("GET");
                    byte[] buffer = new byte[1024];

                    // A fresh download accepts only 200; anything else records the status and ends
                    // the loop, as in the resume branch.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // Opened without append, so the file is created from the first byte.
                        FileOutputStream fileOutput = new FileOutputStream(thisFile);

                        // Get Inputstream for the response data.
                        InputStream inputStream = conn.getInputStream();

                        while ((bufferLength = inputStream.read(buffer)) > 0) {
                            if (PackageUpgradeManager.getInstance().isCancelled()) {
                                break;
                            }
                            fileOutput.write(buffer, 0, bufferLength);
                            // Update current download size
                            PackageUpgradeManager.getInstance().setCurrentDownloadSize(
                                    PackageUpgradeManager.getInstance().getCurrentDownloadSize()
                                            + bufferLength);

                            if (PackageUpgradeManager.getInstance().getTotalDownloadSize() == 0) {
                                LOG.e("DownloadExecutor: getTotalDownloadSize()==0. Skip progress update");
                                continue;
                            }

                            int currentProgressPercent = (int) ((PackageUpgradeManager
                                    .getInstance().getCurrentDownloadSize() * 100) / PackageUpgradeManager
                                    .getInstance().getTotalDownloadSize());
                            if (oldPercent != currentProgressPercent) {
                                publishProgress(currentProgressPercent);
                            }
                            oldPercent = currentProgressPercent;
                        }
                        // After a normal end this logs -1; after a cancel it logs the length of
                        // the chunk that was read but not written.
                        LOG.e("DownloadExecutor: Final bufferLength = " + bufferLength);

                        inputStream.close();
                        fileOutput.close();
                        thisFile.setReadable(true, false);
                        thisFile.setWritable(false, false);
                        thisFile.setWritable(true, true);

                        if (PackageUpgradeManager.getInstance().isCancelled()) {
                            LOG.e("DownloadExecutor: Download has been cancelled for thisAPK");
                        } else {
                            LOG.i("DownloadExecutor: Download has been completed for KAI");

                            Uri packageUri = Uri.fromFile(thisFile);
                            LOG.e("DownloadExecutor: Install Package : " + packageUri);
                            PackageInstallObserver observer = new PackageInstallObserver();
                            observer.install(thisRequest.getContext(), packageUri);
                        }

                        LOG.d("DownloadExecutor: set executor result true..");
                        bResult = true;
                        if (conn != null) {
                            conn.disconnect();
                        }
                    } else {
                        String returnCode = String.valueOf(conn.getResponseCode());
                        LOG.e("DownloadExecutor: conn.getResponseCode() = " + returnCode);
                        LOG.e("DownloadExecutor: conn.getResponseMessage() = "
                                + conn.getResponseMessage());
                        thisRequest.setErrorCode(1);
                        thisRequest.setErrorMsg(returnCode);
                        break;
                    }

                } catch (UnsupportedEncodingException e) {
                    LOG.e("DownloadExecutor: Download Failed : excetion = " + e.toString());
                    e.printStackTrace();
                    thisRequest.setErrorCode(2);
                } catch (ProtocolException e) {
                    LOG.e("DownloadExecutor: Download Failed : excetion = " + e.toString());
                    e.printStackTrace();
                    thisRequest.setErrorCode(2);
                } catch (SocketException e) {
                    LOG.e("DownloadExecutor: Download Failed : excetion = " + e.toString());
                    e.printStackTrace();
                    thisRequest.setErrorCode(2);
                } catch (MalformedURLException e) {
                    LOG.e("DownloadExecutor: Download Failed : excetion = " + e.toString());
                    e.printStackTrace();
                    thisRequest.setErrorCode(2);
                } catch (SocketTimeoutException e) {
                    LOG.e("DownloadExecutor: Download Failed : excetion = " + e.toString());
                    e.printStackTrace();
                    thisRequest.setErrorCode(2);
                } catch (IOException e) {
                    LOG.e("DownloadExecutor: Download Failed : excetion = " + e.toString());
                    e.printStackTrace();
                    thisRequest.setErrorCode(2);
                }
            }

            // Stops at the first request that was not handed to install, leaving thisRequest on it
            // for the retry or the failure report.
            if (bResult == false) {
                break;
            }
        }

        // if failed at any case, retry this once
        if (bResult == false) {
            // Allows one retry. retryCount goes from 0 to 1 and doInBackground is called again on
            // the same background thread, starting from the first request. If that attempt fails
            // too, it reports onFailure itself.
            if (retryCount < 1) {
                retryCount++;

                try {
                    LOG.i("DownloadExecutor: Retry in 5s...");
                    // Waits five seconds on the background thread; an interrupt only ends the wait
                    // early.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Clears the error left by the failed attempt, so the retry reports only its own.
                thisRequest.setErrorCode(0);
                thisRequest.setErrorMsg("");
                doInBackground(requests);
            } else {
                // Failure is reported here from the background thread, not from an AsyncTask
                // main-thread callback.
                thisRequest.getCallback().onFailure(this.thisRequest);
                LOG.i("DownloadExecutor: Download has been completed for all packages!! False");
            }
        } else {
            // Success of download.
            LOG.i("DownloadExecutor: Download has been completed for all packages!! True");
        }

        // Nothing goes through onPostExecute; results reach the callback from the calls above and
        // from the install observers.
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the main thread before doInBackground, so each execute starts with a fresh retry
        // budget.
        super.onPreExecute();

        // Reset retry
        resetRetryCount();
    }

    /**
     * Deletes files in the download directory whose names contain the installer package name but
     * differ, ignoring case, from searchAPKName. Only the requested APK of that package is kept,
     * and unrelated files are left alone.
     */
    private void removeGarbageFilesFromDownloadPath(String searchAPKName) {
        File directory = new File(NetworkConstants.DOWNLOAD_APK_DIR);
        if (directory.exists()) {
            // get all the files from a directory
            File[] fList = directory.listFiles();
            for (int i = 0; i < fList.length; i++) {
                String thisFileName = fList[i].getName();
                if (!thisFileName.equalsIgnoreCase(searchAPKName)
                        && thisFileName.contains("com.sec.knox.knoxappsinstaller")) {
                    File garbageFile = new File(fList[i].getAbsolutePath());
                    if ((garbageFile != null) && (garbageFile.exists())) {
                        LOG.d("DownloadExecutor: garbageFile deleted = " + fList[i].getName());
                        garbageFile.delete();
                    }
                }
            }
        }

    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this on the main thread after doInBackground returns for a cancelled
        // task. Deleting the current request's APK means a later run downloads it fresh instead of
        // resuming.
        super.onCancelled();

        LOG.e("DownloadExecutor: ", "DownloadExecutor : CANCELLED");
        File thisFile = new File(NetworkConstants.DOWNLOAD_APK_DIR, thisRequest.getApkName());
        if ((thisFile != null) && (thisFile.exists())) {
            thisFile.delete();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        LOG.i("DownloadExecutor: onProgressUpdate(" + values[0] + ")");
        thisRequest.getCallback().onProgressUpdate(values[0]);
    }

    /**
     * One instance per install; the APK to delete is found from the package name the installer
     * reports, through the shared manager.
     */
    class PackageInstallObserver extends InstallExecutor.SessionInstallObserver {
        boolean bFinished = false;
        int result = -102;

        @Override
        public void packageInstalled(String name, int status) throws RemoteException {
            // 1 means the install succeeded
            if (status == PackageManager.INSTALL_SUCCEEDED) {
                LOG.e("DownloadExecutor: packageInstalled : status = INSTALL_SUCCEEDED" + " ("
                        + currentPackageCount + "/" + totalPackageCount + ")");

                File thisFile = new File(NetworkConstants.DOWNLOAD_APK_DIR, PackageUpgradeManager
                        .getInstance().getApkName(name));
                if ((thisFile != null) && (thisFile.exists())) {
                    LOG.e("DownloadExecutor: DELETE APK...");
                    thisFile.delete();
                }

                // The follow-up steps run only when the installed package is the installer package
                // itself, compared ignoring case.
                if ("com.sec.knox.knoxappsinstaller".equalsIgnoreCase(name)) {

                    // Copy-only requests just start the installer service with true. Others first
                    // broadcast a launcher-mode change to SettingsLauncherModeReceiver and mark
                    // the upgrade started. They then start the service with false and refresh the
                    // notification.
                    if (thisRequest.isCopyOnly()) {
                        LOG.d("DownloadExecutor: thisRequest is CopyOnly");
                        NetworkUtils.startKnoxAppsInstallerService(thisRequest.getContext(), true);

                    } else {
                        LOG.d("DownloadExecutor: thisRequest is InstallType");
                        // Set ContainerLauncher to Settings
                        Intent changeIntent = new Intent("com.sec.knox.containersettings.changemode");
                        changeIntent.putExtra("com.sec.knox.containersettings.knox.mode", false);
                        changeIntent.setClassName("com.sec.knox.containeragent", SettingsLauncherModeReceiver.class.getName());
                        thisRequest.getContext().sendBroadcast(changeIntent);

                        ContainerServiceAdapter.getInstance().upgradeStart(1);

                        NetworkUtils.startKnoxAppsInstallerService(thisRequest.getContext(), false);
                        // Update the Notification Button
                        ContainerNotification.updateNotfication(thisRequest.getContext());
                    }

                }

                // The pre-increment counts this install before the comparison, so with 3 requests
                // onSuccess fires on the third success; a failed install never increments it.
                if (totalPackageCount == ++installedPackageCount) {
                    LOG.d("DownloadExecutor: All Packages are installed successfully!!");
                    thisRequest.getCallback().onSuccess(DownloadExecutor.this.thisRequest);
                }

            } else {
                LOG.e("DownloadExecutor: packageInstalled : status = INSTALL_FAILED: " + status);

                File thisFile = new File(NetworkConstants.DOWNLOAD_APK_DIR, PackageUpgradeManager
                        .getInstance().getApkName(name));
                if ((thisFile != null) && (thisFile.exists())) {
                    LOG.d("DownloadExecutor: DELETE ,..");
                    thisFile.delete();
                }
                // Call failure here
                thisRequest.setErrorCode(3);

                // Error code 3 with the package name as the message; each failed install calls
                // onFailure, independently of the download loop.
                thisRequest.setErrorMsg(name);
                thisRequest.getCallback().onFailure(DownloadExecutor.this.thisRequest);
            }
        }

    }

    /**
     * Called before each execute and whenever a server accepts a Range request, so a successful
     * resume restores the single retry.
     */
    private void resetRetryCount() {

        LOG.i("DownloadExecutor: Reset retryCount to 0");
        retryCount = 0;
    }
}
