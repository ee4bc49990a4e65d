/*
 * Runs the container creation that the setup wizard starts, as an Android service, and turns the
 * container agent's status callbacks into screen, notification and cleanup actions. onStartCommand
 * asks ContainerServiceAdapter to create the container with the shared creation parameters and a
 * lazily built callback. From then on, progress arrives through updateStatus calls. Package-count
 * messages drive two static counters and a foreground progress notification.
 * getInstallNotification builds that notification and getUpdatedInstallNotification refreshes it,
 * so the first must run before the second. On setup success the service installs any staged
 * launcher packages, and handleInstallPostProcess then adds a shortcut, sends follow-up intents
 * and requests removal of the installer package before the service stops. A static running flag
 * lets other code ask whether this flow is active.
 */
package com.sec.knox.containeragent.setupwizard;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.R;
import com.sec.knox.containeragent.app.SettingsConstants;
import com.sec.knox.containeragent.app.SettingsUtils;
import com.sec.knox.containeragent.app.util.ContainerNotification;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.autoactivator.ContainerAutoActivator;
import com.sec.knox.containeragent.core.ContainerActivityManager;
import com.sec.knox.containeragent.core.ContainerCreationInfo;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.klms.KLMSUtils;
import com.sec.knox.containeragent.modechanger.ModeChanger;
import com.sec.knox.containeragent.network.MessageDialogActivity;
import com.sec.knox.containeragent.network.executor.InstallExecutor;
import com.sec.knox.containeragent.network.executor.UninstallExecutor;
import com.sec.knox.containeragent.network.request.InstallRequest;
import com.sec.knox.containeragent.network.request.InstallRequestCallback;
import com.sec.knox.containeragent.network.request.UninstallRequest;
import com.sec.knox.containeragent.network.request.UninstallRequestCallback;
import com.sec.knox.containeragent.settings.SettingsFontWriter;

import java.io.File;

public class SetupWizardInstallService extends Service {

    /**
     * Holds the number of APKs announced by the latest non-zero apksCount message. It is static,
     * so it lives across service instances in the same process, and it is reset to 0 on completion
     * or failure.
     */
    private static int mTotalCount = 0; /** Total count */
    /**
     * Counts successful package results since that announcement. When it equals mTotalCount,
     * auto-activation starts and both counters go back to 0.
     */
    private static int mCurrentCount = 0; /** Current count */
    /**
     * Holds the application context captured in onCreate. getUpdatedInstallNotification and the
     * launcher and badge helpers read it, so they assume onCreate has already run.
     */
    private static Context mContext = null;
    /**
     * The service itself, used to launch MessageDialogActivity. That intent carries
     * FLAG_ACTIVITY_NEW_TASK because a service is not an activity context.
     */
    private Context mLocalContext = null;
    /**
     * The notification and its RemoteViews are kept static, so each progress update changes and
     * reposts the same objects instead of building new ones.
     */
    private static Notification mNotification = null;
    private static RemoteViews mContentView = null;
    /**
     * Created on the first getCallback call and reused for the lifetime of this service instance.
     */
    private EnterpriseContainerCallback callback = null;
	private static ComponentName admin = null;
    
    /** Flag describing service status */
    private static boolean isServiceRunning = false;

    /**
     * Returns null, so this service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.e("SetupWizardInstallService: onCreate() bindService()");
        admin = new ComponentName(getApplicationContext(), getApplication().getClass());
        mContext = getApplicationContext();
        mLocalContext = this;

    }

    @Override
    public void onDestroy() {
        LOG.e("SetupWizardInstallService: onDestroy()");
        // Clears the running flag when the system destroys the service, including after any
        // stopSelf call below.
        setServiceRunning(false);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LOG.e("SetupWizardInstallService: onStartCommand() START");
        // Set before createContainer, so isServiceRunning reports true for the whole creation
        // flow.
        setServiceRunning(true);
        ContainerNotification.hideCreateContainerNotification(this);
        SetupWizardInstallActivity.reset();
        // A false result is handled just below. On true, the rest of the flow is driven only by
        // updateStatus calls on the shared callback.
        boolean result = ContainerServiceAdapter.getInstance().createContainer(ContainerCreationInfo.getObjectParam(),getCallback());
        LOG.d("SetupWizardInstallService: createContainerInternal() result=" + result);

        // Remove container creation setting value
        ContainerUtils.getInstance().removeContainerCreationSettings(
                getBaseContext());

        // Finish setup wizard install activity
        if (!result)
            SetupWizardInstallActivity.finishSetupWizardInstallActivity();

        LOG.e("SetupWizardInstallService: onStartCommand() END");
        // With START_NOT_STICKY, a service killed by the system is not recreated unless a new
        // start request arrives.
        return START_NOT_STICKY;
    }


    /**
     * Builds the callback on the first call and returns that same instance on every later call.
     * There is no locking; onStartCommand calls it on the main thread.
     */
    public EnterpriseContainerCallback getCallback() {
        if(callback==null){
            callback = new EnterpriseContainerCallback() {
                @Override
                public void updateStatus(int containerStatusCode, Bundle header) {
                    
                    // Codes are matched as raw numbers, and any code not listed here is ignored.
                    switch (containerStatusCode) {

                        // Success first schedules launcher upgrades from the staging locations.
                        // handleInstallPostProcess then runs either from the main launcher
                        // install's callback, if that install was started, or directly below.
                        case 1001: // CONTAINER_SETUP_SUCCESS
                            {
                                LOG.i("SetupWizardInstallService: updateStatus(CONTAINER_SETUP_SUCCESS):");
                                
                                // Upgrade KnoxLauncherShortcutforMainApk if exists.
                                File KnoxLauncherShortcutPath = new File(SettingsConstants.KNOXINSTALLER_PACKAGE_KNOXLAUNCHER_SHORTCUT_LOCATION);
                                // The shortcut APK install runs on its own executor and is not
                                // waited for. Its outcome is only logged and does not hold back
                                // the post process.
                                File sdcardKnoxLauncherShortcutFile = new File(SettingsConstants.KNOXINSTALLER_PACKAGE_KNOXLAUNCHER_SHORTCUT_LOCATION + "sec_container_1.zzzKnoxLauncher.apk");
                                if (KnoxLauncherShortcutPath.exists() && sdcardKnoxLauncherShortcutFile.exists()) {
                                    LOG.i("SetupWizardInstallService: upgrade KNOXLAUNCHER_SHORTCUT_APK_NAME!!");
                                    InstallRequest knoxLauncherShortcutRequest = new InstallRequest(getBaseContext(), 0,
                                            SettingsConstants.KNOXINSTALLER_PACKAGE_KNOXLAUNCHER_SHORTCUT_LOCATION + "sec_container_1.zzzKnoxLauncher.apk",
                                            new InstallRequestCallback() {
                                                @Override
                                                public void onSuccess(InstallRequest installRequest) {
                                                    LOG.i("SetupWizardInstallService:  : KNOXLAUNCHER_SHORTCUT_APK_INSTALL_SUCCESS");
                                                }

                                                @Override
                                                public void onFailure(InstallRequest installRequest) {
                                                    LOG.e("SetupWizardInstallService:  : KNOXLAUNCHER_SHORTCUT_APK_INSTALL_FAILURE");
                                                }
                                            });
                                    new InstallExecutor().execute(knoxLauncherShortcutRequest);
                                }
                                
                                // Upgrade KnoxLauncherforMainApk if exists.
                                boolean Installed = false;
                                // The directory listing is scanned instead of testing one path, so
                                // a file whose name differs only in letter case still matches. The
                                // install request still uses the name exactly as written.
                                File KnoxLauncherPath = new File(SettingsConstants.KNOXINSTALLER_PACKAGE_COPY_LOCATION);
                                if(KnoxLauncherPath.exists()) {
                                    File[] files = KnoxLauncherPath.listFiles();
                                    // listFiles can return null if the path is not a readable
                                    // directory, even after exists() succeeded; then nothing is
                                    // installed. Only the exact launcher main APK name, ignoring
                                    // case, starts an install.
                                    for(int i = 0; files != null && i < files.length; i++) {
                                        String name = files[i].getName();
                                        LOG.d("SetupWizardInstallService: name = " + name);
                                        if (name.equalsIgnoreCase("sec_container_1.zzzKnoxLauncherMain.apk")) {
                                            LOG.i("SetupWizardInstallService: upgrade KNOXLAUNCHER_APK_NAME!!");
                                            // onSuccess and onFailure both call
                                            // handleInstallPostProcess, so a failed launcher
                                            // upgrade still completes setup.
                                            InstallRequest knoxLauncherRequest = new InstallRequest(getBaseContext(), 0,
                                                    SettingsConstants.KNOXINSTALLER_PACKAGE_COPY_LOCATION + "sec_container_1.zzzKnoxLauncherMain.apk",
                                                    new InstallRequestCallback() {
                                                        @Override
                                                        public void onSuccess(InstallRequest installRequest) {
                                                            /* Knox Launcher Main Apk Verison Update */
                                                            handleInstallPostProcess();
                                                        }
                                                        
                                                        @Override
                                                        public void onFailure(InstallRequest installRequest) {
                                                            /* Knox Launcher Main Apk Verison Update */
                                                            handleInstallPostProcess();
                                                        }
                                                    });
                                            new InstallExecutor().execute(knoxLauncherRequest);
                                            // Marks that the post process is left to the install
                                            // callback, so the direct call below is skipped.
                                            Installed = true;
                                        }
                                    }
                                }
                                
                                // If the launcher apk is not there, run the post process now.
                                if(!Installed) {
                                    LOG.d("SetupWizardInstallService: KNOXLAUNCHER_APK_NAME does not exist!");
                                    /* Knox Launcher Main Apk Verison Update */
                                    handleInstallPostProcess();
                                }
                                break;
                            }
                            
                        case 1002: // CONTAINER_SETUP_FAILURE
                            {
                                LOG.e("SetupWizardInstallService: updateStatus(CONTAINER_SETUP_FAILURE):");

                                // Finish setup wizard install activity
                                SetupWizardInstallActivity.finishSetupWizardInstallActivity();

                                // Clear container setting value
                                ContainerUtils.getInstance().setContainerType(-1);

                                // Stop foreground mode
                                LOG.e("SetupWizardInstallService: stopForeground()");
                                stopForeground(true);

                                // Stop service
                                stopSelf();
                                // The flag is cleared here as well as in onDestroy, so
                                // isServiceRunning turns false at once instead of when the system
                                // destroys the service.
                                setServiceRunning(false);
                            }
                            break;

                        // If both mount keys are present, the secondary text wins because it is
                        // assigned last. If neither key is present, updateText receives null.
                        case 1010: // MOUNT_STATUS_UPDATE 
                            {
                                String text = null;

                                if (header.getString("primaryMountStatus") != null) {
                                    LOG.i("SetupWizardInstallService: updateStatus(MOUNT_STATUS): Primary Mount Success");
                                    text = "Primary Mount Success";
                                }

                                if (header.getString("secondaryMountStatus") != null) {
                                    LOG.i("SetupWizardInstallService: updateStatus(MOUNT_STATUS): Secondary Mount Success");
                                    text = "Secondary Mount Success";
                                }
                                SetupWizardInstallActivity.updateText(text);
                            }
                            break;

                        // A message can carry a count, a package result, or both. A non-zero
                        // apksCount starts a progress run, and a packageName reports one package.
                        // Example: apksCount=3, then three statuses containing "success" move the
                        // counters to 1/3, 2/3 and 3/3; on the third, both reset to 0 and
                        // auto-activation starts.
                        case 1011: //PACKAGE_INFORMATION_SEND,
                            {
                                String text = null;
                                LOG.i("SetupWizardInstallService: updateStatus(PACKAGE_INFORMATION):");
                    
                                // getInt returns 0 when the key is absent, so a message without a
                                // count skips the reset and the notification setup.
                                int totalApks = header.getInt("apksCount");
                                String packageName = header.getString("packageName");
                    
                                // A non-zero apk count starts a new install progress.
                                if(totalApks != 0) {
                                    text = getString(R.string.wait);
                                    mTotalCount = totalApks;
                                    mCurrentCount = 0;
                    
                                    // Show install progress on notification
                                    Notification mNotification = getInstallNotification(getBaseContext(), mTotalCount, mCurrentCount);
                                    LOG.e("SetupWizardInstallService: startForeground()");
                                    // Shows the progress notification under fixed id 999 and keeps
                                    // the service in the foreground. Later startForeground calls
                                    // with the same id replace this notification.
                                    startForeground(999, mNotification);
                                
                                    /** Set Knox default launcher during setup. */
                                    ModeChanger.setDefaultLauncherDuringSetup(mContext);
                                } 
                    
                                if(packageName != null) {
                                    // Get Application Name from PackageName
                                    String appName =  ContainerUtils.getInstance().getApplicationName(getApplicationContext(),packageName);
                                    String packageInstallStatus=header.getString("packageInstallStatus");
                                    text=appName +" : " +packageInstallStatus;
                                    // The status is matched by substring, so any value containing
                                    // "success" counts as one installed package. Any other value
                                    // ends the progress run.
                                    if (packageInstallStatus.contains("success")) {
                                        mCurrentCount++;
                                        // During a cancel the counter still advances and the
                                        // completion check below can still fire, but neither the
                                        // notification nor the activity is updated.
                                        if(!SetupWizardInstallActivity.isCancelled()){
                                            Notification mNotification = getUpdatedInstallNotification(mTotalCount, mCurrentCount);
                                            // Update foreground notification
                                            startForeground(999, mNotification);
                                            SetupWizardInstallActivity.updateInstallProgress(text, mTotalCount, mCurrentCount);
                                        } else {
                                            LOG.e("SetupWizardInstallService: Already cancelling in progress...Do not updateInstallProgress!");
                                        }
                    
                                        // Equality is tested after each increment. Once both
                                        // counters are back at 0, a further success gives current
                                        // 1 against total 0, so activation cannot fire again until
                                        // a new count arrives.
                                        if (mTotalCount == mCurrentCount) {
                                            LOG.i("SetupWizardInstallService: Congratulations! Installation has been completed successfully!"); 
                                            mTotalCount = 0;
                                            mCurrentCount = 0;
                    
                                            // When All packages are installed successfully, then trigger Auto Activation!
                                            String password = ContainerCreationInfo.getObjectParam().getPassword();
                                            // Passes the password from the shared creation
                                            // parameters to the auto activator, together with the
                                            // save-code action string.
                                            ContainerAutoActivator.startService(getBaseContext(),"com.sec.knox.containeragent.autoactivator.ACTION_SAVE_CODE",password);  
                                        } 
                                     // If the container creation/installation fails the cancel the progress!   
                                    } else { 
                                        // Any status without "success" abandons the run: the
                                        // counters reset, and the foreground notification and
                                        // install activity close. The service itself is not
                                        // stopped here.
                                        LOG.e("SetupWizardInstallService: Installation has been failed!"); 
                                        mTotalCount = 0;
                                        mCurrentCount = 0;
                                        // Stop foreground mode
                                        LOG.e("SetupWizardInstallService: stopForeground()");
                                        stopForeground(true);
                                        SetupWizardInstallActivity.finishSetupWizardInstallActivity();
                                    }
                    
                                // Without a package name just update the progress text.
                                } else {
                                    // Here text is either the wait string, when this same message
                                    // carried a non-zero count, or null.
                                    if(!SetupWizardInstallActivity.isCancelled()){
                                        SetupWizardInstallActivity.updateText(text);
                                    }
                                }
                            } break;
                            
                   
                        case 1006: // PACKAGE_INSTALL_SUCCESS
                            LOG.i("SetupWizardInstallService: updateStatus(PACKAGE_INSTALL_SUCCESS):");
                            SetupWizardInstallActivity.updateText("PACKAGE_INSTALL_SUCCESS");
                            break;

                        case 1007: // PACKAGE_INSTALL_FAILURE
                            LOG.e("SetupWizardInstallService: updateStatus(PACKAGE_INSTALL_FAILURE):");
                            SetupWizardInstallActivity.updateText("CONTAINER_PACKAGE_INSTALL_FAILURE");
                            break;
                            
                        // Cases 71 and 72 run the same teardown as a setup failure and then open
                        // MessageDialogActivity. They differ only in the TYPE extra passed to it,
                        // 5 or 6.
                        case 71: // PASSWORD_VALIDATION_SYSTEM_KEY_API_FAILED
                            LOG.e("SetupWizardInstallService: updateStatus(PASSWORD_VALIDATION_SYSTEM_KEY_API_FAILED):");

                            // Finish setup wizard install activity
                            SetupWizardInstallActivity.finishSetupWizardInstallActivity();

                            // Clear container setting value
                            ContainerUtils.getInstance().setContainerType(-1);

                            // Stop foreground mode
                            LOG.e("SetupWizardInstallService: stopForeground()");
                            stopForeground(true);

                            // Stop service
                            stopSelf();

                            if (mLocalContext != null) {
                                Intent i = new Intent(mLocalContext, MessageDialogActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("TYPE", 5);
                                mLocalContext.startActivity(i);
                            }
                            setServiceRunning(false);
                            break;
                            
                        case 72: // PASSWORD_VALIDATION_SYSTEM_KEY_DEVICE_UNAUTHORIZED
                            LOG.e("SetupWizardInstallService: updateStatus(PASSWORD_VALIDATION_SYSTEM_KEY_DEVICE_UNAUTHORIZED):");
                
                            // Finish setup wizard install activity
                            SetupWizardInstallActivity.finishSetupWizardInstallActivity();
                
                            // Clear container setting value
                            ContainerUtils.getInstance().setContainerType(-1);
                
                            // Stop foreground mode
                            LOG.e("SetupWizardInstallService: stopForeground()");
                            stopForeground(true);
                
                            // Stop service
                            stopSelf();
                
                            if (mLocalContext != null) {
                                Intent i = new Intent(mLocalContext, MessageDialogActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                i.putExtra("TYPE", 6);
                                mLocalContext.startActivity(i);
                            }
                            setServiceRunning(false);
                            break;
                                
                        // Cancellation refreshes the general container notification and closes the
                        // install screen. Unlike the failure cases, it does not call stopSelf or
                        // clear the running flag.
                        case 1016: // CONTAINER_CANCELLED
                            LOG.e("SetupWizardInstallService: updateStatus(CONTAINER_CANCELLED):");
                            ContainerNotification.updateNotfication(getApplicationContext());
                            // Stop foreground mode
                            LOG.e("SetupWizardInstallService: stopForeground()");
                            stopForeground(true);
                            SetupWizardInstallActivity.finishSetupWizardInstallActivity();
                            break;
                    }
                }
            };
        }
        LOG.e("SetupWizardInstallService: getCallback() is " + callback);
        return callback;
    }
    
    /**
     * Runs after container setup and any launcher upgrade have finished. The steps after the try
     * block run even when the shortcut broadcast fails. The uninstall callbacks at the end stop
     * the service whether the uninstall succeeds or fails.
     */
    private void handleInstallPostProcess() {
        LOG.d("SetupWizardInstallService: handleInstallPostProcess()");
        try {
            String strPackageName = "com.sec.android.app.knoxlauncher";
            PackageManager packageManager = getBaseContext().getPackageManager();
            // getApplicationInfo throws NameNotFoundException if the launcher package is not
            // installed. The catch below then skips only the shortcut, not the steps that follow.
            ApplicationInfo appInfo = packageManager.getApplicationInfo(strPackageName, 0);
            Resources resources = packageManager.getResourcesForApplication(appInfo);
            // The icon is passed as a resource name plus package name, so the receiving launcher
            // can load it from that package.
            String strName = resources.getResourceName(appInfo.icon);
            String strAppName = resources.getString(appInfo.labelRes);
            
            Intent intentInstall = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
            Intent intentShortcut = packageManager.getLaunchIntentForPackage(strPackageName);
            intentInstall.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intentShortcut);
            intentInstall.putExtra(Intent.EXTRA_SHORTCUT_NAME, strAppName);
            
            Intent.ShortcutIconResource shortCutResource = new Intent.ShortcutIconResource();
            shortCutResource.packageName = strPackageName;
            shortCutResource.resourceName = strName;
            intentInstall.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, shortCutResource);
            // Setting "duplicate" to false asks the launcher not to add a second shortcut when one
            // already exists.
            intentInstall.putExtra("duplicate", false);
            
            getBaseContext().sendBroadcast(intentInstall);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The font copy, badge service start and notification refresh run unconditionally, in this
        // order, before the KLMS check.
        SettingsFontWriter settingsFontWriter = new SettingsFontWriter();
        settingsFontWriter.copyfileToKnox(getApplicationContext());
        
        // Sending the intent to start the badge service.
        SettingsUtils.sendingIntentToStartBadgeService(mContext);
        
        // Update notfication message when the container status is updated.
        ContainerNotification.updateNotfication(getApplicationContext());
        
        // Skip the KLMS intent while container 1 is being removed
        if (ContainerServiceAdapter.getInstance().getStatus(1) != 94
                && ContainerServiceAdapter.getInstance().getStatus(1) != -1) {
            KLMSUtils.getInstance().sendKLMSIntent(getApplicationContext(), 1, "com.sec.knox.containeragent.klms.created.b2b");
        } else {
            LOG.e("SetupWizardInstallService: Container is removing status... do not send klms intent");
        }
                                   
        //Uninstall KnoxAppsInstaller due to all packages were installed.
        LOG.i("SetupWizardInstallService: Uninstall KnoxAppsInstaller");
        // Both outcomes run the same teardown: clear the container type, close the install and
        // setup wizard activities, clear the running flag, drop the foreground notification and
        // stop the service.
        UninstallRequest appUninstallRequest = new UninstallRequest(getApplicationContext(), "com.sec.knox.knoxappsinstaller", new UninstallRequestCallback() {
            @Override
            public void onSuccess(UninstallRequest uninstallRequest) {
                LOG.i("SetupWizardInstallService: UninstallRequest: (onSuccess) " + uninstallRequest.getPackageName());

                // Clear container setting value
                ContainerUtils.getInstance().setContainerType(-1);

                // Finish setup wizard install activity
                SetupWizardInstallActivity.finishSetupWizardInstallActivity();
                
                // Close the setup wizard activity.
                ContainerActivityManager.getInstance().finishSetupWizardActivity(SetupWizardInstallService.this.getApplicationContext());
                // The flag is cleared before stopSelf, so isServiceRunning already reports false
                // while the service shuts down.
                setServiceRunning(false);

                // Stop foreground mode
                LOG.e("SetupWizardInstallService: stopForeground()");
                stopForeground(true);

                // Stop service
                stopSelf();
            }

            @Override
            public void onFailure(UninstallRequest uninstallRequest) {
                LOG.e("SetupWizardInstallService: UninstallRequest: (onFailure) " + uninstallRequest.getPackageName());

                // Clear container setting value
                ContainerUtils.getInstance().setContainerType(-1);

                // Finish setup wizard install activity
                SetupWizardInstallActivity.finishSetupWizardInstallActivity();
                
                // Close the setup wizard activity.
                ContainerActivityManager.getInstance().finishSetupWizardActivity(SetupWizardInstallService.this.getApplicationContext());
                setServiceRunning(false);

                // Stop foreground mode
                LOG.e("SetupWizardInstallService: stopForeground()");
                stopForeground(true);

                // Stop service
                stopSelf();
            }
        });
        new UninstallExecutor().execute(appUninstallRequest);
    }

    /**
     * If App Install is in progress, this notification will be shown in the
     * notification bar.
     */
    public static Notification getInstallNotification(Context ctx, int total, int current) {
        // Builds a new notification on each call and stores it, with its RemoteViews, in the
        // static fields that getUpdatedInstallNotification later edits.
        String ticker = ctx.getString(R.string.installing);
        long when = System.currentTimeMillis();

        mNotification = new Notification(R.drawable.security_home_icon_security_1, ticker, when);
        mContentView = new RemoteViews(ctx.getPackageName(), R.layout.notification_layout);

        mContentView.setProgressBar(R.id.progressBar, total, current, false);
        // The percent is computed as a float and then truncated. For example, total=3 and
        // current=1 give 33.33, shown as 33. With current=0, as the caller passes, any positive
        // total shows 0.
        mContentView.setTextViewText(R.id.install_txt_percent, (int)((float)current/(float)total*100)+ ctx.getString(R.string.persent));
        mNotification.contentView = mContentView;

        // Assigning FLAG_NO_CLEAR replaces any other flags, and it stops the user from clearing
        // the progress notification.
        mNotification.flags = Notification.FLAG_NO_CLEAR;

        // Tapping the notification reopens SetupWizardInstallActivity. CLEAR_TOP with SINGLE_TOP
        // reuses an existing instance at the top of the task instead of stacking a new one.
        Intent notiIntent = new Intent(ctx, SetupWizardInstallActivity.class);
        notiIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and flags 0, later calls using an equal intent get back the same
        // PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                notiIntent, 0);

        mNotification.contentIntent = contentIntent;
        return mNotification;
    }

    /**
     * This is called on each progress update.
     */
    public static Notification getUpdatedInstallNotification(int total, int current) {
        // Requires getInstallNotification to have run in this process, since it reuses the static
        // notification and views. It also needs mContext from onCreate to build the percent text.
        LOG.d("SetupWizardInstallService: getUpdatedInstallNotification(total= " + total + ", current= " + current + ")");
        // For example, total=4 and current=3 give 75.0, shown as 75.
        float pcompleted = ((float)current/(float)total)*100;

        mContentView.setProgressBar(R.id.progressBar, total, current, false);
        mContentView.setTextViewText(R.id.install_txt_percent, (int)pcompleted + mContext.getString(R.string.persent));
        mNotification.contentView = mContentView;
        return mNotification;
    }

    /**
     * Reads a static flag, so the answer covers the whole process, not one service instance.
     */
    public static boolean isServiceRunning() {
        LOG.d("SetupWizardInstallService: isServiceRunning() = " + isServiceRunning);
        return isServiceRunning;
    }

    public static void setServiceRunning(boolean isServiceRunning) {
        SetupWizardInstallService.isServiceRunning = isServiceRunning;
        LOG.d("SetupWizardInstallService: setServiceRunning(" + isServiceRunning + ")");
    }

}
