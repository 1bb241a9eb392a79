// Stand-in for com.ixrerex.MobileSDK of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.ixrerex.core.exceptions.MissingPermissionException;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SDK's scanners. A scan needs the camera.
 */
public abstract class MobileSDK {

    private static final String[] REQUIRED_PERMISSIONS = {Manifest.permission.CAMERA};

    public static boolean hasAllRequiredPermissions(Activity activity) {
        return getMissingPermissions(activity).length == 0;
    }

    public static String[] getMissingPermissions(Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : REQUIRED_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    public abstract void start() throws MissingPermissionException;
}
