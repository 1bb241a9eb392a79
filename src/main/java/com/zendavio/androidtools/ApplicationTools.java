package com.zendavio.androidtools;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Static helpers about the installed application package.
 */
public class ApplicationTools {

    /**
     * Returns the versionName of the app's package, or an empty String if the package info is not available.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
