package com.sec.knox.containeragent.network.request;

import android.content.Context;

/**
 * Describes one APK to install, together with the callback to notify. The APK name and callback
 * are set only by the constructor because their setters are private. The package name starts null
 * and can be set later through its public setter.
 */
public class InstallRequest {
    private Context mContext = null;
    private int ID = 0;
    private String packageName = null;
    private String apkName = null;

    private InstallRequestCallback callback = null;

    public InstallRequest(Context context, int id, String apkName, InstallRequestCallback callback) {
        this.setID(id);

        setContext(context);
        setCallback(callback);
        setApkName(apkName);

        // The package name is not known at construction, so it starts null.
        setPackageName(null);
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    public String getApkName() {
        return apkName;
    }

    private void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public InstallRequestCallback getCallback() {
        return callback;
    }

    private void setCallback(InstallRequestCallback callback) {
        this.callback = callback;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setID(int iD) {
        ID = iD;
    }


}
