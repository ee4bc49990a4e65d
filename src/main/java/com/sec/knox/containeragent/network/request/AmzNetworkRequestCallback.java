/*
 * Reports the outcome of an AmzNetworkRequest by passing back the request, whose fields hold the
 * results or the error.
 */
package com.sec.knox.containeragent.network.request;

public interface AmzNetworkRequestCallback {
    public void onSuccess(AmzNetworkRequest request);

    public void onFailure(AmzNetworkRequest request);
}
