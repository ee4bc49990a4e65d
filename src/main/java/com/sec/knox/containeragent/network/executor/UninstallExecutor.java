/*
 * Removes a package on a background thread, waits for the package manager to report the result,
 * and passes that result to the request's callback on the main thread. doInBackground stores the
 * request in a field that onPostExecute reads and then clears, so the two steps depend on
 * AsyncTask running them in that order. The observer's monitor is the lock shared between the
 * waiting worker thread and the binder callback. The result is carried as 1 for success and 0 for
 * anything else, including a request whose package name is null.
 */
package com.sec.knox.containeragent.network.executor;

import android.content.pm.IPackageDeleteObserver;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.RemoteException;
import android.util.Log;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.network.request.UninstallRequest;

public class UninstallExecutor extends AsyncTask<UninstallRequest, Integer, Integer> {

    private UninstallRequest thisRequest = null;

    @Override
    protected Integer doInBackground(UninstallRequest... request) {

        boolean bResult = false;
        // Only the first request is used, even if more are passed to execute.
        thisRequest = request[0];

        LOG.d("UninstallExecutor: Uninstall Package : ");
        if (thisRequest.getPackageName() != null) {

            final PackageDeleteObserver obs = new PackageDeleteObserver();
            PackageManager pm = thisRequest.getContext().getPackageManager();

            // deletePackage returns before the removal finishes, and the outcome arrives later
            // through the observer. DELETE_ALL_USERS asks for removal from every user.
            pm.deletePackage(thisRequest.getPackageName(), obs, PackageManager.DELETE_ALL_USERS);

            // Block until the observer reports the delete result
            synchronized (obs) {
                // bFinished is written under the same lock, so a result that arrives before wait()
                // is not lost. The loop also absorbs wakeups that happen before the flag is set.
                while (obs.bFinished == false) {
                    try {
                        obs.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (obs.result == PackageManager.DELETE_SUCCEEDED) {
                    Log.e("UninstallExecutor: ", "packageDeleted : DELETE_SUCCEEDED" );
                    bResult = true;
                } else {
                    Log.e("UninstallExecutor: ", "packageDeleted : DELETE_FAILURE");
                }
            }

        }

        // Any return code other than DELETE_SUCCEEDED maps to 0 and leads to onFailure.
        return bResult ? Integer.valueOf(1) : Integer.valueOf(0);
    }

    @Override
    protected void onPostExecute(Integer result) {
        if (result.intValue() == 1) {
            LOG.d("onPostExecute() is success");
            thisRequest.getCallback().onSuccess(thisRequest);
        } else {
            LOG.e("onPostExecute() is failure");
            thisRequest.getCallback().onFailure(thisRequest);
        }

        // Clearing the field drops the reference to the request, including its Context, once the
        // callback has run.
        thisRequest = null;
    }

    /**
     * Both fields are written inside synchronized(this) and read under the same lock in
     * doInBackground.
     */
    class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
        boolean bFinished = false;
        /**
         * Holds -1 until packageDeleted stores the real return code.
         */
        int result = -1;

        @Override
        public void packageDeleted(String packageName, int returnCode) throws RemoteException {
            synchronized (this) {
                Log.e("UninstallExecutor: ", "packageDeleted : status="	+returnCode);
                bFinished = true;
                result = returnCode;
                notifyAll();
            }

        }

    }

}
