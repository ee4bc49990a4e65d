/*
 * Sets up the agent process: on creation it fills the cached container-service proxy, asks the
 * application policy service to block clearing data and cache and uninstalling for the agent's own
 * package, and registers a configuration-change receiver. Both system service proxies sit in
 * static fields and are looked up lazily through ServiceManager, so static callers share one
 * instance. The receiver acts only when a font style change is detected, copying the font file and
 * then restarting UI packages.
 */
package com.sec.knox.containeragent.app.util;

import android.app.Application;
import android.app.enterprise.IApplicationPolicy;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.sec.knox.container.IEnterpriseContainerService;
import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.settings.SettingsFontWriter;

import java.util.ArrayList;
import java.util.List;

public class ContainerApplication extends Application {

    private static String TAG = "ContainerApplication: ";
    /**
     * Shared by every caller of the static getter; it stays null until a lookup returns a proxy.
     */
    private static IEnterpriseContainerService mContainerService = null;
    private static IApplicationPolicy mApplicationPolicyService = null;
    private FontReceiver mFontReceiver = null;

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.d(TAG + "onCreate() try to bind service");
        // Fills the static cache early, so later static calls reuse this proxy instead of querying
        // ServiceManager again.
        mContainerService = getContainerService();
        // Runs on every process start, so the policy entries are requested again each time the
        // application is created.
        disableApplicationManagerSettings(getApplicationContext());
        mFontReceiver = new FontReceiver();
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        // Registered in code because ACTION_CONFIGURATION_CHANGED is not delivered to receivers
        // declared in the manifest.
        registerReceiver(mFontReceiver, intentfilter);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * If the service is not registered, getService yields null and asInterface returns null, so
     * callers can receive null and the next call repeats the lookup.
     */
    public static IEnterpriseContainerService getContainerService() {
        if (mContainerService == null) {
            mContainerService = IEnterpriseContainerService.Stub
                    .asInterface(ServiceManager
                            .getService("container_service"));
        }
        return mContainerService;
    }

    private static IApplicationPolicy getApplicationPolicyService() {
        if (mApplicationPolicyService == null) {
            mApplicationPolicyService = IApplicationPolicy.Stub
                    .asInterface(ServiceManager
                            .getService("application_policy"));
        }
        return mApplicationPolicyService;
    }

    /*
     * Disable clear cache, clear data, uninstall btn on ManageApplications
     * settings
     */
    public void disableApplicationManagerSettings(Context context) {
        List<String> Blacklist = new ArrayList<String>();
        Blacklist.add("com.sec.knox.containeragent");
        try {
            LOG.e(TAG + "disableApplicationManagerSettings()");
            // All three policy calls share one try block, so a RemoteException from an earlier
            // call skips the later ones.
            getApplicationPolicyService().addPackagesToClearDataBlackList(0,
                    Blacklist);
            getApplicationPolicyService().addPackagesToClearCacheBlackList(0,
                    Blacklist);
            getApplicationPolicyService().setApplicationUninstallationDisabled(
                    "com.sec.knox.containeragent", true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private class FontReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Configuration changes also follow rotation, locale and similar events; the font
            // check limits copying and restarting to a detected font style change, with the copy
            // done before the restart.
            if (intent.getAction()
                    .equalsIgnoreCase(Intent.ACTION_CONFIGURATION_CHANGED)) {
                SettingsFontWriter FontWriter = new SettingsFontWriter();
                if (FontWriter.checkFontStyleChanged(context)) {
                    FontWriter.copyfileToKnox(context);
                    FontWriter.restartKnoxUIPackages(context);
                }
            }
        }
    }
}
