/*
 * Checks that a new booking window chosen through the map's time bar reloads the stations'
 * availability. The test opens the parameters screen, then feeds a result back to the main screen
 * as if that screen had finished OK. After settling, it expects the station's free count to drop
 * from 2 to 1 and the new start to be shown.
 */
package com.zendavio.basebookingapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.BookingParametersActivity;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.enums.MapElementType;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class BookingWindowTest extends MapTestBase {

    @Test
    public void aNewWindowFromTheTimeBarReloadsTheAvailability() {
        // both vehicles of the station are free now; the Renault Zoe is reserved from tomorrow on
        assertEquals(2, element(MapElementType.Location, "Mainz Hauptbahnhof").getNumberOfAvailableItems());

        main.findViewById(R.id.map_reservation_time).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // The same start is also recorded in the plain started-activity queue, and it is popped
        // there too so that queue stays in step.
        shadowOf(main).getNextStartedActivity();
        assertEquals(BookingParametersActivity.class.getName(), request.intent.getComponent().getClassName());

        // The start is tomorrow plus 30 minutes, cut to the whole minute: 10:17:42 today becomes
        // 10:47:00 tomorrow. Zeroed seconds make the formatted text below match exactly.
        DateTime start = DateTime.now().plusDays(1).plusMinutes(30).withSecondOfMinute(0).withMillisOfSecond(0);
        Intent result = new Intent()
                .putExtra(BookingParametersActivity.EXTRA_DATE_START, start.toDate())
                .putExtra(BookingParametersActivity.EXTRA_DATE_END, start.plusHours(1).toDate())
                .putExtra(BookingParametersActivity.EXTRA_KM, 20);
        // receiveResult delivers the result to the main screen's onActivityResult with the
        // request's code, as if the parameters screen had returned RESULT_OK.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        app.settle();

        // For the new window only one vehicle of the station is free.
        assertEquals(1, element(MapElementType.Location, "Mainz Hauptbahnhof").getNumberOfAvailableItems());
        // The time bar must show the new start in the app's short date-and-time format.
        assertTrue(app.visibleTexts().contains(Tools.formatShortDateAndTime(main, start)));
    }
}
