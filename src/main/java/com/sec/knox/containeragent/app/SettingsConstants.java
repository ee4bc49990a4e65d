/*
 * Shared constants and static slots for the container settings code: launcher packages, packages
 * to stop, installer directories, and URL and text-name pieces.
 */
package com.sec.knox.containeragent.app;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

public class SettingsConstants {
	/**
	 * SettingsUtils treats index 1 as the container-mode launcher and falls back to index 0 as the
	 * default launcher.
	 */
	public static final String[] mHomePackages = { "com.sec.android.app.launcher", "sec_container_1.com.sec.android.app.knoxlauncher" };
	/**
	 * Empty, so the background-kill loop in forceCloseKNOXApps does nothing.
	 */
	public static final String[] KNOX_PACKAGE_LIST_TO_KILL = new String[0];

	/**
	 * forceCloseKNOXApps force-stops each of these entries.
	 */
	public static final String[] KNOX_PACKAGE_SERVICE_LIST_TO_KILL = new String[] {
			"sec_container_1.com.sec.android.app.knoxlauncher", "sec_container_1.com.sec.android.app.camera",
			"sec_container_1.com.sec.android.app.knoxapps", "sec_container_1.com.sec.android.app.myfiles",
			"sec_container_1.com.sec.android.app.sbrowser", "sec_container_1.com.sec.android.app.videoplayer",
			"sec_container_1.com.sec.android.gallery3d", "sec_container_1.com.sec.android.mmapp", "com.sec.android.app.samsungapps",
			"sec_container_1.com.sec.android.widgetapp.SPlannerAppWidget", "com.samsung.edmtest1", "com.samsung.edmtest2",
			"sec_container_1.com.android.contacts", "sec_container_1.com.centrify.sso.samsung", "sec_container_1.com.sec.android.widgetapp.digitalclock",
			"sec_container_1.com.sec.android.widgetapp.digitalclock2x1" };
	/**
	 * Built once at class load from the data directory; each path ends in a slash so a file name
	 * can be appended directly.
	 */
	public static final String KNOXINSTALLER_DOWNLOADED_LOCATION = Environment.getDataDirectory() + "/data/com.sec.knox.containeragent/";
	public static final String KNOXINSTALLER_PACKAGE_COPY_LOCATION = Environment.getDataDirectory() + "/data/com.sec.knox.knoxappsinstaller/files/";
	public static final String KNOXINSTALLER_PACKAGE_KNOXLAUNCHER_SHORTCUT_LOCATION = Environment.getDataDirectory() + "/data/com.sec.knox.knoxappsinstaller/cache/";

	/**
	 * These fields are not final, so any caller may reassign them; the Context and Activity slots
	 * start as null until they are set.
	 */
	public static String GSLBURL = "http://gslb.lookup-service.example/KnoxGSLB/lookup/disclaimer";
	public static Context EULAContext = null;
	public static String ContainerEULAURL = "/containereula/";
	public static String PPTextprefix = "PP_";
	public static String TCTextprefix = "TC_";
	public static String Textpostfix = ".txt";
	public static Activity mActivity = null;
}
