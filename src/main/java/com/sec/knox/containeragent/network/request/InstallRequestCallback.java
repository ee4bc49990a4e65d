/*
 * Reports whether an InstallRequest succeeded, passing back the request.
 */
package com.sec.knox.containeragent.network.request;

public interface InstallRequestCallback {
    public void onSuccess(InstallRequest request);

    public void onFailure(InstallRequest request);
}
