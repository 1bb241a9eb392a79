/*
 * Extends a reservation from its details screen using the first offered choice, and checks both
 * the server's end and the end the screen reloads.
 */
package com.zendavio.basebookingapp.reservations;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.app.AlertDialog;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;

import org.junit.Test;

import java.time.Instant;

public class ExtendReservationTest extends ReservationTestBase {

    @Test
    public void firstChoiceAddsFifteenMinutesOnTheServer() {
        StubApi api = new StubApi("anna", "anna123");
        int id = api.book(101, 1, 2 * 1440, 60);
        // Appending Z turns the zone-less untilUtc into a UTC instant to compare against later.
        Instant until = Instant.parse(api.reservation(id).get("untilUtc").getAsString() + "Z");
        ReservationDetailActivity detail = details("anna", "anna123", id);

        detail.findViewById(R.id.reservation_detail_button_extend).performClick();
        AlertDialog choices = (AlertDialog) dialog();
        choices.getListView().performItemClick(null, 0, 0);

        // The first choice adds 15 minutes, so an end of 10:00 UTC must become 10:15 on the
        // server.
        waitUntil(() -> Instant.parse(api.reservation(id).get("untilUtc").getAsString() + "Z").equals(until.plusSeconds(15 * 60)));
        // the screen reloads the extended reservation
        waitUntil(() -> detail.getReservation().getUntilUtc().getMillis() == until.plusSeconds(15 * 60).toEpochMilli());
    }
}
