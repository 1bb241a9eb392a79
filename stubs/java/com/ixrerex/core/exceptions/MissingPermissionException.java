// Stand-in for com.ixrerex.core.exceptions.MissingPermissionException of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.core.exceptions;

import android.text.TextUtils;

/**
 * Thrown when a scan is started before the app holds the permissions it needs.
 */
public class MissingPermissionException extends Exception {

    private final String[] permissions;

    public MissingPermissionException(String[] permissions) {
        super("missing permissions: " + TextUtils.join(", ", permissions));
        this.permissions = permissions;
    }

    public String[] getPermissions() {
        return permissions.clone();
    }
}
