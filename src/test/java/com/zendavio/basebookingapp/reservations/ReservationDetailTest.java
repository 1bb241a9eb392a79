/*
 * Checks what the reservation details screen shows. One test covers which action buttons appear
 * for a reservation two days ahead, and that the screen closes with RESULT_CODE_DELETED once the
 * reservation is cancelled on the server. The other covers how a stored list value with no
 * matching option is displayed.
 */
package com.zendavio.basebookingapp.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;
import com.zendavio.testsupport.Stubs;

import org.junit.Test;

public class ReservationDetailTest extends ReservationTestBase {

    @Test
    public void showsTheAllowedButtonsAndClosesOnceCancelledElsewhere() {
        StubApi api = new StubApi("anna", "anna123");
        int id = api.book(101, 1, 2 * 1440, 60);
        ReservationDetailActivity detail = details("anna", "anna123", id);

        assertTrue(((TextView) detail.findViewById(R.id.reservation_detail_textView_title)).getText().toString().startsWith("VW Golf"));
        // two days ahead: start (not yet), extend, and edit, cancel and directions, which with
        // more than three buttons move into the "more" sheet
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reservation_detail_button_start).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reservation_detail_button_extend).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.reservation_detail_button_more).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.reservation_detail_button_edit).getVisibility());

        api.cancel(id);
        // The cancel happens outside the screen, so the reload is what lets the screen notice the
        // deletion.
        detail.reload();
        waitUntil(detail::isFinishing);
        // The result code is how the caller learns the reservation is gone.
        assertEquals(ReservationDetailActivity.RESULT_CODE_DELETED, shadowOf(detail).getResultCode());
    }

    /** A stored "Purpose" key that is no longer among the options shows as blank. */
    @Test
    public void unknownListFieldValueIsShownBlank() {
        StubApi api = new StubApi("anna", "anna123");
        int id = api.book(101, 1, 2 * 1440, 60);
        // The stored data is changed directly, under field key 2, to a value string that the
        // Purpose options are expected not to offer.
        Stubs.ensureStarted().data().reservations.get(id).fields
                .add("customFieldValues", JsonParser.parseString("{\"2\": {\"valueString\": \"9\"}}"));
        ReservationDetailActivity detail = details("anna", "anna123", id);

        View root = detail.getWindow().getDecorView();
        assertNotNull(find(root, TextView.class, text -> text.getText().toString().startsWith("Purpose")));
        // The Purpose label is still shown, but a known option text such as Customer visit must
        // not appear.
        assertNull(find(root, TextView.class, text -> text.getText().toString().equals("Customer visit")));
    }
}
