/*
 * Builds two directory paths under the device data directory, each ending in a slash so that file
 * names can be appended directly.
 */
package com.sec.knox.containeragent.network;

import android.os.Environment;

public class NetworkConstants {
	
	public static final String DOWNLOAD_APK_DIR = Environment.getDataDirectory() + "/data/com.sec.knox.containeragent/";
    public static final String KNOXINSTALLER_PACKAGE_COPY_LOCATION = Environment.getDataDirectory() + "/data/com.sec.knox.knoxappsinstaller/files/";
}
