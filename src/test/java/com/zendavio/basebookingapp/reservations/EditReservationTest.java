/*
 * Edits existing reservations on the edit screen, opened from the more sheet of the details
 * screen, and checks both the screen's result and what the server stored. The first test changes
 * the remark, a custom field and the start time. The second changes only the remark and checks
 * that the booked driver stays. openEdit waits until the additional fields have children, because
 * the tests find their EditTexts inside them.
 */
package com.zendavio.basebookingapp.reservations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.EditReservationActivity;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.cocosoftrestapi.entities.Reservation;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.Test;

public class EditReservationTest extends ReservationTestBase {

    @Test
    public void changedRemarkCustomFieldAndStartTimeArePutAndReturned() {
        StubApi api = new StubApi("anna", "anna123");
        int id = api.book(101, 1, 2 * 1440, 60);
        EditReservationActivity edit = openEdit("anna", "anna123", id);
        android.view.View fields = edit.findViewById(R.id.edit_reservation_additional_fields);
        // The remark field is told apart from the other additional fields by its hint.
        find(fields, EditText.class, e -> "Remark for the provider".contentEquals(e.getHint())).setText("Child seat, please");
        // the "Passengers" custom field (1 to 8)
        find(fields, EditText.class, e -> "1".contentEquals(e.getText())).setText("3");
        // the start day again, picked in the date dialog, then a new start time
        LocalDate start = new LocalDate(((Reservation) edit.getIntent().getSerializableExtra(EditReservationActivity.EXTRA_RESERVATION)).getFrom());
        // With zero years ahead, pickDate skips the year list and taps the start's day in the
        // month the picker opens on. The date it returns must therefore equal the original start
        // date.
        assertEquals(start, pickDate(edit, R.id.edit_reservation_editTextStartDate, 0, start.getDayOfMonth()));
        // pickTime taps AM (9 / 12 = 0), then the hour hand at 9 * 30 = 270 degrees and the minute
        // hand at 45 * 6 = 270 degrees.
        pickTime(edit, R.id.edit_reservation_editTextStartTime, 9, 45);
        edit.findViewById(R.id.edit_reservation_button_confirm).performClick();

        waitUntil(edit::isFinishing);
        assertEquals(EditReservationActivity.RESULT_RESERVATION_CHANGED, shadowOf(edit).getResultCode());
        // The changed reservation comes back under the plain key reservation, not under an EXTRA_
        // constant.
        Reservation changed = (Reservation) shadowOf(edit).getResultIntent().getSerializableExtra("reservation");
        assertEquals("Child seat, please", changed.getExternalRemark());
        assertEquals(start.toLocalDateTime(new LocalTime(9, 45)), new LocalDateTime(changed.getFrom()));
        assertEquals("Child seat, please", api.reservation(id).get("externalRemark").getAsString());
        // The server keeps custom values keyed by field id, and the value typed into the
        // Passengers field is stored under key 3 as an int32.
        assertEquals(3, api.reservation(id).getAsJsonObject("customFieldValues").getAsJsonObject("3").get("valueInt32").getAsInt());
    }

    @Test
    public void remarkOnlyEditKeepsTheReservationsDriver() {
        StubApi api = new StubApi("fleet", "fleet123");
        // Nordwind Logistik's main driver is Jonas Weber; this reservation is Tim Hoffmann's
        int id = api.book(301, 1, 2 * 1440, 60, "D301C");
        EditReservationActivity edit = openEdit("fleet", "fleet123", id);
        android.view.View fields = edit.findViewById(R.id.edit_reservation_additional_fields);
        find(fields, EditText.class, e -> "Remark for the provider".contentEquals(e.getHint())).setText("Back by six");
        edit.findViewById(R.id.edit_reservation_button_confirm).performClick();

        waitUntil(edit::isFinishing);
        assertEquals(EditReservationActivity.RESULT_RESERVATION_CHANGED, shadowOf(edit).getResultCode());
        assertEquals("Back by six", api.reservation(id).get("externalRemark").getAsString());
        // A remark-only edit must not replace the booked driver with the customer's main driver.
        assertEquals("D301C", api.reservation(id).getAsJsonObject("driver").get("id").getAsString());
    }

    /** The user's reservation details, "Edit" from the more sheet, until the additional fields are shown. */
    private EditReservationActivity openEdit(String user, String password, int id) {
        ReservationDetailActivity detail = details(user, password, id);
        more(detail, 0);
        EditReservationActivity edit = next(detail, EditReservationActivity.class);
        // The view may not exist yet, and once it does it has no children until the fields load,
        // so both conditions are checked.
        waitUntil(() -> edit.findViewById(R.id.edit_reservation_additional_fields) != null
                && ((android.view.ViewGroup) edit.findViewById(R.id.edit_reservation_additional_fields)).getChildCount() > 0);
        return edit;
    }
}
