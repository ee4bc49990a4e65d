package com.sec.knox.containeragent.network.request;

/**
 * Reports whether an UninstallRequest succeeded, passing back the request.
 */
public interface UninstallRequestCallback {
    public void onSuccess(UninstallRequest request);

    public void onFailure(UninstallRequest request);
}
