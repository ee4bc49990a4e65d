package com.sec.knox.containeragent.network.request;

import android.content.Context;

/**
 * Describes a package to remove and the callback to notify. It is consumed by UninstallExecutor,
 * which reads the Context, package name and callback. The ID is always 0 and the APK name is
 * always null when the object is constructed.
 */
public class UninstallRequest {

    private Context mContext = null;
    private int ID = 0;
    private String packageName = null;
    private String apkName = null;

    private UninstallRequestCallback callback = null;

    public UninstallRequest(Context context, String packageName, UninstallRequestCallback callback) {
        this.setID(0);

        this.setContext(context);
        // A null package name makes UninstallExecutor skip the delete and report failure.
        this.setPackageName(packageName);
        this.setCallback(callback);

        // Removal works by package name only, so no APK name is kept.
        this.setApkName(null);
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    private void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public UninstallRequestCallback getCallback() {
        return callback;
    }

    private void setCallback(UninstallRequestCallback callback) {
        this.callback = callback;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setID(int iD) {
        ID = iD;
    }
}
