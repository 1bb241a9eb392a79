/*
 * Cancels a reservation from the more sheet of its details screen, where the server demands a
 * comment before cancelling. Both tests book through StubApi, open the details, confirm the cancel
 * question and wait for the comment dialog. One test sends a comment and expects the reservation
 * to be deleted; the other dismisses the dialog and expects nothing to change.
 */
package com.zendavio.basebookingapp.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zendavio.androidtools.views.CustomProgressDialog;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.testsupport.AppRunner;

import org.junit.Test;

public class CancelReservationTest extends ReservationTestBase {

    @Test
    public void lateCancelAsksForACommentAndThenDeletes() {
        StubApi api = new StubApi("anna", "anna123");
        // starts within the provider's revoke distance of an hour: the server wants a comment
        int id = api.book(101, 1, 45, 60);
        ReservationDetailActivity detail = details("anna", "anna123", id);

        AlertDialog comment = cancelAndAwaitCommentDialog(detail);
        // The first EditText found in the comment dialog's window receives the text.
        find(comment.getWindow().getDecorView(), EditText.class, e -> true).setText("Flight cancelled");
        comment.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitUntil(detail::isFinishing);
        // RESULT_CODE_DELETED tells the caller the reservation is gone, and the server's record
        // must agree by reading Cancelled.
        assertEquals(ReservationDetailActivity.RESULT_CODE_DELETED, shadowOf(detail).getResultCode());
        assertEquals("Cancelled", api.reservation(id).get("state").getAsString());
    }

    @Test
    public void droppingTheCommentLeavesNoProgressDialogUp() {
        StubApi api = new StubApi("anna", "anna123");
        int id = api.book(101, 1, 45, 60);
        ReservationDetailActivity detail = details("anna", "anna123", id);

        AlertDialog comment = cancelAndAwaitCommentDialog(detail);
        comment.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // the comment dialog and the progress dialog are both gone
        waitUntil(() -> AppRunner.shownDialogs().isEmpty());
        // Dismissing the comment must leave the reservation untouched on the server and the
        // details screen open.
        assertEquals("NotInUseYet", api.reservation(id).get("usageState").getAsString());
        assertTrue(!detail.isFinishing());
    }

    /** "Cancel" from the details' more sheet, yes to the question: the call-centre comment dialog the server asks for. */
    private static AlertDialog cancelAndAwaitCommentDialog(ReservationDetailActivity detail) {
        more(detail, 1);
        AlertDialog question = (AlertDialog) dialog();
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wanted dialog is the latest one showing, skipping both the question and any
        // CustomProgressDialog that comes up while the cancel request runs.
        AlertDialog comment = (AlertDialog) dialog(d -> d != question && !(d instanceof CustomProgressDialog));
        return comment;
    }
}
