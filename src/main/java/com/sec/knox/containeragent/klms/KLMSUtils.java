/*
 * Process-wide singleton for the license status and the agent package. The status is a single int
 * in a private SharedPreferences file. It is written by setKLMSLicenseStatus, read by
 * getKLMSLicenseStatus (-1000 when absent), and interpreted by isLicenseKeyValid and
 * getKLMSErrorText. sendKLMSIntent and isLicenseKeyValid first check that the agent package is
 * installed. Without it, no broadcast is sent and the key counts as valid.
 */
package com.sec.knox.containeragent.klms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.setupwizard.SetupWizardInstallService;

public class KLMSUtils {

    private static KLMSUtils instance = null;

    private KLMSUtils() {
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized KLMSUtils getInstance() {

        if (instance == null) {
            instance = new KLMSUtils();
        }
        return instance;
    }

    /**
     * The given string is used as the broadcast action, with the container id as an extra. Nothing
     * is sent if the agent package is absent.
     */
    public void sendKLMSIntent(Context context, int id, String intent) {
        if (!isKLMSPackageInstalled(context)) {
            LOG.d("KLMSUtils: do not send klms intent..");
            return;
        }
        LOG.i("KLMSUtils: sendKLMSIntent() id=" + id + " intent=" + intent);
        Intent klmsIntent = new Intent(intent);
        klmsIntent.putExtra("container_id", id);
        if ("com.sec.knox.containeragent.klms.licensekey.check".equalsIgnoreCase(intent)) {
            // Stored before the broadcast goes out, so the status is already -1 when
            // KLMSStateReceiver handles the reply. That -1 lets code 90 continue container
            // creation.
            setKLMSLicenseStatus(context, -1);
        }
        context.sendBroadcast(klmsIntent);
    }

    /**
     * The key is valid when the package is missing, the stored status is 90, or the setup-wizard
     * install service is running. Example: stored 25 with the wizard stopped gives false.
     */
    public boolean isLicenseKeyValid(Context context) {
        boolean bValid = false;
        if (!isKLMSPackageInstalled(context)) {
            LOG.e("KLMSUtils: isLicenseKeyValid() = true.. klms not installed");
            bValid = true;
            return bValid;
        }
        if (KLMSUtils.getInstance().getKLMSLicenseStatus(context) == 90) {
            bValid = true;
        }
        if (!bValid) {
            if (SetupWizardInstallService.isServiceRunning()) {
                bValid = true;
                LOG.i("KLMSUtils: isLicenseKeyValid() = true : exceptional case just in setupwizard..");
            }
        }
        LOG.i("KLMSUtils: isLicenseKeyValid() = " + bValid);
        return bValid;
    }

    public String getKLMSErrorText(Context context) {
        String sKLMSError = null;
        final int status = KLMSUtils.getInstance().getKLMSLicenseStatus(context);
        // The ranges run upward with no gaps from 10 to 89, and -1 has its own text. Example: 55
        // falls in 50–89 and gives the admin-lock text. Any other status, including 90 and -1000,
        // returns null.
        if (10 <= status && status < 20) {
            LOG.e("KLMSUtils: getKLMSError : License Error");
            sKLMSError = context.getString(R.string.samsung_knox_has_been_locked_invalid_license_key);
        } else if (20 <= status
                && status < 30) {
            LOG.e("KLMSUtils: getKLMSError : Server Error");
            sKLMSError = context.getString(R.string.network_not_available_license_key_validation_failed);
        } else if (30 <= status
                && status < 40) {
            LOG.e("KLMSUtils: getKLMSError : Network Error");
            sKLMSError = context.getString(R.string.license_key_validation_failed);
        } else if (40 <= status
                && status < 50) {
            LOG.e("KLMSUtils: getKLMSError : User disagreed Eula");
            sKLMSError = context.getString(R.string.user_disagreed_eula);
        } else if (50 <= status
                && status < 90) {
            LOG.e("KLMSUtils: getKLMSError : Server Lock Container");
            sKLMSError = context.getString(R.string.container_locked_by_admin);
        } else if (status == -1) {
            LOG.e("KLMSUtils: getKLMSError : Validate in progress");
            sKLMSError = context.getString(R.string.validating_license_key);
        }
        return sKLMSError;
    }

    public void setKLMSLicenseStatus(Context context, int value) {
        LOG.e("KLMSUtils: setKLMSLicenseStatus(value=" + value + ")");
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so a following read sees the new
        // value.
        SharedPreferences sp = context.getSharedPreferences("KLMSLicenseStatus", 0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt("KLMSLicenseStatus", value);
        ed.commit();
    }

    public int getKLMSLicenseStatus(Context context) {
        SharedPreferences sp = context.getSharedPreferences("KLMSLicenseStatus", 0);
        final int value = sp.getInt("KLMSLicenseStatus", -1000);
        LOG.e("KLMSUtils: getKLMSLicenseStatus() = " + value);
        return value;
    }

    public void removeKLMSLicenseStatus(Context context) {
        SharedPreferences sp = context.getSharedPreferences("KLMSLicenseStatus", 0);
        SharedPreferences.Editor ed = sp.edit();
        // Clearing removes the key, so getKLMSLicenseStatus returns -1000 again.
        ed.clear();
        ed.commit();
        LOG.e("KLMSUtils: removeKLMSLicenseStatus()");
    }

    private boolean isKLMSPackageInstalled(Context context) {
        final String KLMS_PACKAGE_NAME = "com.samsung.klmsagent";
        boolean bKLMSinstalled = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            // A NameNotFoundException means the package is not installed and leaves the result
            // false.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(KLMS_PACKAGE_NAME, PackageManager.GET_META_DATA);
            if (appInfo != null) {
                bKLMSinstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return bKLMSinstalled;
    }
}
