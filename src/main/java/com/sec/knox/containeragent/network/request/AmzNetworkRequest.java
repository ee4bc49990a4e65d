/*
 * Builds a version-check request for the package com.sec.knox.knoxappsinstaller and parses the
 * server's XML reply. The constructor takes the connection URL and request body from NetworkUtils
 * and resets the result fields. parseResponse records the download size and URL both here and in
 * PackageUpgradeManager's shared download package. It also saves the latest version and an
 * updatable flag to shared preferences. A caller should read the getters only after parseResponse
 * has returned. The callback is stored here for whoever sends the request.
 */
package com.sec.knox.containeragent.network.request;

import android.content.Context;

import com.sec.knox.containeragent.LOG;
import com.sec.knox.containeragent.network.NetworkUtils;
import com.sec.knox.containeragent.upgrade.PackageUpgradeManager;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AmzNetworkRequest {
    private Context context = null;
    private String connectionURL = null;
    private String requestBody = null;

    private AmzNetworkRequestCallback callback = null;

    private String downloadURL = null;
    private Long downloadSize = 0L;
    private boolean bUpdatable = false;
    private String versionName = null;
    private int errorCode = 0;
    private String errorMsg = null;

    public AmzNetworkRequest(Context context, AmzNetworkRequestCallback callback) {
        setContext(context);
        setConnectionURL(NetworkUtils.getAMZURL(context));
        setRequestBody(NetworkUtils.getAMZString(context));
        setCallback(callback);
        setDownloadURL("");
        setDownloadSize(0L);
        setUpdatable(false);
        setErrorCode(0);
        setErrorMsg("");
    }

    /**
     * Walks the XML events in document order and matches tag names case-insensitively. Until a
     * status tag reads "success", every tag is handled on the error branch, so size, url and
     * version tags that come before the status are ignored. An IOException or
     * XmlPullParserException stops the loop, but the result is still computed from whatever was
     * recorded up to that point. For example, status "success", size "1024" and a non-empty url
     * give true, while a size of "0" gives false.
     */
    public boolean parseResponse(Context context, InputStream is) {
        boolean bResult = false;
        LOG.d("AmzNetworkRequest: parseResponse()");

        boolean bResponseStatus = false;

        try {
            // This local value shadows the int field of the same name. It keeps the server's code
            // text so that a later description tag can include it.
            String errorCode = null;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(is, "UTF-8");


            int eventType = xpp.getEventType();

            while(eventType != XmlPullParser.END_DOCUMENT) {

                if(eventType == XmlPullParser.START_TAG) {
                    if ("status".equalsIgnoreCase(xpp.getName())) {
                        String status = xpp.nextText();
                        LOG.i("AmzNetworkRequest: response status = " +status);
                        // A status other than "success" or "fail" leaves the previous mode
                        // unchanged.
                        if ("success".equalsIgnoreCase(status) ) {
                            bResponseStatus = true;
                        } else if ("fail".equalsIgnoreCase(status) ) {
                            bResponseStatus = false;
                        }
                    }

                    if (bResponseStatus) {
                        if ("size".equalsIgnoreCase(xpp.getName())) {
                            String size = xpp.nextText();
                            LOG.i("AmzNetworkRequest: size = " +size);
                            // Text that is not a number throws NumberFormatException. The catch
                            // blocks below do not handle it, so it propagates out of
                            // parseResponse.
                            long lSize = Long.valueOf(size);
                            setDownloadSize(lSize);
                            // The shared download package receives the same size, so a later
                            // download can use it without this request object.
                            PackageUpgradeManager.getInstance().getDownloadPackage().setContentsSize(lSize);
                        } else if("url".equalsIgnoreCase(xpp.getName())) {
                            String url = xpp.nextText();
                            setDownloadURL(url);
                            PackageUpgradeManager.getInstance().getDownloadPackage().setDownloadURL(url);
                        } else if("version".equalsIgnoreCase(xpp.getName())) {
                            String version = xpp.nextText();
                            LOG.i("AmzNetworkRequest: version = " +version);
                            setServerVersion(version);
                            NetworkUtils.putSharedPreference(context, "PREF_LATEST_VERSION", version);

                            String oldVersion = NetworkUtils.isPackageInstalled(context, "com.sec.knox.knoxappsinstaller");
                            // The installed version is compared against the value that
                            // compareVersion returns. Equal values mean there is no update, and
                            // any difference marks the package as updatable.
                            String newVersion = PackageUpgradeManager.getInstance().compareVersion(oldVersion, version);

                            // The installer lookup gives "0", not null, when no version is stored.
                            if (oldVersion.equalsIgnoreCase(newVersion)) {
                                LOG.i("AmzNetworkRequest: This is the latest version");
                                NetworkUtils.putSharedPreference(context, "PREF_UPDATABLE", "PREF_UPDATABLE_FALSE");
                            } else {
                                LOG.i("AmzNetworkRequest: Latest version in server!");
                                setUpdatable(true);
                                NetworkUtils.putSharedPreference(context, "PREF_UPDATABLE", "PREF_UPDATABLE_TRUE");
                            }
                        }
                    } else {
                        if ("code".equalsIgnoreCase(xpp.getName())) {
                            errorCode= xpp.nextText();
                            LOG.e("AmzNetworkRequest: errorCode = " +errorCode);
                            // The int error field only flags that a code tag was seen. It is
                            // always 1, whatever the code text is.
                            setErrorCode(1);
                        } else if ("description".equalsIgnoreCase(xpp.getName())) {
                            String description= xpp.nextText();
                            LOG.e("AmzNetworkRequest: description = " +description);
                            // For example, code "E12" followed by description "Bad request" gives
                            // "Bad request(E12)". If the description comes before the code, the
                            // message ends in "(null)".
                            setErrorMsg(description + "(" +errorCode +")");
                        }
                    }
                }

                // nextText() has already moved the parser to the end tag of the element it read,
                // so this call steps past it.
                eventType = xpp.next();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // The constructor sets the URL to "", so a missing url tag leaves it empty.
        if (getDownloadURL() == null || getDownloadURL().length() == 0 || getDownloadSize() <= 0) {
            bResult = false;
        } else {
            bResult = true;
        }

        return bResult;
    }

    public String getDownloadURL() {
        return downloadURL;
    }

    public void setDownloadURL(String downloadURL) {
        // The log prints true when the value is non-null.
        LOG.e("AmzNetworkRequest: setDownloadURL: null?" +(downloadURL != null));
        this.downloadURL = downloadURL;
    }

    public Long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(Long doenloadSize) {
        LOG.e("AmzNetworkRequest: setDownloadSize: " +doenloadSize);
        this.downloadSize = doenloadSize;
    }

    public boolean isUpdatable() {
        return bUpdatable;
    }

    public void setUpdatable(boolean bUpdatable) {
        LOG.e("AmzNetworkRequest: setUpdatable: " +bUpdatable);
        this.bUpdatable = bUpdatable;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getConnectionURL() {
        return connectionURL;
    }

    public void setConnectionURL(String connectionURL) {
        this.connectionURL = connectionURL;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    public AmzNetworkRequestCallback getCallback() {
        return callback;
    }

    public void setCallback(AmzNetworkRequestCallback callback) {
        this.callback = callback;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    /**
     * The package name is fixed and is the same one that parseResponse checks for an installed
     * version.
     */
    public String getPackageName() {
        return "com.sec.knox.knoxappsinstaller";
    }

    public String getApkName() {
        return PackageUpgradeManager.getInstance().getApkName("com.sec.knox.knoxappsinstaller");
    }

    /**
     * Stays null until parseResponse reads a version tag.
     */
    public String getServerVersion() {
        return versionName;
    }

    public void setServerVersion(String versionName) {
        this.versionName = versionName;
    }
}
