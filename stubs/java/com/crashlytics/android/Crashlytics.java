// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics), which no registry serves; it keeps what it is given instead of sending crash reports.
package com.crashlytics.android;

import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the custom keys of this process; writes them and the logged exceptions to the log.
 */
public class Crashlytics {

    private static final String TAG = "Crashlytics";
    private static final Map<String, Object> keys = new LinkedHashMap<>();

    public static synchronized void setBool(String key, Boolean value) {
        setKey(key, value);
    }

    public static synchronized void setDouble(String key, Double value) {
        setKey(key, value);
    }

    public static synchronized void setFloat(String key, Float value) {
        setKey(key, value);
    }

    public static synchronized void setInt(String key, Integer value) {
        setKey(key, value);
    }

    public static synchronized void setString(String key, String value) {
        setKey(key, value);
    }

    public static synchronized void logException(Throwable throwable) {
        Log.w(TAG, "logged exception", throwable);
    }

    public static synchronized Map<String, Object> getKeys() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(keys));
    }

    private static void setKey(String key, Object value) {
        keys.put(key, value);
        Log.d(TAG, key + " = " + value);
    }
}
