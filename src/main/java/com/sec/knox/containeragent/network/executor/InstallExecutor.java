package com.sec.knox.containeragent.network.executor;

import android.content.pm.IPackageInstallObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.network.request.InstallRequest;

import java.io.File;

public class InstallExecutor extends AsyncTask<InstallRequest, Integer, Integer> {
    private InstallRequest thisRequest = null;

    public InstallExecutor() {
        thisRequest = null;
    }

    @Override
    protected Integer doInBackground(InstallRequest... params) {

        boolean bResult = false;
        thisRequest = params[0];

        LOG.d("InstallExecutor: Install Package : " + thisRequest.getApkName());
        File thisFile = new File(thisRequest.getApkName());
        Uri packageURI = Uri.fromFile(thisFile);

        if (packageURI != null) {
            LOG.i("InstallExecutor: apkUri is valid");
            // Launch PackageInstall API
            PackageInstallObserver observer = new PackageInstallObserver();
            thisRequest.getContext().getPackageManager()
                    .installPackage(packageURI, observer, 18, null);
            synchronized (observer) {
                while (!observer.bFinished) {
                    try {
                        observer.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // 1 means the install succeeded
                if (observer.result == 1) {
                    Log.e("InstallExecutor: ",
                            "packageInstalled : INSTALL_SUCCEEDED");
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

    class PackageInstallObserver extends IPackageInstallObserver.Stub {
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
}
