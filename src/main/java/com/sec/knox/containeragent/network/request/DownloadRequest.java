/*
 * Holds the parameters of one download: the package, the APK name, the source URL, the expected
 * size and the callback to notify. The error code, error message and copy-only flag start cleared,
 * and holders may change them after construction. The URL and the callback have private setters,
 * so they can only be set by the constructor. The ID is stored but cannot be read back through
 * this class.
 */
package com.sec.knox.containeragent.network.request;

import android.content.Context;

public class DownloadRequest {
    private int ID = 0;
    private String packageName = null;
    private String apkName = null;
    private String downloadURL = null;

    /**
     * Stored as a primitive long, so the size is 0 rather than null when nothing is set.
     */
    private long downloadSize = 0L;


    private Context mContext = null;
    private int errorCode = 0;
    private String errorMsg = null;
    private boolean isCopyOnly = false;

    private DownloadRequestCallback callback = null;

    /**
     * The error message starts as an empty string rather than null, so it can be appended to
     * without a null check.
     */
    public DownloadRequest(Context context, int id, String packageName, String apkName, String downloadURL, long downloadSize, DownloadRequestCallback callback) {
        setContext(context);
        setID(id);
        setDownloadURL(downloadURL);
        setDownloadSize(downloadSize);
        setCallback(callback);
        setPackageName(packageName);
        setApkName(apkName);
        setErrorCode(0);
        setErrorMsg("");
        setCopyOnly(false);
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    /**
     * Private, so the URL passed to the constructor cannot be changed later.
     */
    private void setDownloadURL(String downloadURL) {
        this.downloadURL = downloadURL;
    }

    public DownloadRequestCallback getCallback() {
        return callback;
    }

    private void setCallback(DownloadRequestCallback callback) {
        this.callback = callback;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public void setID(int iD) {
        ID = iD;
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public boolean isCopyOnly() {
        return isCopyOnly;
    }

    /**
     * Starts false and changes only when a holder calls this setter.
     */
    public void setCopyOnly(boolean isCopyOnly) {
        this.isCopyOnly = isCopyOnly;
    }
}
