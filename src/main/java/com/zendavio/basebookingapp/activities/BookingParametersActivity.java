/*
 * Lets the user edit a booking's start and end, either as an end date and time or as a duration,
 * plus an optional planned distance and customer, and hands the result back to the launching
 * screen. Start, end and distance come in as intent extras, and start and end are truncated to
 * whole minutes. Start and end live in two shared DateTime fields that every picker, the duration
 * view and the "now" and extend buttons change. After each change, correctStartDateIfNeeded and
 * correctEndDateIfNeeded keep the end more than the configured minimum after the start, and the
 * show methods refresh the text fields and the DurationView. onShowClicked writes the values into
 * the launching intent and finishes with RESULT_OK.
 */
package com.zendavio.basebookingapp.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.tabs.TabLayout;
import com.zendavio.androidtools.ViewTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.ExtensionValueAdapter;
import com.zendavio.basebookingapp.analytics.AnalyticsUXAction;
import com.zendavio.basebookingapp.enums.CustomerSelectionMode;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.basebookingapp.views.DurationView;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.util.ArrayList;
import java.util.Date;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;

public class BookingParametersActivity extends AbstractWebserviceActivity {

    /**
     * These keys serve both ways: the launching intent supplies these extras, and onShowClicked
     * writes the edited values back under the same keys.
     */
    public static String EXTRA_DATE_START = "dateTimeStart";
    public static String EXTRA_DATE_END = "dateTimeEnd";
    public static String EXTRA_SHOW_CUSTOMER_SELECTION = "showCustomerSelection";
    public static String EXTRA_KM = "km";

    private TabLayout tabLayoutDateDuration;

    private EditText editTextStartDate;
    private EditText editTextStartTime;
    private EditText editTextEndDate;
    private EditText editTextEndTime;
    private EditText editTextKM;

    private TextView textViewEndDuration;
    private TextView textViewDurationEnd;

    private DurationView durationView;

    private LinearLayout durationLinearLayout;
    private LinearLayout endLinearLayout;

    /**
     * Shared by every picker and correction step; it always holds zero seconds and millis, because
     * onCreate truncates it and the pickers set both to 0.
     */
    private DateTime dateTimeStart;
    /**
     * Used only to prefill the distance field; the returned distance is parsed again from the
     * field's text in onShowClicked.
     */
    private int km;
    private DateTime dateTimeEnd;


    /**
     * Kept locally while the screen is open; in activity selection mode it is saved through
     * setSelectedCustomer only when the user confirms.
     */
    private Customer selectedCustomer;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_booking_parameter);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        dateTimeStart = new DateTime(((Date) getIntent().getSerializableExtra(EXTRA_DATE_START)));
        // Drops seconds and millis so the value matches the minute-based picker values and
        // comparisons; for example 10:15:42.300 becomes 10:15:00.000.
        dateTimeStart = dateTimeStart.withMillisOfSecond(0).withSecondOfMinute(0).toDateTime();

        dateTimeEnd = new DateTime(((Date) getIntent().getSerializableExtra(EXTRA_DATE_END)));
        dateTimeEnd = dateTimeEnd.withMillisOfSecond(0).withSecondOfMinute(0).toDateTime();

        km = getIntent().getIntExtra(EXTRA_KM, 0);

        editTextEndDate = (EditText) findViewById(R.id.booking_parameters_editTextEndDate);
        editTextEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEndDateClicked(view);
            }
        });

        editTextEndTime = (EditText) findViewById(R.id.booking_parameters_editTextEndTime);
        editTextEndTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onEndTimeClicked(view);
            }
        });

        editTextStartDate = (EditText) findViewById(R.id.booking_parameters_editTextStartDate);
        editTextStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartDateClicked(view);
            }
        });

        editTextStartTime = (EditText) findViewById(R.id.booking_parameters_editTextStartTime);

        // A single tinted drawable is shared by both time fields; an alpha of 140 out of 255 makes
        // it about 55% opaque.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_action_edit_small);
        drawable = ViewTools.getTintedDrawable(drawable, getResources().getColor(R.color.accent));
        drawable.setAlpha(140);

        editTextEndTime.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        editTextStartTime.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        editTextStartTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onStartTimeClicked(view);
            }
        });

        endLinearLayout = (LinearLayout) findViewById(R.id.booking_parameters_layout_end);
        durationLinearLayout = (LinearLayout) findViewById(R.id.booking_parameters_layout_duration);

        tabLayoutDateDuration = (TabLayout) findViewById(R.id.date_duration_tabLayout);
        // Only a selection switches the visible panel; unselect and reselect events are ignored.
        tabLayoutDateDuration.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                updateDurationSelectedUI();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        textViewDurationEnd = (TextView) findViewById(R.id.booking_parameters_textView_duration_end);
        textViewEndDuration = (TextView) findViewById(R.id.booking_parameters_textView_end_duration);

        // The unit size from the provider configuration sets the step of the duration view and of
        // the time pickers.
        int minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();

        durationView = (DurationView) findViewById(R.id.booking_parameters_duration);
        durationView.setMinutesPerUnit(minutesPerUnit);
        // When the user changes the duration, the end is rebuilt as start plus that period and
        // then pushed out to at least the minimum duration before display.
        durationView.setPeriodChangedListener(new Function1<Period, Unit>() {
            @Override
            public Unit invoke(Period period) {
                dateTimeEnd = dateTimeStart.withPeriodAdded(period, 1);
                correctEndDateIfNeeded();
                showDateTimeEnd();
                return null;
            }
        });

        ImageButton extensionEndButton = (ImageButton) findViewById(R.id.booking_parameters_extension_end);
        ImageButton extensionDurationButton = (ImageButton) findViewById(R.id.booking_parameters_extension_duration);
        View layoutView1 = findViewById(R.id.booking_parameters_layout_view1);
        View layoutView2 = findViewById(R.id.booking_parameters_layout_view2);

        // Without configured extension values, the extend buttons and their separators are hidden;
        // onExtendClicked checks the same list again.
        if (getPossibleExtensionValues().size() == 0) {
            extensionEndButton.setVisibility(View.GONE);
            extensionDurationButton.setVisibility(View.GONE);
            layoutView1.setVisibility(View.GONE);
            layoutView2.setVisibility(View.GONE);
        }

        // The distance row is shown only when prices are used and planned distance is enabled;
        // otherwise editTextKM is never looked up and stays null.
        if (getRuntimeConfiguration().getGeneralConfiguration().getUsePrices() && getRuntimeConfiguration().getReservationConfiguration().getShowPlannedDistance()) {
            editTextKM = (EditText) findViewById(R.id.booking_parameters_editText_planned_distance);

            // A zero distance shows an empty field with a "0" hint, and onShowClicked turns an
            // empty field back into 0.
            if (km == 0) {
                editTextKM.setHint("0");
                editTextKM.setText("");
            } else {
                editTextKM.setText(km + "");
            }
        } else {
            findViewById(R.id.booking_parameters_km).setVisibility(View.GONE);
        }

        // Defaults to true when the launching intent does not set this extra.
        boolean showCustomerSelection = getIntent().getBooleanExtra(EXTRA_SHOW_CUSTOMER_SELECTION, true);

        if ( showCustomerSelection ) {
            initCustomer();
        } else {
            findViewById(R.id.booking_parameters_customer).setVisibility(View.GONE);
            selectedCustomer = getSelectedCustomer();
        }

        // Shows the panel for the current tab; this also sends one mode-changed analytics event at
        // creation.
        updateDurationSelectedUI();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_booking_parameters, menu);

        //change icon color
        for (int i = 0; i < menu.size(); i++) {
            Drawable drawableIcon = menu.getItem(i).getIcon();
            if (drawableIcon != null) {
                // mutate() makes the color filter apply only to this icon, not to other users of
                // the same drawable resource.
                drawableIcon.mutate();
                drawableIcon.setColorFilter(getResources().getColor(R.color.actionbar_text), PorterDuff.Mode.SRC_ATOP);
            }
        }

        return true;
    }

    private boolean getDurationSelected() {
        // Tab index 1 means duration mode; every other index is treated as end-date mode.
        return tabLayoutDateDuration.getSelectedTabPosition() == 1;
    }

    private void updateDurationSelectedUI() {
        if (getDurationSelected()) {
            trackUXEvent(AnalyticsUXAction.booking_parameters_mode_changed, "duration");
            endLinearLayout.setVisibility(View.GONE);
            durationLinearLayout.setVisibility(View.VISIBLE);
        } else {
            trackUXEvent(AnalyticsUXAction.booking_parameters_mode_changed, "date");
            endLinearLayout.setVisibility(View.VISIBLE);
            durationLinearLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Decides how the customer row behaves based on the selection mode; in activity mode, choices
     * arrive later through onCustomerSelected.
     */
    private void initCustomer() {
        selectedCustomer = getSelectedCustomer();

        final TextView customerValueView = (TextView) findViewById(R.id.booking_parameters_textView_customer_value);

        CustomerSelectionMode customerSelectionMode = getCustomerSelectionMode();

        switch (customerSelectionMode) {
            case gone:
            case privateBusinessSwitch:
            case spinner:
                findViewById(R.id.booking_parameters_customer).setVisibility(View.GONE);
                // In these modes the row is hidden and the first customer of the profile is used,
                // so the profile must have at least one customer or get(0) throws.
                selectedCustomer = getProfile().getCustomers().get(0);
                break;
            case activity:
                customerValueView.setText(getSelectedCustomer().getName());
                customerValueView.setVisibility(View.VISIBLE);
                findViewById(R.id.booking_parameters_customer).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showCustomerSelectionActivity( true );
                    }
                });
                break;
        }
    }


    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public void onCustomerSelected(Customer customer) {
        setLastUIAction( "onCustomerSelected" );
        selectedCustomer = customer;
        TextView customerValueView = (TextView) findViewById(R.id.booking_parameters_textView_customer_value);
        customerValueView.setText(selectedCustomer.getName());
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        useSlideDownTransition();
    }

    @Override
    protected void onBaseInitialized() {
        // Start is shown first and end second; both calls also refresh the duration text and the
        // DurationView.
        showDateTimeStart();
        showDateTimeEnd();
    }

    /**
     * Opens a time picker preset to the current end; seconds and millis of the chosen time are
     * zeroed.
     */
    public void onEndTimeClicked(View view) {
        setLastUIAction( "onEndTimeClicked" );
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                dateTimeEnd = dateTimeEnd.withTime(hourOfDay, minute, 0, 0);
                // The start goes first: if the new end is not more than the minimum after the
                // start, the start is pulled back to end minus minimum, or moved up to the current
                // time rounded to the unit if it would be in the past; the end correction then
                // restores the gap.
                correctStartDateIfNeeded();
                correctEndDateIfNeeded();
                showDateTimeEnd();
            }
        }, dateTimeEnd.getHourOfDay(), dateTimeEnd.getMinuteOfHour(), DateFormat.is24HourFormat(this));

        // Tools.createTimepointArray builds the times the picker offers from the reservation unit
        // size.
        timePickerDialog.setSelectableTimes(Tools.createTimepointArray(getProviderConfiguration().getReservationParameter().getMinutesPerUnit()));
        timePickerDialog.setThemeDark( isDarkTheme() );
        timePickerDialog.show(getFragmentManager(), "Timepickerdialog");
    }

    /**
     * Requires start to be before end minus minimum, so the end must lie strictly more than the
     * minimum after the start. With a 30-minute minimum and a 10:00 start, an end of 10:20 becomes
     * 10:30, and 10:30 stays. The Integer minimum is unboxed here, so a null value would throw.
     */
    private void correctEndDateIfNeeded() {
        Integer durationMinimum = getProviderConfiguration().getReservationParameter().getDurationMinimum();

        if (!dateTimeStart.isBefore(dateTimeEnd.minusMinutes(durationMinimum))) {
            dateTimeEnd = dateTimeStart.plusMinutes(durationMinimum);
        }

        showDateTimeEnd();
    }

    /**
     * Moves the start back to end minus minimum when the gap is too small, then lifts any past
     * start to the current time rounded to the unit. That second step can shrink the gap again, so
     * callers run correctEndDateIfNeeded afterwards.
     */
    private void correctStartDateIfNeeded() {
        Integer durationMinimum = getProviderConfiguration().getReservationParameter().getDurationMinimum();

        if (!dateTimeEnd.isAfter(dateTimeStart.plusMinutes(durationMinimum))) {
            dateTimeStart = dateTimeEnd.minusMinutes(durationMinimum);
        }

        if (dateTimeStart.isBefore(DateTime.now())) {
            int minutesPerUnit = getProviderConfiguration().getReservationParameter().getMinutesPerUnit();
            dateTimeStart = Tools.roundToQUnit(DateTime.now(), minutesPerUnit);
        }

        showDateTimeStart();
    }

    public void onEndDateClicked(View view) {
        setLastUIAction( "onEndDateClicked" );
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // The picker uses 0-based months while Joda uses 1-based ones, so 1 is added here
                // and subtracted when presetting the dialog.
                dateTimeEnd = dateTimeEnd.withDate(year, monthOfYear + 1, dayOfMonth);
                correctStartDateIfNeeded();
                correctEndDateIfNeeded();
                showDateTimeEnd();
            }
        }, dateTimeEnd.getYear(), dateTimeEnd.getMonthOfYear() - 1, dateTimeEnd.getDayOfMonth());
        datePickerDialog.setThemeDark( isDarkTheme() );
        datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Fills the end date and time fields and the end summary shown in duration mode, using the
     * device's 12 or 24 hour time format, then refreshes the duration.
     */
    private void showDateTimeEnd() {
        editTextEndDate.setText(formatDateOnly(dateTimeEnd));
        editTextEndTime.setText(DateFormat.getTimeFormat(this).format(dateTimeEnd.toDate()));


        textViewDurationEnd.setText(Tools.messageFormat(getString(R.string.booking_parameter_end), formatDateOnly(dateTimeEnd), DateFormat.getTimeFormat(this).format(dateTimeEnd.toDate())));
        showDuration();
    }

    private void showDateTimeStart() {
        editTextStartDate.setText(formatDateOnly(dateTimeStart));
        editTextStartTime.setText(DateFormat.getTimeFormat(this).format(dateTimeStart.toDate()));

        showDuration();
    }

    private void showDuration() {
        // The period from start to end is shown as text and also pushed into the DurationView,
        // which keeps the duration panel in step with the date fields.
        Period period = new Period(dateTimeStart, dateTimeEnd);

        String formatPeriod = Tools.formatPeriod(this, period);

        textViewEndDuration.setText(Tools.messageFormat(getString(R.string.booking_parameter_duration), formatPeriod));

        durationView.setPeriod(period);
    }


    public void onStartTimeClicked(View view) {
        setLastUIAction( "onStartTimeClicked" );
        TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute, int second) {
                // The length is taken before the start moves, so duration mode keeps it: a 10:00
                // to 12:00 booking whose start moves to 14:00 ends at 16:00. In date mode the end
                // stays put and the corrections settle any conflict.
                Duration duration = new Duration(dateTimeStart, dateTimeEnd);
                dateTimeStart = dateTimeStart.withTime(hourOfDay, minute, 0, 0);

                if (getDurationSelected()) {
                    //adjust end based on duration
                    dateTimeEnd = dateTimeStart.withDurationAdded(duration, 1);
                    showDateTimeEnd();
                }

                // Here the end is corrected first, then the start. The end is corrected again
                // after the start's past-time check.
                correctEndDateIfNeeded();
                correctStartDateIfNeeded();
                correctEndDateIfNeeded();
                showDateTimeStart();
            }
        }, dateTimeStart.getHourOfDay(), dateTimeStart.getMinuteOfHour(), DateFormat.is24HourFormat(this));

        timePickerDialog.setSelectableTimes(Tools.createTimepointArray(getProviderConfiguration().getReservationParameter().getMinutesPerUnit()));
        timePickerDialog.setThemeDark( isDarkTheme() );
        timePickerDialog.show(getFragmentManager(), "Timepickerdialog");
    }

    public void onStartDateClicked(View view) {
        setLastUIAction( "onStartDateClicked" );
        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // Same flow as the start time picker, but only the calendar date changes and the
                // time of day is kept.
                Duration duration = new Duration(dateTimeStart, dateTimeEnd);
                dateTimeStart = dateTimeStart.withDate(year, monthOfYear + 1, dayOfMonth);

                if (getDurationSelected()) {
                    //adjust end based on duration
                    dateTimeEnd = dateTimeStart.withDurationAdded(duration, 1);
                    showDateTimeEnd();
                }

                correctEndDateIfNeeded();
                correctStartDateIfNeeded();
                correctEndDateIfNeeded();
                showDateTimeStart();
            }
        }, dateTimeStart.getYear(), dateTimeStart.getMonthOfYear() - 1, dateTimeStart.getDayOfMonth());
        datePickerDialog.setThemeDark( isDarkTheme() );
        datePickerDialog.show(getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Returns the edited values to the caller through the intent it was started with, so its other
     * extras pass through unchanged.
     */
    public void onShowClicked(View view) {
        setLastUIAction( "onShowClicked" );

        // The customer is saved only in activity selection mode, the only mode where the user can
        // pick one on this screen.
        if (getCustomerSelectionMode() == CustomerSelectionMode.activity) {
            setSelectedCustomer(selectedCustomer);
        }

        Intent intent = getIntent();
        intent.putExtra(EXTRA_DATE_START, dateTimeStart.toDate());
        intent.putExtra(EXTRA_DATE_END, dateTimeEnd.toDate());

        //set KM
        try {
            // If the distance row is hidden, editTextKM is null and this access throws; an empty
            // field sends 0. Non-numeric or out-of-range text makes parseInt throw. In every
            // throwing case the empty catch leaves whatever EXTRA_KM the launching intent carried.
            if (editTextKM.getText().toString().isEmpty()) {
                intent.putExtra(EXTRA_KM, 0);
            } else {
                int km = Integer.parseInt(editTextKM.getText().toString());
                intent.putExtra(EXTRA_KM, km);
            }
        } catch (Exception ex) {
        }

        // The result is set before finish() so the caller receives RESULT_OK together with the
        // updated intent.
        setResult(RESULT_OK, intent);
        finish();

        useSlideDownTransition();
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.normal;
    }

    /**
     * Moves the start to the current time rounded to the unit size; in duration mode the end keeps
     * the previous length. Only the end correction runs here.
     */
    public void onNowClicked(View view) {
        Duration duration = new Duration(dateTimeStart, dateTimeEnd);

        dateTimeStart = Tools.roundToQUnit(DateTime.now(), getProviderConfiguration().getReservationParameter().getMinutesPerUnit());

        if (getDurationSelected()) {
            //adjust end based on duration
            dateTimeEnd = dateTimeStart.withDurationAdded(duration, 1);
            showDateTimeEnd();
        }

        correctEndDateIfNeeded();
        showDateTimeStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        // Only the settings item is handled here; every other item goes to the base class.
        if (id == R.id.menu_booking_parameters_settings) {
            onSettingsClicked();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void onSettingsClicked() {
        // Opens settings without waiting for a result; the slide-up transition matches the
        // slide-down used when leaving.
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity( intent );
        useSlideUpTransition();
    }

    private ArrayList<Integer> getPossibleExtensionValues() {
        // Uses the unit size already set on durationView, so this must not run before onCreate has
        // configured the view; onCreate calls it only after that step.
        return getRuntimeConfiguration().getReservationConfiguration().getPossibleExtensionValuesAsList(durationView.getMinutesPerUnit());
    }


    /**
     * Offers the configured extension values in a dialog and adds the chosen number of minutes to
     * the end; an empty list opens no dialog.
     */
    public void onExtendClicked(View view) {
        final ArrayList<Integer> possibleExtensionValues = getPossibleExtensionValues();

        if (possibleExtensionValues.size() == 0) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, getDialogStyle());
        builder.setTitle(R.string.extend_trip_title);

        final ExtensionValueAdapter extensionValueAdapter = new ExtensionValueAdapter(this, possibleExtensionValues);

        builder.setAdapter(extensionValueAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Integer value = extensionValueAdapter.getItem(which);
                // The minutes are added to the end without a correction step, for example an end
                // of 12:00 with a chosen value of 90 becomes 13:30, and the duration is refreshed
                // through showDateTimeEnd.
                dateTimeEnd = dateTimeEnd.withPeriodAdded(new Period().withMinutes(value), 1);
                showDateTimeEnd();
            }
        });

        builder.create().show();
    }
}
