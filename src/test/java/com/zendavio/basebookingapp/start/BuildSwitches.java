package com.zendavio.basebookingapp.start;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Test support: gives a bool, integer or string resource (a build switch or setting) another value than the
 * shipped one, so that a test reaches the job of the other value through the app's own code.
 */
@Implements(Resources.class)
public class BuildSwitches extends ShadowResources {

    private static final Map<Integer, Object> values = new HashMap<>();

    @RealObject
    private Resources realResources;

    public static void set(int id, Object value) {
        values.put(id, value);
    }

    /** Back to the shipped values (tests call it after each test: Robolectric resets only its own shadows). */
    public static void reset() {
        values.clear();
    }

    @Implementation
    protected boolean getBoolean(int id) {
        Object value = values.get(id);
        return value != null ? (Boolean) value : reflector(Real.class, realResources).getBoolean(id);
    }

    @Implementation
    protected int getInteger(int id) {
        Object value = values.get(id);
        return value != null ? (Integer) value : reflector(Real.class, realResources).getInteger(id);
    }

    @Implementation
    protected CharSequence getText(int id) {
        Object value = values.get(id);
        return value != null ? (CharSequence) value : reflector(Real.class, realResources).getText(id);
    }

    @ForType(Resources.class)
    interface Real {
        @Direct
        boolean getBoolean(int id);

        @Direct
        int getInteger(int id);

        @Direct
        CharSequence getText(int id);
    }
}
