/*
 * Helpers for the container settings app that find which launcher is the default home, store and
 * restore a chosen launcher package, stop container packages and send broadcasts. The launcher
 * names and both package lists come from SettingsConstants. LoadDefaultLauncherPackage reads back
 * what SaveDefaultLauncherPackage wrote, through the same preference file and key.
 */
package com.sec.knox.containeragent.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;

public class SettingsUtils {
	private static String TAG = "SettingsUtils: ";

	public static int LoadCurrentMode(Context context) {
		// 1: knox mode, 0: personal mode
		int sMode = 1;
		// check default home package name
		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		PackageManager manager = context.getPackageManager();
		// MATCH_DEFAULT_ONLY gives the activity that handles the home intent by default; the
		// container launcher or the setup wizard counts as mode 1, and any other package as 0.
		ResolveInfo info = manager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
		homeIntent.resolveActivity(manager);
		if (info.activityInfo.packageName.equals(SettingsConstants.mHomePackages[1]) || info.activityInfo.packageName.equals("com.google.android.setupwizard")) {
			LOG.i(TAG + "knox mode");
			sMode = 1;
		} else {
			LOG.i(TAG + "personal mode");
			sMode = 0;
		}
		return sMode;
	}

	public static void SaveDefaultLauncherPackage(Context context, String value) {
		SharedPreferences sp = context.getSharedPreferences("Pref", context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("knoxLauncher", value);
		// commit writes synchronously, so a load that follows sees the new value.
		editor.commit();
	}

	public static String LoadDefaultLauncherPackage(Context context) {
		SharedPreferences sp = context.getSharedPreferences("Pref", context.MODE_PRIVATE);
		// Falls back to the default launcher both when nothing was saved and when the saved
		// package is no longer installed.
		String value = sp.getString("knoxLauncher", SettingsConstants.mHomePackages[0]);
		if (isAppInstalled(context, value) == false) {
			value = SettingsConstants.mHomePackages[0];
		}
		return value;
	}

	public static void sendModeChangedIntentForKnoxLauncher(Context context, String value) {
		Intent i = new Intent("com.sec.knox.containersettings.changemode.knoxlauncher");
		i.putExtra("KNOX", value);
		context.sendBroadcast(i);
	}

	private static boolean isAppInstalled(Context context, String uri) {
		PackageManager pm = context.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getApplicationInfo(uri, PackageManager.GET_META_DATA);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	public static void forceCloseKNOXApps(Context context) {
		// When the container service reports status 91 for 1, nothing is stopped; otherwise every
		// listed package is stopped.
		if (ContainerServiceAdapter.getInstance().getStatus(1) == 91) {
			LOG.i(TAG + "Container does not kill others and itself");
		} else {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (String packageName : SettingsConstants.KNOX_PACKAGE_LIST_TO_KILL) {
				am.killBackgroundProcesses(packageName);
			}

			for (String packageName : SettingsConstants.KNOX_PACKAGE_SERVICE_LIST_TO_KILL) {
				am.forceStopPackage(packageName);
			}
		}

	}

	public static void sendingIntentToStartBadgeService(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.android.knoxlauncher.ShortcutBadgeUpdateService");
		// Lets the broadcast also reach receivers in apps that are in the stopped state.
		intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		context.sendBroadcast(intent);
	}
}
