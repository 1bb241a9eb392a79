/*
 * Drives a booking from the map to its result: a vehicle is tapped, its booking screen is opened
 * from the map's action button, and the booking is confirmed. The test then expects the main
 * screen to show the new reservation's details and to list the reservation, with the booking
 * screen finishing.
 */
package com.zendavio.basebookingapp.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.activities.BookActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.enums.MapElementType;

import org.junit.Test;

public class BookActivityTest extends MapTestBase {

    @Test
    public void bookingTheOfferShowsTheNewReservationAndListsIt() {
        // element throws an AssertionError when no element of that type has the name, so a missing
        // seeded vehicle fails here and not later at the tap.
        tap(element(MapElementType.Item, "Opel Corsa"));
        app.click(R.id.map_fab_map_element);
        Activity book = app.current();
        assertTrue(book instanceof BookActivity);
        // The booking screen must show the tapped vehicle's name among its visible texts.
        assertTrue(app.visibleTexts().contains("Opel Corsa"));

        app.click(R.id.book_button_book);

        // BookActivity hands the result to the main screen, which opens the reservation's details
        Activity details = app.current();
        assertTrue(details instanceof ReservationDetailActivity);
        Reservation reservation = (Reservation) details.getIntent().getSerializableExtra(ReservationDetailActivity.EXTRA_RESERVATION);
        // The item is compared by name because the reservation reaches the details screen as a
        // serializable extra.
        assertEquals("Opel Corsa", reservation.getItem().getName());
        assertTrue(((AbstractWebserviceActivity) details).getReservations().contains(reservation));
        // Once the booking screen has handed on its result, it must be finishing.
        assertTrue(book.isFinishing());
    }
}
