/*
 * Checks two GeneralTools helpers under Robolectric: isOnline against the shadowed
 * ConnectivityManager's active network, and isColorDark on pure red against mid grey.
 */
package com.zendavio.androidtools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeneralToolsTest {

    @Test
    public void isOnlineFollowsTheActiveNetwork() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric's default connectivity shadow reports a connected active network, so the app
        // starts online.
        assertTrue(GeneralTools.isOnline(context));

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network info must make isOnline report offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(GeneralTools.isOnline(context));
    }

    @Test
    public void isColorDarkPicksTheThemeByLuma() {
        assertTrue(GeneralTools.isColorDark(Color.RED));
        // Pure red must count as dark and mid grey as not, so the cut-off lies between their
        // brightness values.
        assertFalse(GeneralTools.isColorDark(Color.rgb(128, 128, 128)));
    }
}
