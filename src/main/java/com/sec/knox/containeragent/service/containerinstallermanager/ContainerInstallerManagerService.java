/*
 * Runs a bound service whose binder lets one installer package install, uninstall and query apps
 * and finish an upgrade. installPackage, uninstallPackage and upgradeCompleted first pass
 * checkCallerSignature, which matches the calling UID's package name and its signature against
 * this app. Install requests are routed by path: the agent APK and the launcher shortcut APK go to
 * an on-device InstallExecutor, and any other package goes to ContainerServiceAdapter. Outcomes
 * arrive asynchronously and are relayed to the caller's IContainerInstallerManagerCallback as true
 * or false. The boolean each call returns reports only that the request passed the check and was
 * dispatched, not that it succeeded.
 */
package com.sec.knox.containeragent.service.containerinstallermanager;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.sec.enterprise.knox.EnterpriseContainerCallback;
import com.sec.knox.containeragent.IContainerInstallerManagerCallback;
import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.app.SettingsConstants;
import com.sec.knox.containeragent.app.receiver.SettingsLauncherModeReceiver;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.network.executor.InstallExecutor;
import com.sec.knox.containeragent.network.executor.UninstallExecutor;
import com.sec.knox.containeragent.network.request.InstallRequest;
import com.sec.knox.containeragent.network.request.InstallRequestCallback;
import com.sec.knox.containeragent.network.request.UninstallRequest;
import com.sec.knox.containeragent.network.request.UninstallRequestCallback;

import java.io.File;

public class ContainerInstallerManagerService extends Service {

    /**
     * Every onBind returns this one stub instance, so all bound clients share it.
     * Binder.getCallingUid inside its methods therefore identifies whichever remote process made
     * the current call.
     */
    private IContainerInstallerManagerService.Stub serviceStub = new IContainerInstallerManagerService.Stub() {

        @Override
        public boolean installPackage(final String pkg, final IContainerInstallerManagerCallback callback) throws RemoteException {
            LOG.i("ContainerInstallerManagerService: installPackage()!!! pkg=" + pkg + ", callback=" + callback);
            
            boolean result = false;
            
            if (!checkCallerSignature())
            {
            	return result;
            }

            // Both fixed paths are compared to pkg with equalsIgnoreCase, so a caller's path must
            // match one of them apart from letter case to take the executor branches.
            String ContainerAgentPath = SettingsConstants.KNOXINSTALLER_PACKAGE_COPY_LOCATION + "ContainerAgent.apk";
            String LauncherPath =  SettingsConstants.KNOXINSTALLER_PACKAGE_KNOXLAUNCHER_SHORTCUT_LOCATION + "sec_container_1.zzzKnoxLauncher.apk";

            InstallRequestCallback callbackForInstallation = null;
            InstallRequest iRequest = null;
            // Both InstallRequest branches below use request id 0.
            int requestId = 0;

            // For the agent APK the install callback stays null, so the caller's callback receives
            // no status on this path.
            if (ContainerAgentPath.equalsIgnoreCase(pkg)) {
                LOG.i("ContainerInstallerManagerService: This pkg is ContainerAgent");
                iRequest = new InstallRequest(getBaseContext(), requestId, pkg, callbackForInstallation);
                new InstallExecutor().execute(iRequest);
            }
            else if(LauncherPath.equalsIgnoreCase(pkg)) {
                LOG.i("ContainerInstallerManagerService: This pkg is KnoxLauncher SHORTCUT");

                // Converts the executor's onSuccess and onFailure into callback.updateStatus(true)
                // or (false). A null caller callback is only logged, and a RemoteException from a
                // caller that has gone away is printed and dropped.
                callbackForInstallation = new InstallRequestCallback() {

                    @Override
                    public void onSuccess(InstallRequest request) {
                            LOG.e("ContainerInstallerManagerService:  : KnoxLauncher SHORTCUT_INSTALL_SUCCESS");
                            try {
                                if (callback != null) {
                                    callback.updateStatus(true);
                                    } else {
                                     LOG.e("ContainerInstallerManagerService: callback is null...ERROR");
                                    }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                    }

                }

                    @Override
                    public void onFailure(InstallRequest request) {
                        LOG.e("ContainerInstallerManagerService:  : KnoxLauncher SHORTCUT_INSTALL_FAILURE");
                        try {
                            if (callback != null) {
                                    callback.updateStatus(false);
                                    } else {
                                        LOG.e("ContainerInstallerManagerService: callback is null...ERROR");
                                    }
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
        
                };
                iRequest = new InstallRequest(getBaseContext(), requestId, pkg, callbackForInstallation);
                new InstallExecutor().execute(iRequest);
            }
                
            else {
                LOG.i("ContainerInstallerManagerService: This pkg is Containerised App");
                try {
                    // Any pkg that is neither fixed path is installed through the adapter. The
                    // arguments 1, 503 and 1 are passed unchanged.
                    ContainerServiceAdapter
                            .getInstance()
                            .installAppStorePackage(
                            		1,
                                    pkg,
                                    new EnterpriseContainerCallback() {

                                        @Override
                                        public void updateStatus(int statusCode, Bundle data) {
                                            // The package name is read from data, which must be
                                            // non-null here or getString throws.
                                            String pkg = data.getString("packageName");
                                            // Only status code 1006 is reported as success. Every
                                            // other code, including any intermediate one, sends
                                            // false.
                                            if (statusCode == 1006) {
                                                LOG.i("ContainerInstallerManagerService: " + pkg + " : CONTAINER_PACKAGE_INSTALL_SUCCESS");
                                                try {
                                                    if (callback != null) {
                                                        callback.updateStatus(true);
                                                    } else {
                                                        LOG.e("ContainerInstallerManagerService: callback is null...ERROR");
                                                    }
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                LOG.e("ContainerInstallerManagerService: " + pkg + " : CONTAINER_PACKAGE_INSTALL_FAILURE");
                                                try {
                                                    if (callback != null) {
                                                        callback.updateStatus(false);
                                                    } else {
                                                        LOG.e("ContainerInstallerManagerService: callback is null...ERROR");
                                                    }
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    }, 503, 1);
                } catch (IllegalArgumentException e) {
                    LOG.i("ContainerInstallerManagerService: IllegalArgumentException...");
                    e.printStackTrace();
                    if (callback != null) {
                        callback.updateStatus(false);
                    } else {
                        LOG.e("ContainerInstallerManagerService: callback is null...ERROR");
                    }
                    }
                }

            result = true;
            return result;
        }
        
        // Passes only when the calling UID resolves to the installer package name and
        // PackageManager reports SIGNATURE_MATCH against this app's own package. A null
        // PackageManager or any other caller yields false.
        private boolean checkCallerSignature() {
            boolean result = false;
            int CallerId = Binder.getCallingUid();
            PackageManager pm = getPackageManager();
            if (pm != null) {
                String CallerName = pm.getNameForUid(CallerId);
                if ("com.sec.knox.knoxappsinstaller".equals(CallerName)
                        && pm.checkSignatures(CallerName, getPackageName()) == PackageManager.SIGNATURE_MATCH) {
                    LOG.i("ContainerInstallerManagerService: installPackage()!!! MATCH");
                    result = true;
                }
                else {
                    LOG.i("ContainerInstallerManagerService: installPackage()!!! NOT MATCH");
                }
            }
            else {
                LOG.i("ContainerInstallerManagerService: installPackage()!!! Failed getCallingUid()");
            }
            return result;
        }

        @Override
        public boolean uninstallPackage(final String packageName, final IContainerInstallerManagerCallback callback) throws RemoteException {
            LOG.i("ContainerInstallerManagerService: uninstallPackage()!!! packageName=" + packageName + ", callback=" + callback);

            // Stays true for every dispatched request, so false means only that the caller check
            // failed.
            boolean result = true;
            
            if (!checkCallerSignature())
            {
            	return false;
            }

            String corePackageName = packageName;
            // The container prefix is removed before calling the adapter. For example,
            // "sec_container_1.com.example.app" becomes "com.example.app"; a name without the
            // prefix passes unchanged.
            if (packageName.startsWith("sec_container_1.")) {
                LOG.i("ContainerInstallerManagerService: " + packageName + " has container prefix.");
                corePackageName = packageName.substring("sec_container_1.".length());
            }

            ContainerServiceAdapter
                    .getInstance()
                    .uninstallAppStorePackage(
                    		1,
                            corePackageName,
                            new EnterpriseContainerCallback() {

                                @Override
                                public void updateStatus(int statusCode, Bundle data) {
                                    String pkg = data.getString("packageName");
                                    // Only status 1008 counts as a successful uninstall, and any
                                    // other code is reported as false.
                                    if (statusCode == 1008) {
                                        LOG.i("ContainerInstallerManagerService: " + pkg + " : CONTAINER_PACKAGE_UNINSTALL_SUCCESS");
                                        try {
                                            if (callback != null) {
                                                callback.updateStatus(true);
                                            } else {
                                                LOG.e("ContainerInstallerManagerService: callback is null...ERROR");
                                            }
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        LOG.e("ContainerInstallerManagerService: " + pkg + " : CONTAINER_PACKAGE_UNINSTALL_FAILURE");
                                        try {
                                            if (callback != null) {
                                                callback.updateStatus(false);
                                            } else {
                                                LOG.e("ContainerInstallerManagerService: callback is null...ERROR");
                                            }
                                        } catch (RemoteException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });

            return result;
        }

        @Override
        public boolean isContainerAvailable() throws RemoteException {
            // Status 91 or 97 yields true and every other value false. Unlike the install methods,
            // this query has no caller check.
            int status = ContainerServiceAdapter.getInstance().getStatus(1);
            boolean result = false;
            if (status == 91) {
                result = true;
            } else if (status == 97) {
                result = true;
            } else {
                result = false;
            }
            LOG.i("ContainerInstallerManagerService: isContainerAvailable()!!! status=" + status + "result=" + result);

            return result;
        }

        @Override
        public Intent getLaunchIntentForPackage(String packageName) throws RemoteException {
            // May return null. The stub then writes a 0 marker instead of an Intent.
            Intent result = ContainerServiceAdapter.getInstance().getLaunchIntentForPackage(
            		1, packageName);
            LOG.i("ContainerInstallerManagerService: getLaunchIntentForPackage()!!! intent = " + result);
            return result;
        }

        @Override
        public void resetLockTimer() throws RemoteException {
            LOG.i("ContainerInstallerManagerService: resetLockTimer()");
            // Forwarded without a caller check, like the other query methods.
            ContainerServiceAdapter.getInstance().resetLockTimer();
        }

		@Override
		public void upgradeCompleted(final boolean contactKlms) throws RemoteException {
			LOG.i("ContainerInstallerManagerService: upgradeCompleted(" + contactKlms + ")");
			
			if (!checkCallerSignature())
			{
				return;
			}
			
			// check if container agent is being updated,
			// we will just install it if it is the case

			String ContainerAgentPath = SettingsConstants.KNOXINSTALLER_PACKAGE_COPY_LOCATION + "ContainerAgent.apk";
			File f = new File(ContainerAgentPath);
			LOG.i("ContainerInstallerManagerService: ContainerAgentPath = " + ContainerAgentPath);

            // When the agent APK is present, this call only installs it. Finishing the upgrade,
            // the mode broadcast and the installer removal are all skipped, and no callback is
            // attached to this install.
            if(f.exists()) {

                LOG.i("ContainerInstallerManagerService: This pkg is ContainerAgent");
                InstallRequest iRequest = new InstallRequest(getBaseContext(), 
						     	 	 	 						0, 
						     	 	 	 						ContainerAgentPath, 
							     	 	 						null);
                new InstallExecutor().execute(iRequest);
            } else {
    			// Without a pending agent APK, the upgrade is finished first, then the mode-change
    			// broadcast is sent, then the installer is uninstalled.
    			ContainerServiceAdapter.getInstance().upgradeCompleted(
						1);
    			
                Intent intent = new Intent("com.sec.knox.containersettings.changemode");
                intent.putExtra("com.sec.knox.containersettings.knox.mode", true);
                // setClassName makes the broadcast explicit, so it reaches only
                // SettingsLauncherModeReceiver in this package.
                intent.setClassName("com.sec.knox.containeragent", SettingsLauncherModeReceiver.class.getName());                    
                sendBroadcast(intent);
	            

				LOG.i("ContainerInstallerManagerService: Uninstall KnoxAppsInstaller");
	
				// Uninstalls the only package that checkCallerSignature accepts. Once this
				// succeeds, no other client can pass the check on the mutating methods.
				UninstallRequest uRequest = new UninstallRequest(getApplicationContext(), "com.sec.knox.knoxappsinstaller",
				        new UninstallRequestCallback() {
	
				            @Override
				            public void onSuccess(UninstallRequest request) {
				            	LOG.i("ContainerInstallerManagerService: UninstallRequest: (onSuccess) " + request.getPackageName());
				            }
	
				            @Override
				            public void onFailure(UninstallRequest request) {
				            	LOG.e("ContainerInstallerManagerService: UninstallRequest: (onFailure) " + request.getPackageName());
				            }
				        });
				// Both uninstall callbacks only log, so the result is not reported back to any
				// client.
				new UninstallExecutor().execute(uRequest);
            }
		}
    };

    @Override
    public IBinder onBind(Intent intent) {
        LOG.i("ContainerInstallerManagerService: ContainerAppInstallManagerService onBind()");
        return serviceStub;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LOG.i("ContainerInstallerManagerService: ContainerInstallerManagerService onCreate()");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        LOG.i("ContainerInstallerManagerService: ContainerInstallerManagerService onUnbind()");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LOG.i("ContainerInstallerManagerService: ContainerInstallerManagerService onDestroy()");
    }
}
