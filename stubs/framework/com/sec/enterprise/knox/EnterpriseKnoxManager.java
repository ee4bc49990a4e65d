/*
 * Stand-in for the phone's vendor framework: entry point to the container managers.
 */
package com.sec.enterprise.knox;

public class EnterpriseKnoxManager {
    private static EnterpriseKnoxManager sInstance;

    public static synchronized EnterpriseKnoxManager getInstance() {
        if (sInstance == null) {
            sInstance = new EnterpriseKnoxManager();
        }
        return sInstance;
    }

    /** Null while the container service is not running. */
    public EnterpriseContainerManager getEnterpriseContainerManager(int containerId) {
        return EnterpriseContainerManager.getService() == null ? null : new EnterpriseContainerManager(containerId);
    }
}
