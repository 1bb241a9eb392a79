/*
 * Checks that a reservation booked through StubApi after the list has loaded appears once My
 * Reservations refreshes, and that tapping it opens its details.
 */
package com.zendavio.basebookingapp.reservations;

import static org.junit.Assert.assertEquals;

import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.fragments.MyReservationsFragment;
import com.zendavio.cocosoftrestapi.entities.Reservation;

import org.junit.Test;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MyReservationsTest extends ReservationTestBase {

    @Test
    public void pullToRefreshShowsABookingMadeElsewhereAndATapOpensIt() {
        MainActivity main = login("anna", "anna123");
        StickyListHeadersListView list = myReservations(main);
        // the two seeded reservations of Anna's customer
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        int booked = new StubApi("anna", "anna123").book(101, 1, 2 * 1440, 60);
        ((MyReservationsFragment) main.getFragmentManager().findFragmentByTag("MyReservations")).onRefresh();
        ReservationDetailActivity detail = open(main, list, booked, ReservationDetailActivity.class);

        assertEquals(3, list.getAdapter().getCount());
        // The details screen must have been started for the new booking, not for a neighbouring
        // row.
        assertEquals(booked, ((Reservation) detail.getIntent().getSerializableExtra("reservation")).getId().intValue());
    }
}
