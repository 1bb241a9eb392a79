package com.zendavio.basebookingapp.reservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.ReservationDetailActivity;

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
        detail.reload();
        waitUntil(detail::isFinishing);
        assertEquals(ReservationDetailActivity.RESULT_CODE_DELETED, shadowOf(detail).getResultCode());
    }
}
