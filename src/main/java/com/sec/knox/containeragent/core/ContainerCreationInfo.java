/*
 * Holds the parameters of one pending container creation in static fields shared across the
 * process and turns them into an EnterpriseContainerObjectParam. Callers store the request and
 * admin IDs, password and lock type through the setters before calling getObjectParam. Fields
 * never set keep 0 or null.
 */
package com.sec.knox.containeragent.core;

import com.sec.knox.container.EnterpriseContainerObjectParam;
import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.network.NetworkConstants;

public class ContainerCreationInfo {

    /**
     * Stays 0 until setRequetedInfo runs. ContainerActivityManager reads 0 as no request to
     * cancel.
     */
    private static int requestID = 0;
    private static int adminID = 0;
    private static String password = null;
    private static int locktype = 0;
    private static EnterpriseContainerObjectParam objectParam = null;

    public static void setRequetedInfo(int requestid, int adminid) {
        requestID = requestid;
        adminID = adminid;
        LOG.d("setRequetedInfo() : requestID = " + requestID + " adminID = " + adminID);
    }

    public static void setPassword(String pwd) {
        password = pwd;
    }

    public static int getRequestID() {
        return requestID;
    }

    public static EnterpriseContainerObjectParam getObjectParam() {
        LOG.d("getObjectParam() : requestID = " + requestID + " adminID = " + adminID
                + " locktype =" + locktype);
        // A new object is built on each call from the current fields, replacing the stored one.
        // Values set afterwards show up only in the next call's result.
        objectParam = new EnterpriseContainerObjectParam();
        objectParam.setName("123456");
        objectParam.setPassword(password);
        objectParam.setAdmin(adminID);
        objectParam.setRequestId(requestID);
        objectParam.setLockType(locktype);
        objectParam.setApkInstallPath(NetworkConstants.KNOXINSTALLER_PACKAGE_COPY_LOCATION);
        return objectParam;
    }

    public static void setLocktype(int locktype) {
        ContainerCreationInfo.locktype = locktype;
    }

}
