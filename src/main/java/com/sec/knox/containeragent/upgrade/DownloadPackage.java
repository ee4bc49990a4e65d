package com.sec.knox.containeragent.upgrade;

/**
 * The package offered by the update server: its download URL and size from the last lookup, and
 * the version installed on the device.
 */
public class DownloadPackage {
    private String packageName;
    /**
     * Null and 0 until a lookup fills them; PackageUpgradeManager.reset puts them back.
     */
    private String downloadURL = null;
    private long contentsSize = 0L;
    private String localVersion = null;

    /**
     * The package name is fixed for the life of the object. The other fields change with each
     * lookup.
     */
    public DownloadPackage(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public long getContentsSize() {
        return contentsSize;
    }

    public void setContentsSize(long contentsSize) {
        this.contentsSize = contentsSize;
    }

    public String getLocalVersion() {
        return localVersion;
    }

    public void setLocalVersion(String localVersion) {
        this.localVersion = localVersion;
    }
}
