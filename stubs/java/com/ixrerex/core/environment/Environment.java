// Stand-in for com.ixrerex.core.environment.Environment of the ixrerex identity-scan SDK, which no registry serves.
package com.ixrerex.core.environment;

import android.content.Context;

import java.io.File;

public class Environment {

    /**
     * @return the SDK's folder in the app's private files, created if needed
     */
    public static File getDataDirectory(Context context) {
        File directory = new File(context.getFilesDir(), "ixrerex");
        directory.mkdirs();
        return directory;
    }
}
