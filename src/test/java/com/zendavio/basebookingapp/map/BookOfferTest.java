/*
 * Checks that the map's action button for a tapped vehicle starts the booking screen for a result,
 * with the vehicle's offer and a booking-data wrapper. Earlier screens, such as the login, also
 * started activities. So the test reads started-for-result intents one by one, idling the main
 * looper between reads, until one is aimed at the booking screen or 15 seconds pass.
 */
package com.zendavio.basebookingapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.BookActivity;
import com.zendavio.basebookingapp.tools.BookDataWrapper;
import com.zendavio.cocosoftrestapi.entities.MapElement;
import com.zendavio.cocosoftrestapi.entities.ReservationOffer;
import com.zendavio.cocosoftrestapi.enums.MapElementType;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class BookOfferTest extends MapTestBase {

    @Test
    public void theBookButtonOfAVehicleOpensItsOfferInTheBookingScreen() {
        MapElement corsa = element(MapElementType.Item, "Opel Corsa");
        tap(corsa);

        main.findViewById(R.id.map_fab_map_element).performClick();
        ShadowActivity.IntentForResult started = null;
        // This is the deadline for the polling loop. Past it the loop ends, and the assertion
        // below decides on whatever intent was read last.
        long end = System.currentTimeMillis() + 15000;
        // the started activities so far (the login's too) are skipped up to the booking screen
        while ((started == null || !started.intent.filterEquals(new Intent(main, BookActivity.class)))
                && System.currentTimeMillis() < end) {
            // Idling runs the queued main-thread work, which can be what posts the start of the
            // booking screen.
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(main).getNextStartedActivityForResult();
        }
        // filterEquals compares action, data, type, class and categories but not extras, so a bare
        // intent for the booking class is enough to match.
        assertTrue(started.intent.filterEquals(new Intent(main, BookActivity.class)));
        ReservationOffer offer = (ReservationOffer) started.intent.getSerializableExtra(BookActivity.EXTRA_RESERVATION_OFFER);
        // The offer and the tapped vehicle are matched by id, not as objects.
        assertEquals(corsa.getRepresentativeItem().getId(), offer.getItem().getId());
        BookDataWrapper window = started.intent.getParcelableExtra(BookActivity.EXTRA_BOOK_DATA_WRAPPER);
        // The wrapper must carry 1 as its default booking type id.
        assertEquals(1, window.getDefaultBookingTypeId());
    }
}
