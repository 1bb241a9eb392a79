/*
 * Checks that tapping a duration choice on the settings screen changes the default booking
 * duration that CacheAdapter keeps. The test goes from the map's reservation-time control to the
 * booking parameters, then opens settings from that screen's menu.
 */
package com.zendavio.basebookingapp.reservations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.BookingParametersActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.SettingsActivity;
import com.zendavio.basebookingapp.tools.CacheAdapter;

import org.junit.Test;

public class SettingsTest extends ReservationTestBase {

    @Test
    public void defaultDurationIsStored() {
        MainActivity main = login("anna", "anna123");
        main.findViewById(R.id.map_reservation_time).performClick();
        BookingParametersActivity parameters = next(main, BookingParametersActivity.class);
        shadowOf(parameters).clickMenuItem(R.id.menu_booking_parameters_settings);
        SettingsActivity settings = next(parameters, SettingsActivity.class);
        // the map has stored its start duration (the configured hour on a fresh install)
        int minutes = CacheAdapter.getDefaultDuration().toStandardMinutes().getMinutes();

        ((ViewGroup) settings.findViewById(R.id.settings_duration)).getChildAt(2).performClick();

        // The third child of the duration group must add 15 minutes to the value read before the
        // tap; a stored 60 has to read 75 afterwards.
        assertEquals(minutes + 15, CacheAdapter.getDefaultDuration().toStandardMinutes().getMinutes());
    }
}
