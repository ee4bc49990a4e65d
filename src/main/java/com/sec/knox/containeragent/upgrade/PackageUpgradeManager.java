package com.sec.knox.containeragent.upgrade;

import com.sec.knox.containeragent.LOG;

/**
 * Singleton holding the download state that the update screens, the background download service
 * and the executors share: the package found by the last lookup, the bytes downloaded so far and
 * the downloading and cancelled flags.
 */
public class PackageUpgradeManager {

    private static PackageUpgradeManager instance = null;

    /**
     * Always the same package. reset clears its lookup fields but keeps the object and its local
     * version.
     */
    private DownloadPackage mDownloadPackage = new DownloadPackage("com.sec.knox.knoxappsinstaller");
    private long mCurrentDownloadSize = 0L;
    private boolean bCancelled = false;
    private boolean bDownloading = false;

    private PackageUpgradeManager() {
    }

    /**
     * Synchronized, so two threads asking at once still share one instance.
     */
    public static synchronized PackageUpgradeManager getInstance() {
        if (instance == null) {
            instance = new PackageUpgradeManager();
        }
        return instance;
    }

    /**
     * Clears the lookup result, the progress and the cancelled flag before a new lookup. The
     * downloading flag is left to its owners, which set it around reset.
     */
    public synchronized void reset() {
        LOG.d("PackageUpgradeManager: reset()");
        mDownloadPackage.setDownloadURL(null);
        mDownloadPackage.setContentsSize(0L);
        mCurrentDownloadSize = 0L;
        bCancelled = false;
    }

    public synchronized boolean isCancelled() {
        return bCancelled;
    }

    public synchronized void setCancelled(boolean cancelled) {
        LOG.d("PackageUpgradeManager: setCancelled(" + cancelled + ")");
        bCancelled = cancelled;
    }

    public synchronized boolean isDownloading() {
        return bDownloading;
    }

    public synchronized void setDownloading(boolean downloading) {
        LOG.d("PackageUpgradeManager: setDownloading(" + downloading + ")");
        bDownloading = downloading;
    }

    public synchronized long getCurrentDownloadSize() {
        return mCurrentDownloadSize;
    }

    public synchronized void setCurrentDownloadSize(long size) {
        mCurrentDownloadSize = size;
    }

    public synchronized long getTotalDownloadSize() {
        return mDownloadPackage.getContentsSize();
    }

    /**
     * 1 once a lookup has given the package a size, as AmzNetworkRequest counts a good reply,
     * otherwise 0.
     */
    public synchronized int getDownloadablePackageCount() {
        return mDownloadPackage.getContentsSize() > 0 ? 1 : 0;
    }

    /**
     * Callers get the shared object itself. Changes made through its setters bypass this class's
     * lock.
     */
    public synchronized DownloadPackage getDownloadPackage() {
        return mDownloadPackage;
    }

    /**
     * File name of a package's APK in the download folder; it contains the package name, which
     * the download clean-up matches on.
     */
    public String getApkName(String packageName) {
        // Example: "com.sec.knox.knoxappsinstaller" gives "com.sec.knox.knoxappsinstaller.apk".
        return packageName + ".apk";
    }

    /**
     * Returns the larger of two dotted versions, part by part, numerically where both parts are
     * numbers. Equal versions give the first one, and a null or empty version loses.
     * Example: ("1.9", "1.10") gives "1.10".
     */
    public String compareVersion(String version1, String version2) {
        if (version1 == null || version1.length() == 0) {
            return version2;
        }
        if (version2 == null || version2.length() == 0) {
            return version1;
        }
        // Trimmed, then split on dots. A version with fewer parts is padded with "0", so "1.2" and
        // "1.2.0" compare as equal.
        String[] parts1 = version1.trim().split("\\.");
        String[] parts2 = version2.trim().split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            String p1 = i < parts1.length ? parts1[i] : "0";
            String p2 = i < parts2.length ? parts2[i] : "0";
            int result;
            try {
                // Parsed as long, so parts beyond int range still compare as numbers.
                result = Long.compare(Long.parseLong(p1), Long.parseLong(p2));
            } catch (NumberFormatException e) {
                // If either part is not a number, plain text order decides, so "10a" sorts before
                // "9a".
                result = p1.compareTo(p2);
            }
            if (result != 0) {
                return result > 0 ? version1 : version2;
            }
        }
        // All parts are equal: the first version is returned.
        return version1;
    }

    /**
     * Calling getDownloadablePackageCount here is safe because Java locks are reentrant and this
     * thread already holds the lock.
     */
    public synchronized void dump() {
        LOG.d("PackageUpgradeManager: package = " + mDownloadPackage.getPackageName()
                + ", localVersion = " + mDownloadPackage.getLocalVersion()
                + ", url = " + mDownloadPackage.getDownloadURL()
                + ", size = " + mDownloadPackage.getContentsSize()
                + ", current = " + mCurrentDownloadSize
                + ", count = " + getDownloadablePackageCount()
                + ", downloading = " + bDownloading + ", cancelled = " + bCancelled);
    }
}
