/*
 * Reports the end result of a DownloadRequest, plus intermediate progress given as a whole
 * percentage.
 */
package com.sec.knox.containeragent.network.request;

public interface DownloadRequestCallback {
    public void onSuccess(DownloadRequest request);

    public void onFailure(DownloadRequest request);

    public void onProgressUpdate(int percent);
}
