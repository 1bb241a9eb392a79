// Stand-in for io.fabric.sdk.android.Fabric, which no registry serves; it only records that it was set up and with which kits.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    private static final List<Object> kits = new ArrayList<>();
    private static boolean initialized;

    public static synchronized void with(Context context, Object... newKits) {
        kits.addAll(Arrays.asList(newKits));
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized List<Object> getKits() {
        return Collections.unmodifiableList(new ArrayList<>(kits));
    }
}
