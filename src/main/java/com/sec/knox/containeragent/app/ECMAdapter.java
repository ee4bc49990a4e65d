/*
 * Static pass-through to the container manager library that checks whether a container with a
 * given id exists.
 */
package com.sec.knox.containeragent.app;

import com.sec.enterprise.knox.EnterpriseContainerManager;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

public class ECMAdapter {

    private static EnterpriseKnoxManager mEDM = null;
    private static EnterpriseContainerManager mEContainerManager = null;
    private static int mContainerId = -1;

	/**
	 * Uses the id passed in, not the static mContainerId field.
	 */
	public static boolean doesContainerExists(int mContainerId){
        return EnterpriseContainerManager.doesContainerExists(mContainerId);
    }
}
