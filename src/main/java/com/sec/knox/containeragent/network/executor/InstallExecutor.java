/*
 * Installs one APK file, given by path, through a package-installer session and waits on the
 * background thread for the result. The file is deleted either way, and 1 or 0 goes to the
 * request's callback in onPostExecute. SessionInstallObserver registers itself for a broadcast
 * action unique to the instance, copies the APK into a session and commits it. Its onReceive turns
 * the session status into a PackageManager code for packageInstalled. PackageInstallObserver
 * stores that code and wakes the waiting thread through the observer's monitor.
 */
package com.sec.knox.containeragent.network.executor;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.network.request.InstallRequest;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class InstallExecutor extends AsyncTask<InstallRequest, Integer, Integer> {
    private InstallRequest thisRequest = null;

    public InstallExecutor() {
        thisRequest = null;
    }

    @Override
    protected Integer doInBackground(InstallRequest... params) {

        boolean bResult = false;
        // Only the first request is used; an empty argument array throws
        // ArrayIndexOutOfBoundsException.
        thisRequest = params[0];

        LOG.d("InstallExecutor: Install Package : " + thisRequest.getApkName());
        // getApkName is used as a full path here, whereas DownloadExecutor joins it with its
        // download directory.
        File thisFile = new File(thisRequest.getApkName());
        Uri packageURI = Uri.fromFile(thisFile);

        if (packageURI != null) {
            LOG.i("InstallExecutor: apkUri is valid");
            // Launch PackageInstall API
            PackageInstallObserver observer = new PackageInstallObserver();
            observer.install(thisRequest.getContext(), packageURI);
            // The receiver delivers on the main thread while this wait runs on the worker, so the
            // wait can end. Testing bFinished in a loop handles spurious wakeups, and also a
            // result that came before wait was reached.
            synchronized (observer) {
                while (!observer.bFinished) {
                    try {
                        observer.wait();
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop goes back to waiting until
                        // bFinished is set.
                        e.printStackTrace();
                    }
                }

                // 1 means the install succeeded
                if (observer.result == PackageManager.INSTALL_SUCCEEDED) {
                    Log.e("InstallExecutor: ",
                            "packageInstalled : INSTALL_SUCCEEDED");
                    // The APK is deleted whatever the outcome, so a failed install cannot be
                    // retried from this file.
                    if ((thisFile != null) && (thisFile.exists())) {
                        thisFile.delete();
                    }
                    bResult = true;
                } else {
                    Log.e("InstallExecutor: ",
                            "packageInstalled : INSTALL_FAILED");
                    if ((thisFile != null) && (thisFile.exists())) {
                        thisFile.delete();
                    }

                }

            }

        }
        return bResult ? Integer.valueOf(1) : Integer.valueOf(0);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Both null checks guard the callback call; thisRequest is cleared afterwards in every
        // case.
        if (thisRequest != null && thisRequest.getCallback() != null) {
            if (result.intValue() == 1) {
                LOG.d("onPostExecute() is success");
                thisRequest.getCallback().onSuccess(this.thisRequest);
            } else {
                LOG.e("onPostExecute() is failure");
                thisRequest.getCallback().onFailure(this.thisRequest);
            }
        }
        thisRequest = null;

    }

    /**
     * Bridges the asynchronous result to the waiting doInBackground; the fields are written under
     * the same lock the waiter holds.
     */
    class PackageInstallObserver extends SessionInstallObserver {
        boolean bFinished = false;
        int result = -102;

        @Override
        public void packageInstalled(String name, int status) throws RemoteException {
            synchronized (this) {
                Log.e("InstallExecutor: ", "packageInstalled : status=" + status);
                bFinished = true;
                result = status;
                this.notifyAll();
            }
        }

    }

    /** Android 15 form of the removed installPackage(uri, observer, 18, null): a PackageInstaller session
     *  whose result broadcast becomes the old observer's packageInstalled(packageName, returnCode). */
    abstract static class SessionInstallObserver extends BroadcastReceiver {
        public abstract void packageInstalled(String name, int status) throws RemoteException;

        void install(Context context, Uri packageURI) {
            // The receiver is registered on the application context, and unregisterReceiver in
            // onReceive uses the same one.
            context = context.getApplicationContext();
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setInstallLocation(PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY); // 18 = replace | internal
            // identityHashCode(this) makes the action specific to this observer, so concurrent
            // installs each receive only their own result.
            String action = context.getPackageName() + ".INSTALL_RESULT." + System.identityHashCode(this);
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, and the result intent is
            // pinned to this package.
            context.registerReceiver(this, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
            Intent result = new Intent(action).setPackage(context.getPackageName());
            try {
                PackageInstaller.Session session = installer.openSession(installer.createSession(params));
                // Writes the whole file as one entry from offset 0 with unknown length (-1); fsync
                // flushes it before the stream is closed and the session committed.
                OutputStream out = session.openWrite("base.apk", 0, -1);
                Files.copy(new File(packageURI.getPath()).toPath(), out);
                session.fsync(out);
                out.close();
                // FLAG_MUTABLE lets the installer add its status and package extras to the
                // broadcast it sends back.
                session.commit(PendingIntent.getBroadcast(context, 0, result, PendingIntent.FLAG_MUTABLE)
                        .getIntentSender());
                session.close();
            } catch (IOException e) {
                // the system names the package in its result; a session that failed before its commit has none
                PackageInfo info = context.getPackageManager().getPackageArchiveInfo(packageURI.getPath(), 0);
                // Drives the same receiver path with STATUS_FAILURE, so packageInstalled still
                // runs and the waiting thread is released.
                onReceive(context, result.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, info != null ? info.packageName : null)
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE));
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status counts as failure.
            int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            // User confirmation is needed: the system screen is launched and the receiver stays
            // registered, so the final status comes as a later broadcast.
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                context.startActivity(((Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            // Unregistered before reporting, so each final result reaches packageInstalled once.
            context.getApplicationContext().unregisterReceiver(this);
            try {
                // Success becomes INSTALL_SUCCEEDED. Any other outcome passes the legacy status
                // extra, or INSTALL_FAILED_INTERNAL_ERROR when that is absent, so callers keep
                // comparing PackageManager codes.
                packageInstalled(intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME),
                        status == PackageInstaller.STATUS_SUCCESS ? PackageManager.INSTALL_SUCCEEDED
                                : intent.getIntExtra(PackageInstaller.EXTRA_LEGACY_STATUS,
                                        PackageManager.INSTALL_FAILED_INTERNAL_ERROR));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
