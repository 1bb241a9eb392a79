/*
 * Checks the drive screen for a reservation whose car is already open: the screen shows the
 * remaining time, and the reservation can be extended twice in a row. StubApi books the
 * reservation and swipes the car open, after which logging in lands on DriveActivity. Each
 * extension is checked against the server's untilUtc.
 */
package com.zendavio.basebookingapp.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zendavio.androidtools.views.CustomProgressDialog;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.DriveActivity;
import com.zendavio.basebookingapp.activities.MainActivity;

import org.junit.Test;

import java.time.Instant;

public class DriveTest extends ReservationTestBase {

    @Test
    public void runningReservationShowsItsEndAndCanBeExtendedTwice() {
        StubApi api = new StubApi("anna", "anna123");
        int id = api.book(101, 1, 1, 120);
        api.swipe(id, "OnlyOpen");
        // untilUtc is read without a zone, so Z is appended to parse it as UTC; later checks add
        // 15 minutes per extension to this instant.
        Instant until = Instant.parse(api.reservation(id).get("untilUtc").getAsString() + "Z");

        // the car is open: the app goes straight to the drive screen
        MainActivity main = login("anna", "anna123");
        DriveActivity drive = next(main, DriveActivity.class);
        waitUntil(() -> ((TextView) drive.findViewById(R.id.drive_textView_time)).length() > 0);
        assertTrue(((TextView) drive.findViewById(R.id.drive_textView_time_desc)).getText().length() > 0);

        extendByFirstChoice(drive);
        waitUntil(() -> untilOf(api, id).equals(until.plusSeconds(15 * 60)));
        // the drive screen's reload hands the new end to the screen's extension
        waitUntil(() -> drive.getReservation().getUntilUtc().getMillis() == until.plusSeconds(15 * 60).toEpochMilli());
        // The second extension runs only after the screen holds the new end (the wait above). The
        // server's end must then lie 30 minutes past the original.
        extendByFirstChoice(drive);
        waitUntil(() -> untilOf(api, id).equals(until.plusSeconds(30 * 60)));
    }

    private void extendByFirstChoice(DriveActivity drive) {
        drive.findViewById(R.id.drive_layout_extend).performClick();
        // The choices dialog is taken as the latest showing dialog that is not a progress dialog.
        AlertDialog choices = (AlertDialog) dialog(d -> !(d instanceof CustomProgressDialog));
        choices.getListView().performItemClick(null, 0, 0);
        // Dismissing the choices dialog keeps it from being picked up as the latest showing dialog
        // in the next round.
        choices.dismiss();
    }

    private static Instant untilOf(StubApi api, int id) {
        return Instant.parse(api.reservation(id).get("untilUtc").getAsString() + "Z");
    }
}
