// Stand-in for pl.tajchert.nammu.Nammu of the Nammu permission helper, which no registry serves.
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks for runtime permissions through ActivityCompat. The activity must hand its
 * onRequestPermissionsResult to onRequestPermissionsResult here, which then calls the waiting
 * callback: permissionGranted when every asked permission was granted, else permissionRefused.
 */
public class Nammu {

    private static final int FIRST_REQUEST_CODE = 0x4E00;
    private static final Map<Integer, PermissionCallback> pendingCallbacks = new HashMap<>();
    private static int requestCount;

    /**
     * Nothing to set up: requests go through the activity given to askForPermission.
     */
    public static void init(Context context) {
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askForPermission(Activity activity, String permission, PermissionCallback callback) {
        askForPermission(activity, new String[]{permission}, callback);
    }

    /**
     * Calls permissionGranted at once when all permissions are already held; otherwise asks for
     * the missing ones.
     */
    public static void askForPermission(Activity activity, String[] permissions, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.permissionGranted();
            return;
        }
        int requestCode = FIRST_REQUEST_CODE + (requestCount++ % 256);
        pendingCallbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
    }

    /**
     * Results of requests not made here are ignored.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pendingCallbacks.remove(requestCode);
        if (callback == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
