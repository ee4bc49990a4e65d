/*
 * Stand-in for the phone's vendor framework: the values of one container creation request.
 */
package com.sec.knox.container;

public class EnterpriseContainerObjectParam {
    private String mName;
    private String mPassword;
    private int mAdmin;
    private int mRequestId;
    private int mLockType;
    private String mApkInstallPath;

    public void setName(String name) {
        mName = name;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setAdmin(int admin) {
        mAdmin = admin;
    }

    public void setRequestId(int requestId) {
        mRequestId = requestId;
    }

    public int getRequestId() {
        return mRequestId;
    }

    public void setLockType(int lockType) {
        mLockType = lockType;
    }

    /** Folder whose .apk files are installed into the new container. */
    public void setApkInstallPath(String apkInstallPath) {
        mApkInstallPath = apkInstallPath;
    }

    public String getApkInstallPath() {
        return mApkInstallPath;
    }
}
