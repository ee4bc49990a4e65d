/*
 * Stand-in for the phone's vendor framework: manager of one container, answering from the
 * container service ("container_service") and the policy it enforces.
 */
package com.sec.enterprise.knox;

import android.os.RemoteException;
import android.os.ServiceManager;

import com.sec.knox.container.IEnterpriseContainerService;

public class EnterpriseContainerManager {
    private final int mContainerId;

    EnterpriseContainerManager(int containerId) {
        mContainerId = containerId;
    }

    static IEnterpriseContainerService getService() {
        return IEnterpriseContainerService.Stub.asInterface(ServiceManager.getService("container_service"));
    }

    public ContainerPasswordPolicy getPasswordPolicy() {
        return new ContainerPasswordPolicy(mContainerId);
    }

    /** True once the container is created (status neither -1 "none" nor 93 "creating"). */
    public static boolean doesContainerExists(int containerId) {
        IEnterpriseContainerService service = getService();
        if (service == null) {
            return false;
        }
        try {
            int status = service.getStatus(containerId);
            return status != -1 && status != 93;
        } catch (RemoteException e) {
            return false;
        }
    }
}
