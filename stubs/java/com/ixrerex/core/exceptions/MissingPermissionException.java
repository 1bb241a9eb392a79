// Stand-in for com.ixrerex.core.exceptions.MissingPermissionException of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.core.exceptions;

import android.text.TextUtils;

/**
 * Thrown when a scan is started before the app holds the permissions it needs.
 */
public class MissingPermissionException extends Exception {

    public MissingPermissionException(String[] permissions) {
        super("missing permissions: " + TextUtils.join(", ", permissions));
    }
}
