/*
 * Handles the container agent's broadcasts. It starts container creation after a license check and
 * passes later creation steps to the activity flow. It also clears saved state on cancel, reacts
 * to container state changes, and starts a container upgrade at boot when the recorded build
 * number differs. The request id and admin uid from the first creation intent are saved through
 * ContainerUtils creation settings, then read back by the settings-side creation intent and by
 * startBGDownloadService. Two static fields outlive each receiver instance: mPreviousStatus lets a
 * state change be compared with the one before it, and elapsedLockTime is exposed through
 * getLastLockTime.
 */
package com.sec.knox.containeragent.app.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.app.SettingsUtils;
import com.sec.knox.containeragent.app.util.ContainerNotification;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerActivityManager;
import com.sec.knox.containeragent.core.ContainerCreationInfo;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.klms.KLMSUtils;
import com.sec.knox.containeragent.modechanger.ModeChanger;
import com.sec.knox.containeragent.network.DownloadProgressActivity;
import com.sec.knox.containeragent.network.MessageDialogActivity;
import com.sec.knox.containeragent.network.NetworkUtils;
import com.sec.knox.containeragent.network.SystemMonitor;
import com.sec.knox.containeragent.setupwizard.SetupWizardMainActivity;
import com.sec.knox.containeragent.upgrade.PackageUpgradeManager;

import java.util.List;

public class SettingsContainerSetupReceiver extends BroadcastReceiver{
	/**
	 * Prefix put in front of every log message from this receiver.
	 */
	String TAG = "SettingsContainerSetupReceiver: ";
	/**
	 * Status from the previous state-change broadcast, or -1 before the first one; it is static
	 * because Android creates a new receiver object for each broadcast.
	 */
	private static int mPreviousStatus = -1;
	/**
	 * elapsedRealtime at the last handleLockTimeout call, 0 until one runs in this process.
	 */
	private static long elapsedLockTime = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equalsIgnoreCase("com.sec.knox.containeragent.createcontainer")) {
			// Clears the cancel flag that case 95 sets, so a cancel from an earlier lock does not
			// stop the download for this new request.
			PackageUpgradeManager.getInstance().setCancelled(false);
			Bundle bundle = intent.getBundleExtra("intent");
			int rID = bundle.getInt("requestid");
			int adminUID = bundle.getInt("admin");
			LOG.e(TAG + "rID = "+rID+", adminUID = "+adminUID);
			// Stores the ids so broadcasts that arrive after this receiver returns, and
			// startBGDownloadService, can read them again.
			ContainerUtils.getInstance().setContainerCreationSettings(context, "requestid", rID);
			ContainerUtils.getInstance().setContainerCreationSettings(context, "admin", adminUID);
			ContainerUtils.getInstance().setKnoxLauncherinInstallPendingQueue(null);

			//If KLMS response is false, container activation is blocked
			KLMSUtils.getInstance().setKLMSLicenseStatus(  context, -1000 );
			// The status was set to -1000 just above, so if this check fails and the status still
			// reads -1000, the next branch treats it as no license answer yet rather than a
			// rejection.
			if(KLMSUtils.getInstance().isLicenseKeyValid(context))
			{
				LOG.e(TAG +"KLMS response : SUCCESS in this time..");
				LOG.d (TAG+"change to moveBGDownloadActivity");
				// Order of preference: the apps installer service if present, else a background
				// download if storage allows, else cancel the request and show dialog TYPE 4.
				if(NetworkUtils.isKnoxAppsInstallerInstalled(context)) {
					LOG.d (TAG + "start startKnoxAppsInstallerService");
					NetworkUtils.startKnoxAppsInstallerService( context, true );
				} else if(ContainerUtils.getInstance().isStorageAvailable()) {
					startBGDownloadService( context );
				} else {
					LOG.e(TAG +"Not enough memory... Cancel Container");
					ContainerServiceAdapter.getInstance().cancelCreateContainer(rID);
					Intent dialogIntent = new Intent(context, MessageDialogActivity.class);
					dialogIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
					dialogIntent.putExtra("TYPE", 4);
					context.startActivity(dialogIntent);									
				}
			}
			else if ( KLMSUtils.getInstance().getKLMSLicenseStatus(context) == -1000)
			{
				LOG.e(TAG +"KLMS response does not come this time yet.. please wait");
				// Asks for a fresh license check and moves the status off -1000; the next
				// createcontainer broadcast resets it to -1000 again before checking.
				KLMSUtils.getInstance().sendKLMSIntent(context, 1, "com.sec.knox.containeragent.klms.licensekey.check");
				KLMSUtils.getInstance().setKLMSLicenseStatus(  context, -1 );
			}
			else 
			{
				LOG.e(TAG +"KLMS response is invalid.. show KLMS error activity and cancel container");
				ContainerActivityManager.getInstance().moveNextActivity(context, null);
				// Uses the request id from this intent, which was already saved above.
				ContainerServiceAdapter.getInstance().cancelCreateContainer(rID);
			}
		}
		else if ( action.equalsIgnoreCase("com.sec.knox.containersettings.createcontainer") )
		{
			LOG.d(TAG + "receiving SettingsConstants.CONTAINER_CREATE_INTENT");

			// Reads back the ids saved by the agent-side createcontainer branch, because this
			// intent carries no extras of its own.
			int rID = ContainerUtils.getInstance().getContainerCreationSettings(context, "requestid");
			int adminUID = ContainerUtils.getInstance().getContainerCreationSettings(context, "admin");
			LOG.e(TAG + "rID = "+rID+", adminUID = "+adminUID);
			ContainerCreationInfo.setRequetedInfo(rID, adminUID);
			// Type 2 is set before moving on; a setup failure later sets it back to -1.
			ContainerUtils.getInstance().setContainerType(2);
			ContainerActivityManager.getInstance().moveNextActivity(context, null);
		} else if(action.equalsIgnoreCase("enterprise.container.uninstalled")) {
			LOG.d(TAG + "receiving remove container intent from service. Remove mode change notification");
			ContainerNotification.hideRemoveKnoxNotification(context);
		} else if(action.equalsIgnoreCase("enterprise.container.setup.success")) {
			
			LOG.i(TAG + "receiving INTENT_CONTAINER_SETUP_SUCCESS.");

			ContainerNotification.updateNotfication(context);
		} else if(action.equalsIgnoreCase("enterprise.container.created.nonactive")) {			
			LOG.i(TAG + "receiving INTENT_CONTAINER_CREATION_SUCCESS. But non active state");
		} else if(action.equalsIgnoreCase("enterprise.container.setup.failure")) {
			LOG.d(TAG + "receiving INTENT_CONTAINER_SETUP_FAILURE.");
			ContainerUtils.getInstance().setContainerType(-1);
		} else if(action.equalsIgnoreCase("enterprise.container.cancelled")) {
			LOG.d(TAG + "receiving INTENT_CONTAINER_CANCELLED.");

			ContainerNotification.updateNotfication(context);

			//cleaning all related variables
			PackageUpgradeManager.getInstance().reset();
			NetworkUtils.removeSharedPreferenceCurrentVersion(context);
			ContainerUtils.getInstance().removeContainerCreationSettings(context);
		} else if(action.equalsIgnoreCase("enterprise.container.unmountfailure")) {
			LOG.d(TAG + "receiving INTENT_CONTAINER_REMOVE_UNMOUNT_FAILURE.");
		} else if(action.equalsIgnoreCase("com.samsung.enterprise.container_state_changed")) {	

			// Read once, then used both by the switch and as the previous status for the next
			// broadcast.
			int current = ContainerServiceAdapter.getInstance().getStatus(1);
		    LOG.d(TAG + "INTENT_CONTAINER_STATE_CHANGED received current = "+current);
		    switch(current) {
			case 82:
				ContainerUtils.getInstance().sendMusicPlayerStopIntent(context);
				handleLockTimeout( context );
				break;
			case 90:
				ContainerUtils.getInstance().sendMusicPlayerStopIntent(context);
				// The mdmunlocked intent goes out only on a change from 95 to 90, which pairs with
				// the mdmlocked intent sent by case 95.
				if(mPreviousStatus == 95) {
					KLMSUtils.getInstance().sendKLMSIntent(context, 1, "com.sec.knox.containeragent.klms.mdmunlocked");
				}
				break;
			case 91:
				if(!KLMSUtils.getInstance().isLicenseKeyValid(context)) {
					// Applied only while the license key is not valid.
					ContainerServiceAdapter.getInstance().setPasswordTimeoutImmediately(1);
				}
				break;
			case 94:
			case 97:
				ContainerUtils.getInstance().sendMusicPlayerStopIntent(context);
				break;
			case 95:
				// An active upgrade download is stopped by hiding its notification, flagging it
				// cancelled, closing the progress screen and clearing the downloading flag.
				if(PackageUpgradeManager.getInstance().isDownloading()) { //upgrading
					LOG.e(TAG + "CONTAINER_LOCKED received during DownloadInProgress...");
					ContainerNotification.hideDownloadProgressNotification(context);
					PackageUpgradeManager.getInstance().setCancelled(true);
					DownloadProgressActivity.finishDownloadProgessActivity();
					PackageUpgradeManager.getInstance().setDownloading(false);
				}
				if(SettingsUtils.LoadCurrentMode(context) == 1) {
					ModeChanger.changeToPersonalHome(context);
				}
				ContainerUtils.getInstance().sendMusicPlayerStopIntent(context);
				KLMSUtils.getInstance().sendKLMSIntent(context, 1, "com.sec.knox.containeragent.klms.mdmlocked");
				break;
			default:
				break;
			}// end of switch
		    
		    // Updated after the switch, so case 90 compares against the state from before this
		    // broadcast.
		    mPreviousStatus = current;
		    
		} else if(action.equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
				//check diff. if there is any
				String currentRecordedBNO = ContainerUtils.getInstance().read_RO_BUILD_PDA();
				// Three cases: no stored build number, the same one, or a different one. Empty and
				// changed both save the current build number and start the upgrade only when a
				// container exists; the empty case also removes the stored current version first.
				if(ContainerUtils.getInstance().getDeviceBuildNumber(context).equalsIgnoreCase("")) {
					LOG.d(TAG + "BNO info is NULL... save it:"+currentRecordedBNO);
					int current = ContainerServiceAdapter.getInstance().getStatus(1);
					//upgrade start only when container exists
					if(current == -1) {//-1 means there is no container
						LOG.e(TAG+"But container does not exist...save pref again...");
						ContainerUtils.getInstance().setDeviceBuildNumber(context, currentRecordedBNO);
					} else {
						LOG.e(TAG+"Container needs to be upgraded..  SAStoreToAMZ current status = "+current);
						NetworkUtils.removeSharedPreferenceCurrentVersion(context);
						ContainerUtils.getInstance().setDeviceBuildNumber(context, currentRecordedBNO);
						ContainerServiceAdapter.getInstance().upgradeStart(1);
					}
				} else if(ContainerUtils.getInstance().getDeviceBuildNumber(context).equalsIgnoreCase(currentRecordedBNO)) {
					LOG.d(TAG+"BNO info is not changed...:"+currentRecordedBNO);
				} else {
					//Normal Upgrade
					LOG.e(TAG+"BNO info is changed...:"+currentRecordedBNO);
					int current = ContainerServiceAdapter.getInstance().getStatus(1);
					if(current == -1) {//-1 means there is no container, never call real upgradeStart
						LOG.e(TAG+"But container does not exist...save pref again...");
						ContainerUtils.getInstance().setDeviceBuildNumber(context, currentRecordedBNO);
					} else {
						LOG.e(TAG+"Container needs to be upgraded..  current status = "+current);
						ContainerUtils.getInstance().setDeviceBuildNumber(context, currentRecordedBNO);
						ContainerServiceAdapter.getInstance().upgradeStart(1);
					}
				}
		} else if(action.equalsIgnoreCase("com.sec.knox.containeragent.createcontainer.again")) {
			LOG.e(TAG + "User touched HomeKey. Go to Eula page again");
			ContainerActivityManager.getInstance().moveNextActivity(context, null);
		}
	}
	
	/**
	 * On no network it shows dialog TYPE 0, cancels the stored request and removes the saved
	 * creation ids; otherwise it starts the download service by action.
	 */
	public void startBGDownloadService(Context context) {
		LOG.d(TAG + "start BGDownloadService");
		if(SystemMonitor.isNetworkAvailable(context)) {
			LOG.e("NetworkType = " + SystemMonitor.getNetworkType(context));				
			//startServiceForBGDownloading
			LOG.e( TAG+"Network is Wifi or MobileNetwork");	
			Intent i = new Intent("com.sec.knox.containeragent.network.bgdownload.start");
			context.startService(i);
		} else {
			LOG.e( TAG+"Network is Off");
			Intent i = new Intent(context, MessageDialogActivity.class);
			i.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
			i.putExtra("TYPE", 0);
			context.startActivity(i);
			// Taken from saved settings because the caller passes only the context.
			int rID = ContainerUtils.getInstance().getContainerCreationSettings(context, "requestid");
			ContainerServiceAdapter.getInstance().cancelCreateContainer(rID);
			ContainerUtils.getInstance().removeContainerCreationSettings(context);
		}
	}
	 
	private void handleLockTimeout(Context context) {
	    LOG.e(TAG+"handleLockTimeout()");
	    // Application context is used for the mode changes so they do not depend on the receiver's
	    // short-lived context.
	    Context mContext = context.getApplicationContext();
    	elapsedLockTime = SystemClock.elapsedRealtime();
	    
    	int originalMode = SettingsUtils.LoadCurrentMode(mContext);
    	boolean mustLaunchHome = false;
    	
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is inspected; if its base activity is from a sec_container_ package or
		// the agent itself, home is launched even when the saved mode is not 1.
		List<ActivityManager.RunningTaskInfo> info = am.getRunningTasks(1);
		
		if (info != null && info.size() >= 1) {
			ActivityManager.RunningTaskInfo rti = info.get(0);
			if (rti.baseActivity.getPackageName().startsWith("sec_container_") || rti.baseActivity.getPackageName().equals("com.sec.knox.containeragent")) {
				Log.e("####", "LAUNCH_HOME");
				mustLaunchHome = true;
			}
		}
		
		// Mode 1 or a container task in front switches to the personal home; otherwise the
		// personal home is set without being launched. Both are skipped while the setup wizard
		// runs.
		if(originalMode == 1 || mustLaunchHome ) {
			//setup wizard check
			if(SetupWizardMainActivity.isSetupWizardMainActivityRunning()) {
				LOG.d(TAG+"skip mode change...isSetupWizardMainActivityRunning");	
			} else {
				ModeChanger.changeToPersonalHome( mContext );
			}
		} else {
			if(SetupWizardMainActivity.isSetupWizardMainActivityRunning()) {
				LOG.d(TAG+"skip mode change...isSetupWizardMainActivityRunning");	
			} else {
				ModeChanger.gotoPersonalHomeWithoutLaunch(mContext);
			}
		}
    	
    	//terminate the process shortly after, unless the setup wizard is showing
    	AsyncTask.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits 700 ms so the mode change can go out first, then checks the wizard
					// again, since it may have opened during the wait.
					Thread.sleep( 700 );
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if(!SetupWizardMainActivity.isSetupWizardMainActivityRunning()) {
					System.exit(0);
				}
			}
		});		
	}
	
	/**
	 * Returns 0 if no lock timeout has been handled since the process started.
	 */
	static public long getLastLockTime() {
		return elapsedLockTime;
	}

}
