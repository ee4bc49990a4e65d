/*
 * Static helpers that gather device and package facts for update requests and keep version markers
 * in the default shared preferences. getAMZString builds an XML device description from the model
 * (getModel), a three-character sales code read from a system file (getCSC), the build number and
 * the installer package's version. getAMZURL picks one of four endpoints from the country-code
 * property and the build type. Versions are strings, with "0" standing for unknown or absent, both
 * in PackageManager lookups and in preferences, which the put, get and remove helpers share under
 * fixed keys. startKnoxAppsInstallerService notifies the installer package by broadcast.
 */
package com.sec.knox.containeragent.network;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.util.Log;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.app.util.ContainerUtils;
import com.sec.knox.containeragent.upgrade.PackageUpgradeManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class NetworkUtils {

    public static String getAMZURL(Context context) {
        String finalAMZURL;
        String countryCode = SystemProperties.get("ro.csc.country_code");
        // Only a build whose type is exactly "user" counts as a product build. Any other type
        // selects the staging hosts.
        int isProduct = "user".equals(Build.TYPE) ? 1 : 0;
        LOG.d("NetworkUtils: getAMZURL -> countryCode = " + countryCode + ", isProduct = " + isProduct);

        // The comparison ignores case, so "CHINA" also selects the China hosts. An unset or
        // different code falls through to the global hosts.
        if (countryCode != null && countryCode.equalsIgnoreCase("China")) {
            if (isProduct == 1) {
                finalAMZURL = "https://china-kad.updates.example/kaps/apk";
            } else {
                finalAMZURL = "https://china-stage-kad.updates.example/kaps/apk";
            }
        } else {
            if (isProduct == 1) {
                finalAMZURL = "https://kaps.updates.example/kaps/apk";
            } else {
                finalAMZURL = "https://stage-kad.updates.example/kaps/apk";
            }
        }
        return finalAMZURL;
    }
    
    public static String getAMZString(Context context) {
        String CSC = getCSC();
        String modelName = getModel();
        String buildNumber = ContainerUtils.getInstance().read_RO_BUILD_PDA();
        // The Android version reported is this fixed literal; it is not read from the device.
        String androidVersion = "4.2.2";

        // Values are appended unchanged, so the XML holds exactly what the helpers return. For
        // example, the csc element is empty when getCSC finds no sales code.
        StringBuffer buf = new StringBuffer();
        buf.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n")
           .append("<deviceInfo>\n")
           .append("<modelName>").append(modelName).append("</modelName>\n")
           .append("<csc>").append(CSC).append("</csc>\n")
           .append("<buildNumber>").append(buildNumber).append("</buildNumber>\n")
           .append("<androidVersion>").append(androidVersion).append("</androidVersion>\n")
           .append("<packageName>").append("com.sec.knox.knoxappsinstaller").append("</packageName>\n")
           .append("<packageVersion>").append(isPackageInstalled(context, "com.sec.knox.knoxappsinstaller")).append("</packageVersion>\n")
           .append("</deviceInfo>");

        LOG.i("NetworkUtils: AmZ: " + "com.sec.knox.knoxappsinstaller"+"/"+isPackageInstalled(context,"com.sec.knox.knoxappsinstaller")+"/" +modelName+"/"+buildNumber+"/"+CSC);
        return buf.toString();

    }

    /**
     * Returns a version string, not a flag. For the apps installer package it is the stored
     * PREF_CURRENT_VERSION preference, and for any other package it is the installed versionName.
     * It returns "0" when the preference is unset or the package is not found. Looking up any
     * other package also records its versionName as the local version of PackageUpgradeManager's
     * download package.
     */
    public static String isPackageInstalled(Context context, String packageName) {
        String version = "0";
        // The comparison ignores case, so the preference branch also applies to the installer name
        // in a different case.
        if ("com.sec.knox.knoxappsinstaller".equalsIgnoreCase(packageName)) {
            version = getSharedPreference(context, "PREF_CURRENT_VERSION");
            LOG.d("NetworkUtils: KNOXINSTALLER case version = "+version);
        } else {
            PackageInfo pi;
            try {
                pi = context.getPackageManager().getPackageInfo(packageName, 0);
            }catch (PackageManager.NameNotFoundException e1) {
                return version;
            }
            if (pi == null) {
                version = "0";
            } else {
                PackageUpgradeManager.getInstance().getDownloadPackage().setLocalVersion(pi.versionName);
                version = pi.versionName;
            }
        }
        return version;
    }
    
    /**
     * Returns true only when PackageManager returns info for the installer package. A
     * NameNotFoundException returns false before the result is logged.
     */
    public static boolean isKnoxAppsInstallerInstalled(Context context){
    	boolean bVersion = false;
        PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageInfo("com.sec.knox.knoxappsinstaller", 0);
    		if (pi != null) {
                bVersion = true;
            }
        }catch (PackageManager.NameNotFoundException e) {
        	LOG.e( "NetworkUtils: NameNotFoundException" );
        	return bVersion;
        }
        LOG.d("NetworkUtils: isKnoxAppsInstallerInstalled() = "+ bVersion );
    	return bVersion;
    }

    /**
     * Does the same lookup as isPackageInstalled but without its preference branch or its side
     * effect. It returns the package's versionName, or "0" when the package is not installed.
     */
    public static String getVersionName(Context context, String packageName) {
        String version = "0";
        PackageInfo pi;
        try {
            pi = context.getPackageManager().getPackageInfo(packageName, 0);
        }catch (PackageManager.NameNotFoundException e1) {
            LOG.e("NetworkUtils: NameNotFoundException"+ " versionName(packageName) = "+version);
            return version;
        }
        if ( pi == null ) {
            version = "0";
            LOG.e("NetworkUtils:"+ " versionName(packageName) = "+version);
        } else {
            LOG.d("NetworkUtils:"+ " versionName(packageName) = "+pi.versionName);
            version = pi.versionName;
        }
        return version;
    }
    
    /**
     * commit writes synchronously on the calling thread, so the value is stored when this returns.
     * Its success result is ignored.
     */
    public static void putSharedPreference(Context context, String key, String value) {
    	LOG.e("NetworkUtils: "+ "putSPreference key = " + key + ", value = "+value );
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(key, value);
        editor.commit();
    }
    
    public static String getSharedPreference(Context context, String key) {
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing key yields the string "0", the same marker isPackageInstalled uses for an
        // absent package.
        String value = sharedPref.getString(key, "0");
    	return value;
    }
    
    public static void removeSharedPreferenceCurrentVersion(Context context) {
    	LOG.e("NetworkUtils: removeSharedPreferenceCurrentVersion..." );
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("PREF_CURRENT_VERSION");
        editor.commit();
    }
    
    /**
     * Both the latest-version key and the updatable key are removed in a single commit, so they
     * disappear together.
     */
    public static void removeSharedPreferenceLatestVersion(Context context) {
    	LOG.e("NetworkUtils: removeSharedPreferenceLatestVersion..." );
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("PREF_LATEST_VERSION");
        editor.remove("PREF_UPDATABLE");
        editor.commit();
    }
    
    /**
     * Starts from Build.MODEL and replaces it with the contents of a system version file when it
     * starts with the first prefix checked. It then strips the second prefix by cutting exactly
     * eight characters, the length of that prefix. For example, that prefix followed by "X1"
     * becomes "X1".
     */
    private static String getModel() {
        String model = Build.MODEL;
        if (model.startsWith("OMAP_SS")) {
            // readModelCMCC returns "" when the file is missing, empty or unreadable, so the model
            // can become empty here. The following prefix check then leaves it empty.
            model = readModelCMCC();
        }
        if (model.startsWith("SAMSUNG-")) {
            model = model.substring(8);
        }
        return model;
    }

    /**
     * Returns "" unless the sales-code file exists and getCSCVersion returns text other than null
     * or "FAIL". In that case it keeps the first three characters, so text beginning "ABC" gives
     * "ABC".
     */
    private static String getCSC() {
        String version = "";
        if (isCSCExistFile()) {
            String info = getCSCVersion();

            if (info == null) {
                Log.i("NetworkUtils: ", "getCSC::getCSCVersion::value is null");
            } else if (info.equalsIgnoreCase("FAIL")) {
                Log.i("NetworkUtils: ", "getCSC::getCSCVersion::Fail to read CSC Version");
            } else {
                version = info.substring(0, 3);
            }
        }
        return version;
    }
    
    /**
     * Reads one chunk of at most 20 bytes from the sales-code file into a fixed buffer and decodes
     * the whole buffer. It returns null if the path is not a regular file or if opening or reading
     * throws. It returns "FAIL" when the read returns no bytes.
     */
    private static String getCSCVersion(){
        String str = null;
        String sCscFileName ="/system/csc/sales_code.dat";

        File cscFile = new File(sCscFileName);
        if(cscFile.isFile()){
            byte temp[] = new byte[20];
            InputStream in = null;
            
            try{
                in = new FileInputStream(cscFile);
                
                // read returns -1 at end of file, so an empty file reads as failed.
                if(in.read(temp) > 0){
                    str = new String(temp);
                }else{
                    str = new String("FAIL");
                }
            }catch(FileNotFoundException e){
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }finally{
                // in stays null if the FileInputStream constructor throws, hence the check before
                // close.
                if (in != null){
                    try{
                        in.close();
                    }catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }
        return str;
    }
    
    /**
     * Any exception from exists(), such as a SecurityException, is logged and the method reports
     * false.
     */
    private static boolean isCSCExistFile(){
        String sCscFileName = "/system/csc/sales_code.dat";
        
        File cscFile = new File(sCscFileName);
        boolean isCscExist = false;
        
        try{
            isCscExist = cscFile.exists();

            if (isCscExist == false) {
                Log.i("NetworkUtils: ","CSC is not exist");
            }
        }catch(Exception e){
            Log.i("NetworkUtils: ","isCSCExistFile::" + e.getMessage());
        }
        return isCscExist;
    }
    
    /**
     * Reads up to 128 bytes of the version file and decodes only the bytes actually read. It
     * returns "" when the file is absent, empty or unreadable.
     */
    private static String readModelCMCC() {
        String sModelName = "";
        String sVersionFile = "/system/version";
        File file = new File(sVersionFile);
        if (file.isFile()) {
            byte[] b = new byte[128];
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                int len = in.read(b);
                if (len > 0) {
                    sModelName = new String(b, 0,len);
                }
            } catch (FileNotFoundException e) {
                Log.e("NetworkUtils: ", "Util::readModelCMCC::File not found");
            } catch (IOException e) {
                Log.e("NetworkUtils: ", "Util::readModelCMCC::", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.e("NetworkUtils: ", "Util::readModelCMCC::", e);
                    }
                }
            }
        }
        return sModelName;
    }
    
    /**
     * Sends a broadcast rather than starting a service directly. The extras name the installer
     * package and, depending on bCopyOnly, choose either the copy-only or the install
     * initialization type.
     */
    public static void startKnoxAppsInstallerService(Context context, boolean bCopyOnly ) {
    	Intent intent = new Intent();
        intent.setAction("com.sec.knox.containeragent.pkg.installed");
        intent.putExtra("name", "com.sec.knox.knoxappsinstaller");
        if(bCopyOnly) {
        	intent.putExtra("type", "com.sec.knox.knoxappsinstaller.installservice.initialize.forcopy");
        } else {
        	intent.putExtra("type", "com.sec.knox.knoxappsinstaller.installservice.initialize.install");
        }
        // setFlags replaces all intent flags. FLAG_INCLUDE_STOPPED_PACKAGES lets receivers in
        // stopped packages still get the broadcast.
        intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent);
    }
    
}
