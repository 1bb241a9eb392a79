// Stand-in for com.ixrerex.commons.log.Log of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.commons.log;

public class Log {

    public static void printStackTrace(Throwable throwable) {
        android.util.Log.w("ixrerex", throwable);
    }
}
