// Stand-in for io.fabric.sdk.android.Fabric, which no registry serves; it only records that it was set up.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static boolean initialized;

    public static synchronized void with(Context context, Object... newKits) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
