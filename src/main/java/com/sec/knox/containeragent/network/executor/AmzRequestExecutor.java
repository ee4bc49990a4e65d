/*
 * Sends one request's body as an XML POST to the URL the request supplies, on a background thread.
 * On an HTTP 200 reply, the response stream goes to the request's own parser. Error code and
 * message are stored on the request itself. The task returns 1 or 0, and onPostExecute turns that
 * into onSuccess or onFailure on the request's callback. The request object is the only state
 * shared between the background step and the main-thread step.
 */
package com.sec.knox.containeragent.network.executor;

import android.os.AsyncTask;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.network.request.AmzNetworkRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class AmzRequestExecutor extends AsyncTask<AmzNetworkRequest, Integer, Integer> {
    /**
     * Set from the first argument in doInBackground, read again in onPostExecute on the main
     * thread, and cleared there, so an instance carries one request per run.
     */
    private AmzNetworkRequest thisRequest;

    public AmzRequestExecutor() {
        thisRequest = null;
    }

    @Override
    protected Integer doInBackground(AmzNetworkRequest... params) {

        LOG.i("AmzRequestExecutor: start doInBackground..");
        // Only the first request is used; further arguments are ignored, and an empty argument
        // array throws ArrayIndexOutOfBoundsException.
        thisRequest = params[0];
        boolean bResult = false;
        HttpURLConnection conn = null;
        String urlStr = "";

        byte[] toSend = null;

        try {
            // The body passes through a String and is encoded with getBytes(), which uses the
            // platform default charset.
            toSend = new String(this.thisRequest.getRequestBody()).getBytes();
            urlStr = thisRequest.getConnectionURL();
            URL url = new URL(urlStr);

            conn = (HttpURLConnection) url.openConnection();

            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/xml");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();
            OutputStream os = conn.getOutputStream();
            os.write(toSend);
            os.flush();

            // Only 200 counts as success; any other status, even another 2xx, sets error code 1
            // with the status as the message, for example "404".
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                LOG.e("AmzRequestExecutor: conn.getResponseCode() = HTTP_OK");
                bResult = processResponse(conn);
            } else {
                String returnCode = String.valueOf(conn.getResponseCode());
                LOG.e("AmzRequestExecutor: conn.getResponseCode() = " + returnCode);
                LOG.e("AmzRequestExecutor: conn.getResponseMessage() = " + conn.getResponseMessage());
                thisRequest.setErrorCode(1);
                thisRequest.setErrorMsg(returnCode);
            }

        } catch (UnsupportedEncodingException e) {
            thisRequest.setErrorCode(2);
            e.printStackTrace();
        } catch (ProtocolException e) {
            thisRequest.setErrorCode(2);
            e.printStackTrace();
        } catch (SocketException e) {
            thisRequest.setErrorCode(2);
            e.printStackTrace();
        } catch (MalformedURLException e) {
            thisRequest.setErrorCode(2);
            e.printStackTrace();
        } catch (SocketTimeoutException e) {
            thisRequest.setErrorCode(2);
            thisRequest.setErrorMsg("(SocketTimeoutException)");
            e.printStackTrace();
        } catch (IOException e) {
            thisRequest.setErrorCode(2);
            e.printStackTrace();
        }
        // Placed after the try rather than inside it, so the connection is closed on the success
        // path and after any caught exception alike.
        if (conn != null)
            conn.disconnect();

        // 1 only when parseResponse reported success; every error path leaves 0.
        return bResult ? Integer.valueOf(1) : Integer.valueOf(0);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Runs on the main thread with the value returned by doInBackground, so callbacks are
        // invoked there, not on the worker.
        if (result.intValue() == 1) {
            LOG.d("AmzRequestExecutor: onPostExecute() is success");
            thisRequest.getCallback().onSuccess(this.thisRequest);
        } else {
            LOG.e("AmzRequestExecutor: onPostExecute() is failure");
            thisRequest.getCallback().onFailure(this.thisRequest);
        }
        thisRequest = null;

    }

    /**
     * Delegates parsing to the request, passing its context and the body stream; an IOException
     * while opening the stream counts as failure with error code 2.
     */
    private boolean processResponse(HttpURLConnection conn) {
        boolean bResult = false;
        try {
            bResult = thisRequest.parseResponse(thisRequest.getContext(), conn.getInputStream());
        } catch (IOException e) {
            thisRequest.setErrorCode(2);
            e.printStackTrace();
        }

        return bResult;
    }

}
