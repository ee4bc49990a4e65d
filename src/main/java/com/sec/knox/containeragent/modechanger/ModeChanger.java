/*
 * Switches the device between a Knox home and a personal home by changing which HOME activity the
 * package manager prefers, launching HOME and broadcasting the new mode. Entering Knox goes
 * through changeToKnoxHome, which reads the container status. It then either switches at once,
 * hands off to ModeChangerActivity for password or lock screens, shows a dialog, or starts the
 * upgrade download flow. Leaving goes through changeToPersonalHome into gotoPersonalHome. The
 * launcher to return to is kept through SettingsUtils: setPreferredActivity saves the current
 * default before installing the Knox one and reads it back to restore it, and
 * setDefaultLauncherDuringSetup seeds it.
 */
package com.sec.knox.containeragent.modechanger;

import android.app.StatusBarManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;
import android.view.WindowManagerGlobal;
import android.widget.Toast;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.SettingsConstants;
import com.sec.knox.containeragent.app.SettingsUtils;
import com.sec.knox.containeragent.app.util.ContainerNotification;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.network.DownloadProgressActivity;
import com.sec.knox.containeragent.network.MessageDialogActivity;
import com.sec.knox.containeragent.network.NetworkUtils;
import com.sec.knox.containeragent.network.SystemMonitor;
import com.sec.knox.containeragent.settings.SettingsMainActivity;
import com.sec.knox.containeragent.setupwizard.SetupWizardInstallActivity;
import com.sec.knox.containeragent.setupwizard.SetupWizardMainActivity;
import com.sec.knox.containeragent.upgrade.PackageUpgradeManager;

import java.util.ArrayList;
import java.util.List;

public class ModeChanger {
    /**
     * Only broadcasts a change-mode request with the Knox flag set; unlike changeToKnoxHome,
     * nothing here touches preferences or launches HOME.
     */
    public static void gotoKnoxModeByIntent(Context context) {
        Intent modeSwitchIntent = new Intent(
                "com.sec.knox.containersettings.changemode");
        modeSwitchIntent.putExtra("com.sec.knox.containersettings.knox.mode",
                true);
        context.sendBroadcast(modeSwitchIntent);
    }

    /**
     * Prepares the screen before switching: collapses the status bar, asks the window manager to
     * dismiss the keyguard and finishes both setup wizard screens; a RemoteException from the
     * dismiss is only printed, so the switch still proceeds.
     */
    public static void changeToKnoxHome(Context context) {
        LOG.d("ModeChanger: changeToKnoxHome()");
        StatusBarManager statusBar = (StatusBarManager) context
                .getSystemService(Context.STATUS_BAR_SERVICE);
        statusBar.collapsePanels();

        try {
            WindowManagerGlobal.getWindowManagerService()
                    .dismissKeyguard(null, null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }


        // Finish the Setup Wizard activities.
        SetupWizardMainActivity.finishSetupWizardMainActivity();
        SetupWizardInstallActivity.finishSetupWizardInstallActivity();
        // Change to Knox depending on the container status
        getStatusAndGoToKnoxHome(context);
    }

    /**
     * Plain exit to personal mode, with no keyguard dismissal and no launcher-reset check.
     */
    public static void changeToPersonalHome(Context context) {
        changeToPersonalHomeAndDismissKeyGuard(context, false);
    }

    /**
     * A RemoteException from the keyguard dismissal is printed and the switch continues
     * regardless.
     */
    public static void changeToPersonalHomeAndDismissKeyGuard(Context context,
            boolean dismissKeyGuard) {
        if (dismissKeyGuard) {
            try {
                WindowManagerGlobal.getWindowManagerService()
                        .dismissKeyguard(null, null);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        changeToPersonalHome(context, false);
    }

    /**
     * Shared by the public personal-mode paths and the reboot screen; after the reset guard it
     * expires the password when required, collapses the status bar and performs the switch.
     */
    public static void changeToPersonalHome(Context context, boolean forLauncherReset) {
        LOG.d("ModeChanger: changeToPersonalHome()");

        // On launcher reset, only switch back when the current mode is Knox
        if (forLauncherReset) {
            if (SettingsUtils.LoadCurrentMode(context) != 1) {
                return;
            }
        }

        // When the adapter reports that password verification applies only on mode change, leaving
        // Knox sets the password timeout to expire immediately.
        if (ContainerServiceAdapter.getInstance().getPasswordVerifyOnlyOnModeChange(1)) {
            ContainerServiceAdapter.getInstance().setPasswordTimeoutImmediately(1);
        }

        StatusBarManager statusBar = (StatusBarManager) context
                .getSystemService(Context.STATUS_BAR_SERVICE);
        statusBar.collapsePanels();
        gotoPersonalHome(context);
    }

    /**
     * Receivers read the enterprise_mode extra; every Knox path in this class sends true and every
     * personal path sends false.
     */
    public static void sendStatusbarChangeBroadcast(Context context,
            boolean isEnterpriseMode) {
        Intent intent = new Intent();

        intent.setAction("com.sec.android.enterprisenotificationcenter.ENTERPRISE_MODE_CHANGE");
        intent.putExtra("enterprise_mode", isEnterpriseMode);
        context.sendBroadcast(intent);
    }

    /**
     * The preferred HOME activity is set before launchHome, so the implicit HOME intent resolves
     * to the Knox launcher rather than the previous default.
     */
    private static void gotoKnoxHome(Context context) {

        LOG.d("ModeChanger: gotoKnoxHome()" + SettingsUtils.LoadCurrentMode(context));

        setPreferredActivity(context, 1);

        sendStatusbarChangeBroadcast(context, true);
        sendModeChangedIntentForAppStore(context, true);

        launchHome(context);

        sendModeChangedIntentForKnoxNotification(context, true);
        ContainerNotification.updateNotfication(context);
    }

    /**
     * Mirror of gotoKnoxHome: settings screens are finished first, the saved launcher becomes
     * preferred, and HOME is launched before the mode broadcasts go out.
     */
    private static void gotoPersonalHome(Context context) {

        LOG.d("ModeChanger: gotoPersonalHome()" + SettingsUtils.LoadCurrentMode(context));

        // close all settings activities
        SettingsMainActivity.activityAllFinish();

        setPreferredActivity(context, 0);

        sendStatusbarChangeBroadcast(context, false);

        launchHome(context);

        sendModeChangedIntentForKnoxNotification(context, false);

        sendModeChangedIntentForAppStore(context, false);
        ContainerNotification.updateNotfication(context);
    }

    /**
     * Applies the same preference change and broadcasts as gotoKnoxHome but never starts HOME, so
     * the visible screen is left as it is.
     */
    public static void gotoKnoxHomeWithoutLaunch(Context context) {// no launch

        LOG.d("ModeChanger: gotoKnoxHome() w/o launch" + SettingsUtils.LoadCurrentMode(context));

        setPreferredActivity(context, 1);

        sendStatusbarChangeBroadcast(context, true);
        sendModeChangedIntentForAppStore(context, true);

        sendModeChangedIntentForKnoxNotification(context, true);
        ContainerNotification.updateNotfication(context);
    }

    /**
     * Personal counterpart of gotoKnoxHomeWithoutLaunch; it still finishes all settings activities
     * before changing the preferred HOME.
     */
    public static void gotoPersonalHomeWithoutLaunch(Context context) {// no launch

        LOG.d("ModeChanger: gotoPersonalHome() w/o launch" + SettingsUtils.LoadCurrentMode(context));

        // close all settings activities
        SettingsMainActivity.activityAllFinish();

        setPreferredActivity(context, 0);

        sendStatusbarChangeBroadcast(context, false);

        sendModeChangedIntentForKnoxNotification(context, false);

        sendModeChangedIntentForAppStore(context, false);
        ContainerNotification.updateNotfication(context);
    }

    private static void sendModeChangedIntentForKnoxNotification(Context context,
            boolean bKnoxMode) {
        // Intentionally does nothing.
    }

    /**
     * Routes on a single status read: 91 switches directly; 82, 83, 98, 95 and 90 open
     * ModeChangerActivity, which rereads the status itself; 96 shows a message dialog; 97 starts
     * the upgrade flow; the remaining named states and unknown values only log and leave the mode
     * unchanged.
     */
    private static void getStatusAndGoToKnoxHome(Context context) {
        int status = ContainerServiceAdapter.getInstance().getStatus(1);
        // status check again
        switch (status) {
        case 91:
            LOG.d("ModeChanger: CONTAINER_ACTIVE and check activation status");
            gotoKnoxHome(context);
            return;

        case 82:
            LOG.d("ModeChanger: PASSWORD_VERIFY");
            startModeChangeActivity(context);
            return;

        case 83:
            LOG.d("ModeChanger: PASSWORD_RESET");
            startModeChangeActivity(context);
            return;

        case 98:
            LOG.d("ModeChanger: PASSWORD_RESET_ADMIN");
            startModeChangeActivity(context);
            return;

        case 95:
            LOG.d("ModeChanger: CONTAINER_LOCKED");
            startModeChangeActivity(context);
            return;

        case 90:
            LOG.e("ModeChanger: CONTAINER_INACTIVE");
            startModeChangeActivity(context);
            return;

        case -1:
            LOG.e("ModeChanger: CONTAINER_DOESNT_EXISTS");
            return;

        case 93:
            LOG.e("ModeChanger: CONTAINER_CREATION_IN_PROGRESS");
            return;

        case 94:
            LOG.e("ModeChanger: CONTAINER_REMOVE_IN_PROGRESS");
            return;

        case 92:
            LOG.e("ModeChanger: CONTAINER_MOUNT_INACTIVE");
            return;

        case 96:
            LOG.e("ModeChanger: CONTAINER_CREATED_NOT_ACTIVATED");
            // Dialog type 3 is the same one ModeChangerActivity shows when it meets this status
            // while waiting for activation.
            Intent dialogIntent = new Intent(context, MessageDialogActivity.class);
            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            dialogIntent.putExtra("TYPE", 3);
            context.startActivity(dialogIntent);
            return;

        case 97:
            LOG.e("ModeChanger: CONTAINER_UPGRADE_IN_PROGRESS");
            LOG.e("ModeChanger: startDownloadProgress()");
            startDownloadProgress(context);
            return;

        default:
            LOG.e("ModeChanger: getStatus() is not active status!!");
            return;
        }
    }

    /**
     * Returns the package of a preferred activity whose filter has ACTION_MAIN plus both the HOME
     * and DEFAULT categories; when several qualify the last one in the list wins, and when none
     * does it falls back to the first entry of SettingsConstants.mHomePackages.
     */
    private static String searchDefaulthomeApplication(Context context) {
        String DefaultHome = "";
        List<ComponentName> prefActList = new ArrayList<ComponentName>();
        List<IntentFilter> intentList = new ArrayList<IntentFilter>();
        PackageManager pm = context.getPackageManager();

        // A null package name asks for the preferred activities of every package; both output
        // lists are filled in step, so index i of each describes the same entry.
        pm.getPreferredActivities(intentList, prefActList, null);

        for (int i = 0; i < prefActList.size(); i++) {
            ComponentName cn = prefActList.get(i);
            IntentFilter ifl = intentList.get(i);
            for (int j = 0; j < ifl.countActions(); j++) {
                if (ifl.getAction(j).equals(Intent.ACTION_MAIN)) {
                    boolean isCategoryHome = false;
                    boolean isCategoryDefault = false;

                    for (int k = 0; k < ifl.countCategories(); k++) {
                        if (ifl.getCategory(k).equals(Intent.CATEGORY_HOME)) {
                            isCategoryHome = true;
                        }
                        if (ifl.getCategory(k).equals(Intent.CATEGORY_DEFAULT)) {
                            isCategoryDefault = true;
                        }

                        // The check runs after each category, so the category scan stops as soon
                        // as both have been seen, in either order.
                        if (isCategoryHome == true && isCategoryDefault == true) {
                            DefaultHome = cn.getPackageName();
                            break;
                        }
                    }
                }
            }
        }
        if (DefaultHome.equals("")) {
            DefaultHome = SettingsConstants.mHomePackages[0];
        }

        return DefaultHome;
    }

    /**
     * Records the launcher preferred now, so a later setPreferredActivity(context, 0) can restore
     * it when leaving Knox.
     */
    public static void setDefaultLauncherDuringSetup(Context context) {
        String launcher = searchDefaulthomeApplication(context);
        SettingsUtils.SaveDefaultLauncherPackage(context, launcher);
    }

    /**
     * Rebuilds the preferred HOME activity. Every enabled HOME activity with priority <= 0 becomes
     * part of the preferred set, and the one of the target package becomes the default.
     */
    public static void setPreferredActivity(Context context, int homeMode) {
        LOG.d("ModeChanger: setPreferredActivity :: homeMode :" + homeMode);

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> rList = pm.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY |
                PackageManager.GET_RESOLVED_FILTER);

        ComponentName defaultHomeComp = null;
        int defaultHomeMatch = 0;
        IntentFilter filter = new IntentFilter();

        ArrayList<ComponentName> prefActList = new ArrayList<ComponentName>();

        String defaultHome = null;
        String oldHome = null;
        switch (homeMode) {
            // The saved launcher becomes the default and entry 1 of mHomePackages, the home
            // installed by mode 1, is the package whose preferences are cleared; if the saved
            // launcher is entry 1 itself, entry 0 is used so personal mode never keeps the Knox
            // home.
            case 0:
                defaultHome = SettingsUtils.LoadDefaultLauncherPackage(context);
                oldHome = SettingsConstants.mHomePackages[1];
                if (oldHome.equals(defaultHome) == true) {
                    defaultHome = SettingsConstants.mHomePackages[0];
                }

                SettingsUtils.SaveDefaultLauncherPackage(context, defaultHome);
                break;

            // Entry 1 becomes the default; the current preferred home is saved, announced as the
            // launcher to return to, and cleared. Example: with package P preferred, P is saved
            // and cleared and entry 1 installed; if entry 1 was already preferred, entry 0 is
            // saved and cleared instead.
            case 1:
                defaultHome = SettingsConstants.mHomePackages[1];
                oldHome = searchDefaulthomeApplication(context);
                if (defaultHome.equals(oldHome) == true) {
                    oldHome = SettingsConstants.mHomePackages[0];
                }
                SettingsUtils.SaveDefaultLauncherPackage(context, oldHome);
                SettingsUtils.sendModeChangedIntentForKnoxLauncher(context, oldHome);
                break;

            // Any other mode leaves defaultHome null, so no activity matches below and no
            // preference is written.
            default:
                break;
        }

        // GET_RESOLVED_FILTER makes r.filter available, so the default's own filter and match
        // value are reused; if the target package lists several HOME activities, the last one
        // becomes the default.
        for (ResolveInfo r : rList) {
            if (r.priority <= 0) {
                boolean enabled = r.activityInfo.applicationInfo.enabled;
                if (enabled) {
                    ComponentName comp = new ComponentName(
                            r.activityInfo.packageName, r.activityInfo.name);
                    prefActList.add(comp);
                    if (r.activityInfo.packageName.equals(defaultHome)) {
                        defaultHomeComp = comp;
                        defaultHomeMatch = r.match;
                        filter = r.filter;
                    }
                }
            }
        }
        // Nothing changes when the target launcher is missing or disabled; otherwise the old
        // home's preferences are cleared before the new preferred set is added.
        if (defaultHomeComp != null) {

            LOG.d("ModeChanger: setPreferredActivity() :: defaultHomeComp : "
                    + defaultHomeComp.toString());

            ComponentName[] prefActArray = new ComponentName[prefActList.size()];

            for (int i = 0; i < prefActList.size(); i++) {
                prefActArray[i] = prefActList.get(i);
            }

            pm.clearPackagePreferredActivities(oldHome);
            pm.addPreferredActivity(filter, defaultHomeMatch, prefActArray,
                    defaultHomeComp);
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because callers pass application or other non-activity
     * contexts.
     */
    private static void launchHome(Context context) {
        Intent in = new Intent();
        in.setAction(Intent.ACTION_MAIN);
        in.addCategory(Intent.CATEGORY_HOME);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(in);
    }

    /**
     * NEW_TASK allows starting from a non-activity context, and CLEAR_TOP removes any activities
     * stacked above an existing instance of the screen.
     */
    private static void startModeChangeActivity(Context context) {
        Intent intent = new Intent(context, ModeChangerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private static void sendModeChangedIntentForAppStore(Context context,
            boolean bKnoxMode) {
        Intent i = new Intent(
                "com.sec.knox.containersettings.changemode.appstore");
        // Listeners read the KNOX extra, which carries the same value sent as enterprise_mode to
        // the status bar.
        i.putExtra("KNOX", bKnoxMode);
        LOG.d("ModeChanger: sendModeChangedIntentForAppStore(" + bKnoxMode + ")");

        context.sendBroadcast(i);
    }

    /**
     * Refuses with a toast while an upgrade or a download is already running. Otherwise it
     * refreshes the notification and prefers the installed apps installer service, marking the
     * upgrade as started; without that installer it opens DownloadProgressActivity when the
     * network is up, or message dialog type 0 when it is not.
     */
    public static void startDownloadProgress(Context context) {
        if (ContainerUtils.getInstance().isUpgradeProgress()) {
            LOG.i("ModeChanger: Container UPGRADE is already IN PROGRESS!!! Block this request");
            Toast.makeText(context, R.string.update_knox_in_progress, Toast.LENGTH_LONG).show();
            return;

        } else if (PackageUpgradeManager.getInstance().isDownloading()) {
            LOG.i("ModeChanger: Container DOWNLOAD is already IN PROGRESS!!! Block this request");
            Toast.makeText(context, R.string.update_knox_in_progress, Toast.LENGTH_LONG).show();
            return;

        } else {
            LOG.i("ModeChanger: Container UPGRADE is needed!! godo DownloadProgressActivity");
            // for update current status
            ContainerNotification.updateNotfication(context);
            if (NetworkUtils.isKnoxAppsInstallerInstalled(context)) {
                LOG.i("ModeChanger: isKnoxAppsInstallerInstalled() == true");

                // for progress
                ContainerServiceAdapter.getInstance().upgradeStart(1);

                NetworkUtils.startKnoxAppsInstallerService(context, false);
                // Returning here keeps the download screen from also being opened.
                return;
            }

            LOG.i("ModeChanger: isKnoxAppsInstallerInstalled() == false");
            if (SystemMonitor.isNetworkAvailable(context)) {
                Intent intent = new Intent();
                // The explicit class name in this app's package targets the progress screen
                // directly rather than through an intent filter.
                intent.setClassName("com.sec.knox.containeragent",
                        DownloadProgressActivity.class.getName());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                context.startActivity(intent);

            } else {
                LOG.e("ModeChanger: Network is Off");
                Intent dialogIntent = new Intent(context,
                        MessageDialogActivity.class);
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                dialogIntent.putExtra("TYPE", 0);
                context.startActivity(dialogIntent);
            }
        }
    }
}
