/*
 * On any broadcast it checks through PackageManager whether the store package is installed. If it
 * is, it starts an activity for a category URI built from a fixed id, with a "categoryTitle"
 * extra. If the store is installed but no activity handles the intent, a toast shows the
 * samsungapps_disabled string; if it is not installed, it only logs.
 */
package com.sec.knox.containeragent.app.receiver;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;

/*
 * Opens the KNOX category of Samsung Apps if Samsung Apps is installed.
 */
public class SamsungAppStoreLaunchReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent data) {
        LOG.i("SamsungAppStoreLaunchReceiver: Receive broadcast: "
                + data.getAction());

        if (isSamsungAppStoreInstalled(context)) {
            LOG.i("SamsungAppStoreLaunchReceiver: isSamsungAppStoreInstalled() and start KnoxAppsStore");
            try {
                // The intent carries only data and extras, so which activity opens depends on what
                // resolves the URI.
                Intent i = new Intent();
                String CategoryID = "0000003715 ";
                String string_of_uri = "samsungapps://KNOXCategoryList/"
                        + CategoryID;

                i.setData(Uri.parse(string_of_uri));
                i.putExtra("categoryTitle", "KNOX");
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a receiver context.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } catch (ActivityNotFoundException e) {
                LOG.e("SamsungAppStoreLaunchReceiver: SamsungApps is disabled now");
                Toast.makeText(
                        context,
                        context.getResources().getString(R.string.samsungapps_disabled),
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                LOG.e("SamsungAppStoreLaunchReceiver: isSamsungAppStoreInstalled() but can not start SamsungApps");
                e.printStackTrace();
            }
        } else {
            LOG.e("SamsungAppStoreLaunchReceiver: isSamsungAppStoreInstalled() FALSE");
        }
    }

    private boolean isSamsungAppStoreInstalled(Context context) {
        // The result starts true and becomes false only when getApplicationInfo throws
        // NameNotFoundException for the package.
        boolean isInstalled = true;
        PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(
                    "com.sec.android.app.samsungapps".toLowerCase(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
            LOG.e("SamsungAppStoreLaunchReceiver: isSamsungAppStoreInstalled() = FALSE");
        }
        return isInstalled;
    }
}
