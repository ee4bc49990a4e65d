/*
 * Stand-in for the phone's vendor framework: receives the container service's result codes.
 * The service delivers each code on the main thread, after the call that caused it returned.
 */
package com.sec.enterprise.knox;

import android.os.Bundle;

public abstract class EnterpriseContainerCallback {

    public abstract void updateStatus(int status, Bundle data);
}
