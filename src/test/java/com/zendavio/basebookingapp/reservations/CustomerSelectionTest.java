/*
 * Checks that a customer found by searching on the selection screen becomes the customer of the
 * booking parameters. The selection activity is built from the intent the parameters screen
 * launched. Its result is then passed back by hand through Robolectric's receiveResult.
 */
package com.zendavio.basebookingapp.reservations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.BookingParametersActivity;
import com.zendavio.basebookingapp.activities.CustomerSelectionActivity;
import com.zendavio.basebookingapp.activities.MainActivity;

import org.junit.Test;

public class CustomerSelectionTest extends ReservationTestBase {

    @Test
    public void searchedCustomerBecomesTheSelectedOne() {
        // fleet has six active customers: more than a spinner holds, so a search screen
        MainActivity main = login("fleet", "fleet123");
        main.findViewById(R.id.map_reservation_time).performClick();
        BookingParametersActivity parameters = next(main, BookingParametersActivity.class);
        parameters.findViewById(R.id.booking_parameters_customer).performClick();
        Intent request = waitForStart(parameters);
        CustomerSelectionActivity selection = start(request, CustomerSelectionActivity.class);

        ((EditText) selection.findViewById(R.id.customer_selection_editText_query)).setText("stadt");
        ListView list = selection.findViewById(R.id.customer_selection_listView);
        // The search answers asynchronously, so the list is polled until the query leaves exactly
        // one match.
        waitUntil(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);

        // Passing the original request intent lets the parameters screen match the result to the
        // request it made.
        shadowOf(parameters).receiveResult(request, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
        assertEquals("Stadtwerke Musterstadt",
                ((TextView) parameters.findViewById(R.id.booking_parameters_textView_customer_value)).getText().toString());
    }
}
