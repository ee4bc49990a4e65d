/*
 * Turns settings broadcasts into ModeChanger calls and UI refreshes. A change-mode intent either
 * goes to the Knox home or to the personal home, with one of two personal variants. The
 * notification and Knox UI intents redraw the container notification and send a status bar
 * broadcast, and the widgets intent asks for containerized widgets to be refreshed.
 */
package com.sec.knox.containeragent.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.app.SettingsUtils;
import com.sec.knox.containeragent.app.util.ContainerNotification;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.klms.KLMSUtils;
import com.sec.knox.containeragent.modechanger.ModeChanger;

public class SettingsLauncherModeReceiver extends BroadcastReceiver {
	
	private static String TAG = "SettingsLauncherModeReceiver: ";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		LOG.i(TAG+"Receive broadcast: "+intent.getAction());
		if(intent.getAction().equalsIgnoreCase("com.sec.knox.containersettings.changemode")) {
			boolean bGotoKnoxMode = intent.getBooleanExtra("com.sec.knox.containersettings.knox.mode", false);
			LOG.i(TAG+"CONTAINER_CHANGE_MODE_INTENT bGotoKnoxMode = "+bGotoKnoxMode);
			if(bGotoKnoxMode) {
				// Before entering Knox mode with an invalid license and status 91, the password
				// timeout is set to take effect immediately; the mode change still goes ahead.
				if(!KLMSUtils.getInstance().isLicenseKeyValid(context)
						&& ContainerServiceAdapter.getInstance().getStatus(1) == 91) {
					ContainerServiceAdapter.getInstance().setPasswordTimeoutImmediately(1);
				}
				changeToKnoxMode(context);
			} else if(intent.hasExtra("com.sec.knox.containersettings.knox.launcher_reset")) {
				boolean bLauncherReset = intent.getBooleanExtra("com.sec.knox.containersettings.knox.launcher_reset", false);
				changeToPersonalMode(context, bLauncherReset);
			} else {
				changeToPersonalMode(context);
			}
		}
		else if((intent.getAction()).equalsIgnoreCase("com.sec.knox.containersettings.notification.standard")) {
			ContainerNotification.updateNotfication(context);
			// The standard notification intent always passes false, while the update intent below
			// passes true only when the saved mode is 1.
			ModeChanger.sendStatusbarChangeBroadcast(context, false);
		}
		else if(intent.getAction().equalsIgnoreCase("com.sec.knox.containeragent.update_knox_ui")) {
			ContainerNotification.updateNotfication(context);
			int currentMode = SettingsUtils.LoadCurrentMode(context);
			ModeChanger.sendStatusbarChangeBroadcast(context, (currentMode == 1 ));
		} else if(intent.getAction().equalsIgnoreCase("com.sec.knox.containeragent.update_widgets")) {
			ContainerUtils.sendContainerizedWidgetUpdateBroadcast(context);
		}
	}
	
	private void changeToKnoxMode(Context context) {
		ModeChanger.changeToKnoxHome( context );
	}
	
	private void changeToPersonalMode(Context context, boolean bLauncherReset) {
		ModeChanger.changeToPersonalHome(context, bLauncherReset);
	}
	
	/**
	 * Passes true to the keyguard-dismissing variant; the one-argument overload is the default
	 * when no launcher reset extra is sent.
	 */
	private void changeToPersonalMode(Context context) {
		ModeChanger.changeToPersonalHomeAndDismissKeyGuard(context, true);
	}

}
