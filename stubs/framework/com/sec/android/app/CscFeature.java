/*
 * Stand-in for the phone's vendor framework: the carrier/region feature settings of the device.
 * Each feature is read from the JVM system property of the same name; unset is "".
 */
package com.sec.android.app;

public class CscFeature {
    private static CscFeature sInstance;

    public static synchronized CscFeature getInstance() {
        if (sInstance == null) {
            sInstance = new CscFeature();
        }
        return sInstance;
    }

    public String getString(String feature) {
        return System.getProperty(feature, "");
    }
}
