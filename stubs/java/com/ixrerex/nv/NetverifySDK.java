// Stand-in for com.ixrerex.nv.NetverifySDK of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.nv;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.ixrerex.MobileSDK;
import com.ixrerex.core.enums.IxrerexDataCenter;
import com.ixrerex.core.exceptions.MissingPermissionException;
import com.ixrerex.core.exceptions.PlatformNotSupportedException;
import com.ixrerex.nv.data.document.NVDocumentType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The document scan. It ignores its settings; start() shows no scanner but marks the scan as
 * running. A run ends the running scan with finishRunningScan or cancelRunningScan, which hand the
 * result to the activity's onActivityResult under REQUEST_CODE, with the EXTRA_* extras.
 */
public class NetverifySDK extends MobileSDK {

    public static final int REQUEST_CODE = 200;
    public static final String EXTRA_SCAN_REFERENCE = "com.ixrerex.nv.NetverifySDK.EXTRA_SCAN_REFERENCE";
    public static final String EXTRA_SCAN_DATA = "com.ixrerex.nv.NetverifySDK.EXTRA_SCAN_DATA";
    public static final String EXTRA_ERROR_MESSAGE = "com.ixrerex.nv.NetverifySDK.EXTRA_ERROR_MESSAGE";
    public static final String EXTRA_ERROR_CODE = "com.ixrerex.nv.NetverifySDK.EXTRA_ERROR_CODE";

    private static final String TAG = "NetverifySDK";
    private static NetverifySDK runningScan;

    private Activity activity;

    private NetverifySDK(Activity activity) {
        this.activity = activity;
    }

    /**
     * The stand-in runs on every platform; the exception is declared for the callers that handle
     * it.
     */
    public static NetverifySDK create(Activity activity, String apiToken, String apiSecret, IxrerexDataCenter dataCenter)
            throws PlatformNotSupportedException {
        return new NetverifySDK(activity);
    }

    public void setRequireVerification(boolean requireVerification) {
    }

    public void setPreselectedDocumentTypes(ArrayList<NVDocumentType> documentTypes) {
    }

    public void setRequireFaceMatch(boolean requireFaceMatch) {
    }

    public void setCustomTheme(int themeResId) {
    }

    @Override
    public void start() throws MissingPermissionException {
        String[] missing = getMissingPermissions(activity);
        if (missing.length > 0) {
            throw new MissingPermissionException(missing);
        }
        runningScan = this;
        Log.i(TAG, "scan started for " + activity.getClass().getSimpleName());
    }

    public void destroy() {
        if (runningScan == this) {
            runningScan = null;
        }
        activity = null;
    }

    /**
     * @return the scan started last and not yet finished, cancelled or destroyed, or null
     */
    public static NetverifySDK getRunningScan() {
        return runningScan;
    }

    /**
     * Ends the running scan successfully: RESULT_OK with the scan reference and the document data.
     */
    public static void finishRunningScan(String scanReference, NetverifyDocumentData documentData) {
        Intent data = new Intent().putExtra(EXTRA_SCAN_REFERENCE, scanReference).putExtra(EXTRA_SCAN_DATA, documentData);
        deliver(Activity.RESULT_OK, data);
    }

    /**
     * Ends the running scan without a result: RESULT_CANCELED with the error code and message.
     */
    public static void cancelRunningScan(int errorCode, String errorMessage) {
        Intent data = new Intent().putExtra(EXTRA_ERROR_CODE, errorCode).putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        deliver(Activity.RESULT_CANCELED, data);
    }

    private static void deliver(int resultCode, Intent data) {
        NetverifySDK scan = runningScan;
        if (scan == null) {
            throw new IllegalStateException("no scan is running");
        }
        runningScan = null;
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(scan.activity, REQUEST_CODE, resultCode, data);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
