/*
 * Stores and reads the app's login, automatic-login flag, default customer id and default driver
 * id in a SecurePreferences instance passed to every method. Each setter writes one key through
 * edit() and then apply(), and each getter reads that key back with a fallback value. The Login
 * object is kept as JSON, written and parsed by CacheAdapter's Gson.
 */
package com.zendavio.basebookingapp.tools;

import com.zendavio.androidtools.misc.SecurePreferences;
import com.zendavio.cocosoftrestapi.session.Login;

/**
 * Preference adapter
 */
public class PreferenceAdapter {

    public final static String SP_LOGIN = "name";
    public final static String SP_AUTOMATIC_LOGIN = "automatic_login";
    public final static String SP_DEFAULT_CUSTOMER = "defaultCustomer";
    public final static String SP_DEFAULT_DRIVER = "defaultDriver";

    private static final Boolean isAutomaticLogin(SecurePreferences sp) {
        return sp.getBoolean(SP_AUTOMATIC_LOGIN, false);
    }

    private static final void setAutomaticLogin(SecurePreferences sp, boolean isAutomaticLogin) {
        sp.edit().putBoolean(SP_AUTOMATIC_LOGIN, isAutomaticLogin).apply();
    }

    public static final Login getLogin(SecurePreferences sp) {
        // With nothing stored, the fallback "{}" parses to a Login whose fields are all unset, so
        // callers get an object rather than null.
        String loginJson = sp.getString(SP_LOGIN, "{}");
        Login login = CacheAdapter.getGson().fromJson(loginJson, Login.class);
        return login;
    }

    public static final void setLogin(SecurePreferences sp, Login login) {
        sp.edit().putString(SP_LOGIN, CacheAdapter.getGson().toJson(login)).apply();
    }

    public static final int getDefaultCustomerId(SecurePreferences sp) {
        // -1 means there is no default customer, both before the first set and after
        // removeDefaultCustomerId.
        int defaultCustomerId = sp.getInt(SP_DEFAULT_CUSTOMER, -1);
        return defaultCustomerId;
    }

    public static final void setDefaultCustomerId(SecurePreferences sp, int customerId) {
        sp.edit().putInt(SP_DEFAULT_CUSTOMER, customerId).apply();
    }

    public static final String getDefaultDriverId(SecurePreferences sp) {
        // null here means no driver id has been stored.
        String defaultDriverId = sp.getString(SP_DEFAULT_DRIVER, null);
        return defaultDriverId;
    }

    public static final void setDefaultDriverId(SecurePreferences sp, String driverId) {
        sp.edit().putString(SP_DEFAULT_DRIVER, driverId).apply();
    }

    public static void removeDefaultCustomerId(SecurePreferences sp) {
        sp.edit().remove(SP_DEFAULT_CUSTOMER).apply();
    }
}
