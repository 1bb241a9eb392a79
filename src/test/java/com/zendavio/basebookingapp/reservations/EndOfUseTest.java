/*
 * Ends a trip from the drive screen and checks that the car is closed on the server and that the
 * app moves on to the reservation details. The flow passes through the end-trip confirmation, then
 * the SendVCSForReservationActivity questions screen and its key button. That screen's result is
 * handed back to the drive screen by hand.
 */
package com.zendavio.basebookingapp.reservations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.DriveActivity;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.basebookingapp.activities.SendVCSForReservationActivity;

import org.junit.Test;

public class EndOfUseTest extends ReservationTestBase {

    @Test
    public void swipeClosesTheCarAndTheDetailsFollow() {
        StubApi api = new StubApi("anna", "anna123");
        int id = api.book(101, 1, 1, 120);
        api.swipe(id, "OnlyOpen");
        MainActivity main = login("anna", "anna123");
        DriveActivity drive = next(main, DriveActivity.class);

        drive.findViewById(R.id.drive_imageView_end_trip).performClick();
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The drive screen starts the questions screen, so its intent is captured from the drive
        // screen and built here.
        Intent request = waitForStart(drive);
        SendVCSForReservationActivity vcs = start(request, SendVCSForReservationActivity.class);
        waitUntil(() -> vcs.findViewById(R.id.questions_list_view) != null);
        ListView questions = vcs.findViewById(R.id.questions_list_view);
        // "Did you notice any new damage?" no
        ((RadioButton) questions.getAdapter().getView(0, null, questions).findViewById(R.id.question_button_no)).setChecked(true);
        vcs.findViewById(R.id.questions_button_send).performClick();
        vcs.findViewById(R.id.start_end_imageView_key).performClick();

        // the app polls the reservation until the server reports the car closed
        waitUntil(vcs::isFinishing);
        assertEquals(SendVCSForReservationActivity.VCS_SENT, shadowOf(vcs).getResultCode());
        assertEquals("CurrentlyNotUsedButHasAlreadyBeenUsedBefore", api.reservation(id).get("usageState").getAsString());
        // Feeding VCS_SENT back to the drive screen is what makes it open the details screen,
        // which next then waits for.
        shadowOf(drive).receiveResult(request, shadowOf(vcs).getResultCode(), shadowOf(vcs).getResultIntent());
        next(drive, ReservationDetailActivity.class);
    }
}
