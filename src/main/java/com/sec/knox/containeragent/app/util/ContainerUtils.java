/*
 * Collects device, storage and preference helpers behind one shared instance that getInstance
 * creates lazily. Several flags live in SharedPreferences files, so they survive process restarts:
 * privacy acceptance, quick mode, creation settings, build number, activation state and a URL. The
 * verification type, container type and upgrade flag live only in instance fields and reset when
 * the process does. getFirmwareVersion reads ro.build.PDA, cuts any suffix from the first
 * underscore, and maps the last three characters through three lookup tables into a dotted string.
 * The widget path collects every installed provider with its widget ids, then sends enable and
 * update broadcasts only to providers whose package starts with sec_container_1.
 */
package com.sec.knox.containeragent.app.util;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemProperties;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.core.ContainerServiceAdapter;
import com.sec.knox.containeragent.klms.KLMSUtils;
import com.sec.knox.containeragent.modechanger.ModeChanger;
import com.sec.knox.containeragent.network.NetworkUtils;
import com.sec.knox.containeragent.setupwizard.SetupWizardRemovingDialog;
import com.sec.knox.containeragent.upgrade.PackageUpgradeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is a Singleton class to provide Utilities.
 */

public class ContainerUtils {

    /**
     * Created on the first getInstance call, after which every caller shares the same fields.
     */
    private static ContainerUtils instance = null;

    public static boolean needHookPassword = false;

    /**
     * Held in memory only and reads 0 until setVerificationType stores a value.
     */
    private int mVerificationType = 0;

    private int mPasswordTime = 0;

    /**
     * Starts at -1 until setContainerType stores a value, and like the other instance fields it is
     * not persisted.
     */
    private int mContainerType = -1;

    private String mKnoxLauncherinInstallPendingQueue = null;

    /**
     * In-memory flag that cleanupContainerAgent clears; a restarted process sees false again.
     */
    private boolean bUpgradeProgress = false;

    private ContainerUtils() {
        // Singleton
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each build an instance and
     * then read different field values.
     */
    public static synchronized ContainerUtils getInstance() {
        if (instance == null) {
            LOG.i("ContainerUtils: constructor created!" + ":ContainerUtils()");
            instance = new ContainerUtils();
        }

        return instance;
    }

    /**
     * Scans every installed package, including ones kept through GET_UNINSTALLED_PACKAGES, and
     * matches by substring, so pkgName mail matches any package name containing it. When several
     * packages match, the label of the last one in list order wins. Returns null when context is
     * null.
     */
    public String getApplicationName(Context context, String pkgName) {
        String ret = null;

        if (context != null) {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> appInfo = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
            // This is the no-match result, and only a matching package below overwrites it.
            ret = "0";
            for (int i = 0; i < appInfo.size(); i++) {
                PackageInfo pi = appInfo.get(i);
                String strPackageName = pi.packageName;
                if (strPackageName.contains(pkgName)) {
                    ret = pi.applicationInfo.loadLabel(pm).toString();
                }
            }
            LOG.i("ContainerUtils: getApplicationName(" + pkgName + ")=" + ret);
        }

        return ret;
    }

    public void setVerificationType(int type) {
        LOG.i("ContainerUtils: setVerificationType(" + type + ")");
        mVerificationType = type;
    }

    public int getVerificationType() {
        return mVerificationType;
    }

    public int getContainerType() {
        LOG.i("ContainerUtils: getContainerType()=" + mContainerType);
        return mContainerType;
    }

    public void setContainerType(int containerType) {
        LOG.i("ContainerUtils: setContainerType(" + containerType + ")");
        mContainerType = containerType;
    }

    public boolean isSafemode(Context context) {
        // Asks the PackageManager on each call, so the value is read fresh rather than cached.
        boolean status = context.getPackageManager().isSafeMode();
        LOG.i("ContainerUtils: isSafemode() = " + status);
        return status;
    }

    public void setPrivacyPoilcyChecked(Context context, boolean Status) {
        // commit() writes synchronously, so a read straight afterwards
        // sees the new value.
        SharedPreferences sp = context.getSharedPreferences("PrivacyPolicy", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("privacy", Status);
        ed.commit();
    }

    public boolean isPrivacyPoilcyChecked(Context context) {
        SharedPreferences sp = context.getSharedPreferences("PrivacyPolicy", Context.MODE_PRIVATE);
        // Defaults to false, so an install that never called setPrivacyPoilcyChecked reads as not
        // accepted.
        return sp.getBoolean("privacy", false);
    }

    public boolean isQuickModeChange(Context context) {
        SharedPreferences sp = context.getSharedPreferences("QMode", Context.MODE_PRIVATE);
        // Unlike the privacy flag, this defaults to true when the QMode file has no mode entry.
        return sp.getBoolean("mode", true);
    }

    public void setQuickModeChange(Context context, boolean mode) {
        SharedPreferences sp = context.getSharedPreferences("QMode", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("mode", mode);
        ed.commit();
    }

    /**
     * Set Container creation settings.
     */
    public void setContainerCreationSettings(Context context, String type, int value) {
        // Each setting is one int entry in CreateSettings keyed by the caller's type string, and a
        // repeat call with the same type overwrites the earlier value.
        LOG.e("ContainerUtils: setContainerCreationSettings(type=" + type + ", value=" + value + ")");
        SharedPreferences sp = context.getSharedPreferences("CreateSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();

        ed.putInt(type, value);
        ed.commit();
    }

    /**
     * Get Container creation settings.
     */
    public int getContainerCreationSettings(Context context, String type) {
        int ret = 0;
        SharedPreferences sp = context.getSharedPreferences("CreateSettings", Context.MODE_PRIVATE);

        // A type never stored reads as 0, so callers cannot tell an unset key from a stored zero.
        ret = sp.getInt(type, 0);
        LOG.e("ContainerUtils: getContainerCreationSettings(type=" + type + ") = " + ret);
        return ret;
    }

    /**
     * Remove Container creation settings.
     */
    public void removeContainerCreationSettings(Context context) {
        SharedPreferences sp = context.getSharedPreferences("CreateSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        // clear() drops every key in CreateSettings rather than one type, and commit applies it
        // before the method returns.
        ed.clear();
        ed.commit();
        LOG.e("ContainerUtils: removeContainerCreationSettings()");
    }

    public void setKnoxLauncherinInstallPendingQueue(String packagePath) {
        mKnoxLauncherinInstallPendingQueue = packagePath;
    }

    /**
     * Returns the firmware version derived from the last three characters of ro.build.PDA.
     *
     * @return
     */
    public String getFirmwareVersion() {
        // The default Unknown is returned when the property is unset, so a normal read gives a
        // non-null value.
        String pdaVersion = SystemProperties.get("ro.build.PDA", "Unknown");
        LOG.i("ContainerUtils: 1. pdaVersion = " + pdaVersion);

        pdaVersion = trimHiddenVersion(pdaVersion); // trim if it contains hidden version. ex) test1212_0
        LOG.i("ContainerUtils: 2. pdaVersion = " + pdaVersion);

        String firmwareVersion = "";
        // PDA version must be non-null and at least three characters long
        if (pdaVersion == null) {
            // Both short-input branches leave firmwareVersion empty, so callers get an empty
            // string rather than null.
            LOG.e("ContainerUtils: getFirmwareVersion() returns null string");
        } else if (pdaVersion != null && pdaVersion.length() < 3) {
            LOG.e("ContainerUtils: getFirmwareVersion() returns null string");
        } else {
            // Worked example: ABC1NE7 ends in N, E and 7. The first table maps N to 2, the second
            // maps E to 1 and the third maps 7 to 7, giving 2.1.7. With a suffix, ABC1NE7_0 is
            // first trimmed to ABC1NE7 and gives the same result.
            firmwareVersion = (getInstance().hashFirstVersionCharacter(pdaVersion)) + "."
                    + (getInstance().hashSecondVersionCharacter(pdaVersion)) + "."
                    + (getInstance().hashThirdVersionCharacter(pdaVersion));
            LOG.e("ContainerUtils: FINAL h.version = " + firmwareVersion);
        }
        
        return firmwareVersion;
    }

    /**
     * Keeps only the text before the first underscore, so test1212_0 becomes test1212, and a
     * string with no underscore comes back unchanged.
     */
    private String trimHiddenVersion(String pdaVersion) {
        String trimmedPDAVersion = pdaVersion;
        if (pdaVersion.indexOf('_') != -1) { // if contains hidden version. ex) test1212_0
            trimmedPDAVersion = pdaVersion.substring(0, pdaVersion.indexOf('_'));
        }
        return trimmedPDAVersion;
    }

    /**
     * Picks the third-to-last character; getFirmwareVersion has already required a length of at
     * least three, which keeps length minus 3 from going negative.
     */
    private String getFirstFirmwareCharacter(String version) {
        String val = "";
        if (version != null) {
            int location = version.length() - 3;
            val = version.substring(location, location + 1);
        }
        return val;
    }

    /**
     * Picks the second-to-last character, at index length minus 2.
     */
    private String getSecondFirmwareCharacter(String version) {
        String val = "";
        if (version != null) {
            int location = version.length() - 2;
            val = version.substring(location, location + 1);
        }
        return val;
    }

    /**
     * Picks the last character, at index length minus 1.
     */
    private String getThirdFirmwareCharacter(String version) {
        String val = "";
        if (version != null) {
            int location = version.length() - 1;
            val = version.substring(location, location + 1);
        }
        return val;
    }

    private String hashFirstVersionCharacter(String version) {
        // The table is rebuilt on every call and cleared before returning, so nothing is kept
        // between calls. It runs from M as 1 through Z as 14, then wraps to A as 15 through L as
        // 26. A lowercase letter or a digit has no entry, and the lookup gives null.
        HashMap FIRST_VERSION_MAP = new HashMap(26);
        FIRST_VERSION_MAP.put("M", "1");
        FIRST_VERSION_MAP.put("N", "2");
        FIRST_VERSION_MAP.put("O", "3");
        FIRST_VERSION_MAP.put("P", "4");
        FIRST_VERSION_MAP.put("Q", "5");
        FIRST_VERSION_MAP.put("R", "6");
        FIRST_VERSION_MAP.put("S", "7");
        FIRST_VERSION_MAP.put("T", "8");
        FIRST_VERSION_MAP.put("U", "9");
        FIRST_VERSION_MAP.put("V", "10");
        FIRST_VERSION_MAP.put("W", "11");
        FIRST_VERSION_MAP.put("X", "12");
        FIRST_VERSION_MAP.put("Y", "13");
        FIRST_VERSION_MAP.put("Z", "14");
        FIRST_VERSION_MAP.put("A", "15");
        FIRST_VERSION_MAP.put("B", "16");
        FIRST_VERSION_MAP.put("C", "17");
        FIRST_VERSION_MAP.put("D", "18");
        FIRST_VERSION_MAP.put("E", "19");
        FIRST_VERSION_MAP.put("F", "20");
        FIRST_VERSION_MAP.put("G", "21");
        FIRST_VERSION_MAP.put("H", "22");
        FIRST_VERSION_MAP.put("I", "23");
        FIRST_VERSION_MAP.put("J", "24");
        FIRST_VERSION_MAP.put("K", "25");
        FIRST_VERSION_MAP.put("L", "26");

        String temp = getFirstFirmwareCharacter(version);
        String convertedString = (String) FIRST_VERSION_MAP.get(temp);
        FIRST_VERSION_MAP.clear();

        return convertedString;
    }

    private String hashSecondVersionCharacter(String version) {
        // Same build-and-clear pattern, with the sequence starting at D as 0 and wrapping from Z
        // as 22 to A as 23 through C as 25.
        HashMap SECOND_VERSION_MAP = new HashMap(26);
        SECOND_VERSION_MAP.put("D", "0");
        SECOND_VERSION_MAP.put("E", "1");
        SECOND_VERSION_MAP.put("F", "2");
        SECOND_VERSION_MAP.put("G", "3");
        SECOND_VERSION_MAP.put("H", "4");
        SECOND_VERSION_MAP.put("I", "5");
        SECOND_VERSION_MAP.put("J", "6");
        SECOND_VERSION_MAP.put("K", "7");
        SECOND_VERSION_MAP.put("L", "8");
        SECOND_VERSION_MAP.put("M", "9");
        SECOND_VERSION_MAP.put("N", "10");
        SECOND_VERSION_MAP.put("O", "11");
        SECOND_VERSION_MAP.put("P", "12");
        SECOND_VERSION_MAP.put("Q", "13");
        SECOND_VERSION_MAP.put("R", "14");
        SECOND_VERSION_MAP.put("S", "15");
        SECOND_VERSION_MAP.put("T", "16");
        SECOND_VERSION_MAP.put("U", "17");
        SECOND_VERSION_MAP.put("V", "18");
        SECOND_VERSION_MAP.put("W", "19");
        SECOND_VERSION_MAP.put("X", "20");
        SECOND_VERSION_MAP.put("Y", "21");
        SECOND_VERSION_MAP.put("Z", "22");
        SECOND_VERSION_MAP.put("A", "23");
        SECOND_VERSION_MAP.put("B", "24");
        SECOND_VERSION_MAP.put("C", "25");

        String temp = getSecondFirmwareCharacter(version);
        String convertedString = (String) SECOND_VERSION_MAP.get(temp);
        SECOND_VERSION_MAP.clear();

        return convertedString;
    }

    private String hashThirdVersionCharacter(String version) {
        // Digits map to themselves and letters continue from A as 10 to Z as 35, so the last
        // character reads as a base-36 digit; for example K gives 20.
        HashMap THIRD_VERSION_MAP = new HashMap(36);
        THIRD_VERSION_MAP.put("0", "0");
        THIRD_VERSION_MAP.put("1", "1");
        THIRD_VERSION_MAP.put("2", "2");
        THIRD_VERSION_MAP.put("3", "3");
        THIRD_VERSION_MAP.put("4", "4");
        THIRD_VERSION_MAP.put("5", "5");
        THIRD_VERSION_MAP.put("6", "6");
        THIRD_VERSION_MAP.put("7", "7");
        THIRD_VERSION_MAP.put("8", "8");
        THIRD_VERSION_MAP.put("9", "9");
        THIRD_VERSION_MAP.put("A", "10");
        THIRD_VERSION_MAP.put("B", "11");
        THIRD_VERSION_MAP.put("C", "12");
        THIRD_VERSION_MAP.put("D", "13");
        THIRD_VERSION_MAP.put("E", "14");
        THIRD_VERSION_MAP.put("F", "15");
        THIRD_VERSION_MAP.put("G", "16");
        THIRD_VERSION_MAP.put("H", "17");
        THIRD_VERSION_MAP.put("I", "18");
        THIRD_VERSION_MAP.put("J", "19");
        THIRD_VERSION_MAP.put("K", "20");
        THIRD_VERSION_MAP.put("L", "21");
        THIRD_VERSION_MAP.put("M", "22");
        THIRD_VERSION_MAP.put("N", "23");
        THIRD_VERSION_MAP.put("O", "24");
        THIRD_VERSION_MAP.put("P", "25");
        THIRD_VERSION_MAP.put("Q", "26");
        THIRD_VERSION_MAP.put("R", "27");
        THIRD_VERSION_MAP.put("S", "28");
        THIRD_VERSION_MAP.put("T", "29");
        THIRD_VERSION_MAP.put("U", "30");
        THIRD_VERSION_MAP.put("V", "31");
        THIRD_VERSION_MAP.put("W", "32");
        THIRD_VERSION_MAP.put("X", "33");
        THIRD_VERSION_MAP.put("Y", "34");
        THIRD_VERSION_MAP.put("Z", "35");

        String temp = getThirdFirmwareCharacter(version);
        String convertedString = (String) THIRD_VERSION_MAP.get(temp);
        THIRD_VERSION_MAP.clear();

        return convertedString;
    }

    public boolean isUpgradeProgress() {
        LOG.i("ContainerUtils: isUpgradeProgress() = " + bUpgradeProgress);
        return bUpgradeProgress;
    }

    /**
     * Only cleanupContainerAgent in this class resets it; other callers set it directly.
     */
    public void setUpgradeProgress(boolean setUpgradeProgress) {
        LOG.i("ContainerUtils: setUpgradeProgress(" + setUpgradeProgress + ")");
        bUpgradeProgress = setUpgradeProgress;
    }

    /**
     * Unlike getFirmwareVersion, this cuts at the first .DM rather than at an underscore and
     * returns the whole remaining string. ABC.DM1 becomes ABC, and a value without .DM passes
     * through unchanged. testString stays null only if version is null.
     */
    public String read_RO_BUILD_PDA() {
        String version = SystemProperties.get("ro.build.PDA", "Unknown");

        String testString = null;
        if (version != null) {
            if (version.contains(".DM")) {
                LOG.i("ContainerUtils: pda version has dummy extension.. ignore it!");
                testString = version.substring(0, version.indexOf(".DM"));
            } else {
                testString = version;
            }
        }
        LOG.i("ContainerUtils: finalPdaVersion = " + testString);
        return testString;
    }

    public void setDeviceBuildNumber(Context context, String bno) {
        // Mode 0 is the value of Context.MODE_PRIVATE, so this writes the same bno file that
        // getDeviceBuildNumber reads.
        SharedPreferences sp = context.getSharedPreferences(
                "bno", 0);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString("bno", bno);
        ed.commit();
    }

    /**
     * Returns device build number.
     */
    public String getDeviceBuildNumber(Context context) {
        SharedPreferences sp = context.getSharedPreferences("bno", Context.MODE_PRIVATE);
        // An empty string means no build number has been stored yet.
        return sp.getString("bno", "");
    }

    public boolean isActivationInProgress(Context context) {
        SharedPreferences sp = context.getSharedPreferences("Activation", Context.MODE_PRIVATE);
        // Stored in the Activation file rather than in a field, so an in-progress mark set before
        // a process restart is still seen afterwards; it defaults to false.
        boolean status = sp.getBoolean("inProgress", false);
        LOG.w("ContainerUtils: isActivationInProgress " + status);
        return status;
    }

    /**
     * Set whether the Container activation is in progress.
     *
     * @param status
     *            true: inProgress, false: not inProgress
     */
    public void setActivationInProgress(Context context, boolean status) {
        LOG.w("ContainerUtils: start ActivationInProgress " + status);
        SharedPreferences sp = context.getSharedPreferences("Activation", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean("inProgress", status);
        ed.commit();
    }

    /**
     * Builds the provider-to-ids map first and only then sends broadcasts. providerInfomap is
     * assigned only after the loop finishes. An exception anywhere in the scan therefore leaves it
     * null, and no broadcast is sent at all rather than a partial set.
     */
    public static void sendContainerizedWidgetUpdateBroadcast(Context context) {
        Map<AppWidgetProviderInfo, ArrayList<Integer>> providerInfomap = null;
        try {
            AppWidgetManager aws = AppWidgetManager.getInstance(context);
            if (aws != null) {
                Map<AppWidgetProviderInfo, ArrayList<Integer>> all =
                        new HashMap<AppWidgetProviderInfo, ArrayList<Integer>>();
                for (AppWidgetProviderInfo info : aws.getInstalledProviders()) {
                    ArrayList<Integer> ids = new ArrayList<Integer>();
                    // Collects the ids currently bound to this provider; a provider with none
                    // still gets an entry with an empty list.
                    for (int id : aws.getAppWidgetIds(info.provider)) {
                        ids.add(id);
                    }
                    all.put(info, ids);
                }
                providerInfomap = all;
            }
        } catch (Exception e) {
            LOG.e("ContainerUtils: ", "Error in getAllWidgets");
        }

        if (providerInfomap != null && providerInfomap.size() > 0) {
            Set<AppWidgetProviderInfo> providerInfoSet = providerInfomap.keySet();
            for (AppWidgetProviderInfo info : providerInfoSet) {
                if (info == null) {
                    continue;
                }
                // Only providers whose package name starts with sec_container_1. are targeted, and
                // every other provider is skipped.
                if (info.provider.getPackageName().startsWith("sec_container_1.")) {
                    // The enable broadcast goes out even when the provider has no bound ids; the
                    // update follows only when at least one id exists.
                    sendEnableIntentLocked(info, context);
                    ArrayList<Integer> appWidgetIds = providerInfomap.get(info);
                    if (appWidgetIds != null && appWidgetIds.size() > 0) {
                        // The boxed Integer list is copied into an int array because
                        // EXTRA_APPWIDGET_IDS is sent as int[].
                        int N = appWidgetIds.size();
                        int[] ids = new int[N];
                        for (int index = 0; index < N; index++) {
                            ids[index] = appWidgetIds.get(index).intValue();
                        }
                        sendUpdateIntentLocked(info, ids, context);
                    }
                }
            }
        }
    }

    private static void sendEnableIntentLocked(AppWidgetProviderInfo info, Context context) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        intent.setComponent(info.provider);
        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach a provider whose package is in
        // the stopped state. setComponent makes the intent explicit, so only that provider
        // receives it.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        context.sendBroadcast(intent, null);
        LOG.d("ContainerUtils: ", "Event " + AppWidgetManager.ACTION_APPWIDGET_ENABLED + " Broadcasted for "
                + info.provider + " After CONTAINER_SETUP_SUCCESS");
    }

    private static void sendUpdateIntentLocked(AppWidgetProviderInfo info, int[] appWidgetIds, Context context) {
        // Repeats the caller's non-empty check, so a direct call with null or an empty array sends
        // nothing.
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.setComponent(info.provider);
            context.sendBroadcast(intent, null);

            LOG.d("ContainerUtils: ", "Event " + AppWidgetManager.ACTION_APPWIDGET_UPDATE + " Broadcasted for "
                    + info.provider + " After CONTAINER_SETUP_SUCCESS");
        }

    }

    public void sendMusicPlayerStopIntent(Context context) {
        LOG.i("ContainerUtils: sendMusicPlayerStopIntent()");

        // Implicit broadcast with no component or permission, so any receiver registered for this
        // action gets it.
        Intent i = new Intent("sec_container_1.com.sec.android.mmapp.audiopreview.PAUSE");
        context.sendBroadcast(i);
    }

    /**
     * Cached process-wide after the first read. Zero serves as the not-yet-measured marker, so the
     * StatFs query normally runs once per process.
     */
    static long totalInternalSize = 0;
    private long getTotalInternalMemorySize() {
        if (totalInternalSize == 0) {
            String path = Environment.getDataDirectory().getPath();
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            totalInternalSize = totalBlocks * blockSize; // in bytes
        }
        return totalInternalSize;
    }

    /**
     * 800 * 1024 * 1024 gives 838,860,800 bytes, and the L suffix keeps the result a long.
     */
    private long getStorageLowBaseValue() {
        // Return 800MB
        return (800 * 1024 * 1024L);
    }

    /**
     * Returns the size of available internal storage in bytes.
     */
    private long getAvailableInternalMemorySize() {
        // Multiplies the blocks available to apps by the block size; for example, 100,000 blocks
        // of 4096 bytes give 409,600,000 bytes.
        String path = Environment.getDataDirectory().getPath();
        StatFs stat = new StatFs(path);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        long availableSize = availableBlocks * blockSize;
        return availableSize;
    }

    public boolean isStorageAvailable() {
        boolean bAvailable = false;

        long availableMemory = getAvailableInternalMemorySize();
        long lowBaseMemory = getStorageLowBaseValue();

        // The comparison is strict, so exactly 838,860,800 free bytes still reports unavailable;
        // 409,600,000 free bytes gives false.
        if (availableMemory > lowBaseMemory) { // in bytes
            bAvailable = true;
        }

        // Sizes are divided by 1024*1024 only for the log, so they show whole megabytes; this line
        // is also where the one-time total-size measurement happens.
        LOG.d("ContainerUtils: isStorageAvailable(" + "TotalMem:" + (getTotalInternalMemorySize() / (1024 * 1024)) + ", " + "AvailMem:" + (availableMemory / (1024 * 1024)) + ", "
                + "LowBaseMem:" + (getStorageLowBaseValue() / (1024 * 1024)) + ") bAvailable = " + bAvailable);

        return bAvailable;
    }

    /**
     * Runs its steps in a fixed order. It switches back to the personal home, drops the admin,
     * refreshes the notification and clears upgrade state in both PackageUpgradeManager and this
     * instance. It then removes the stored version preferences, shows the removing dialog and
     * broadcasts that the terms are unchecked. Last, it notifies KLMSUtils and removes its license
     * status.
     */
    public void cleanupContainerAgent(Context context) {
        LOG.e("ContainerUtils: cleanupContainerAgent .. !");

        ModeChanger.changeToPersonalHome(context);
        ContainerServiceAdapter.getInstance().removeAdminActive(context);
        ContainerNotification.updateNotfication(context);
        PackageUpgradeManager.getInstance().reset();
        ContainerUtils.getInstance().setUpgradeProgress(false);
        NetworkUtils.removeSharedPreferenceLatestVersion(context);
        NetworkUtils.removeSharedPreferenceCurrentVersion(context);

        Intent intent = new Intent(context, SetupWizardRemovingDialog.class);
        // FLAG_ACTIVITY_NEW_TASK is needed because the context here need not be an Activity, and
        // starting an activity from a non-Activity context without it fails.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        Intent intent2 = new Intent();
        intent2.setAction("com.sec.knox.containeragent.terms.and.condition.status");
        intent2.putExtra("isChecked", false);
        // The permission argument restricts delivery to receivers that hold that permission.
        context.sendBroadcast(intent2, "com.sec.knox.containeragent.USE_KNOX_UI");

        KLMSUtils.getInstance().sendKLMSIntent(context, 1, "com.sec.knox.containeragent.klms.removed.b2b");
        KLMSUtils.getInstance().removeKLMSLicenseStatus(context);
    }

    /**
     * Stores the URL in its own preferences file under a key of the same name, and a later call
     * overwrites it.
     */
    public void setGSLBamzurl(String gslbUrl, Context context) {
        LOG.e("ContainerUtils: setGSLBamzurl(value=" + gslbUrl + ")");
        SharedPreferences sp = context.getSharedPreferences("GSLB_AMZ_URL", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();

        ed.putString("GSLB_AMZ_URL", gslbUrl);
        ed.commit();
    }
}
