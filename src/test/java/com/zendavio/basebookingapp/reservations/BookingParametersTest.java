/*
 * Drives the booking-parameters screen that the map's time field opens, and checks the start and
 * end it hands back as its result. Each test logs in and opens the screen from MainActivity. It
 * then changes the time window with the screen's controls, presses show, and reads the start and
 * end dates from the RESULT_OK intent.
 */
package com.zendavio.basebookingapp.reservations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.android.material.tabs.TabLayout;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.BookingParametersActivity;
import com.zendavio.basebookingapp.activities.MainActivity;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.Minutes;
import org.junit.Test;

import java.util.Date;

public class BookingParametersTest extends ReservationTestBase {

    @Test
    public void nowAndOneMoreUnitInDurationModeGoBackToTheMap() {
        MainActivity main = login("anna", "anna123");
        main.findViewById(R.id.map_reservation_time).performClick();
        BookingParametersActivity parameters = next(main, BookingParametersActivity.class);
        // The window the map passed in is measured in whole minutes before any control is touched,
        // so the result can be compared with it later.
        int minutes = Minutes.minutesBetween(new DateTime((Date) parameters.getIntent().getSerializableExtra(BookingParametersActivity.EXTRA_DATE_START)),
                new DateTime((Date) parameters.getIntent().getSerializableExtra(BookingParametersActivity.EXTRA_DATE_END))).getMinutes();

        // The steps run in the order a user would take them: set the start to now, switch to the
        // duration tab, lengthen once, then show.
        parameters.findViewById(R.id.booking_parameters_button_now).performClick();
        ((TabLayout) parameters.findViewById(R.id.date_duration_tabLayout)).getTabAt(1).select();
        // the duration picker: shorter, duration, longer
        ((ViewGroup) parameters.findViewById(R.id.booking_parameters_duration)).getChildAt(2).performClick();
        parameters.findViewById(R.id.booking_parameters_button_show).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(parameters).getResultCode());
        Intent result = shadowOf(parameters).getResultIntent();
        DateTime start = new DateTime((Date) result.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_START));
        DateTime end = new DateTime((Date) result.getSerializableExtra(BookingParametersActivity.EXTRA_DATE_END));
        // "now" on the 15-minute grid; the map's window one unit longer
        assertEquals(0, start.getMinuteOfHour() % 15);
        // If the map passed a 60-minute window, one longer step must give 75 minutes between start
        // and end.
        assertEquals(minutes + 15, Minutes.minutesBetween(start, end).getMinutes());
    }

    @Test
    public void endDateAndTimePickedInTheirDialogsGoBackToTheMap() {
        MainActivity main = login("anna", "anna123");
        main.findViewById(R.id.map_reservation_time).performClick();
        BookingParametersActivity parameters = next(main, BookingParametersActivity.class);

        // pickDate moves one year past the year the picker shows and taps day 28, which every
        // month has, then returns the date it picked.
        LocalDate date = pickDate(parameters, R.id.booking_parameters_editTextEndDate, 1, 28);
        pickTime(parameters, R.id.booking_parameters_editTextEndTime, 15, 30);
        parameters.findViewById(R.id.booking_parameters_button_show).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(parameters).getResultCode());
        // The end must be exactly that day at 15:30 local time as a java.util.Date, which shows
        // that the choices made in both dialogs reached the result.
        assertEquals(date.toDateTime(new LocalTime(15, 30)).toDate(),
                shadowOf(parameters).getResultIntent().getSerializableExtra(BookingParametersActivity.EXTRA_DATE_END));
    }
}
