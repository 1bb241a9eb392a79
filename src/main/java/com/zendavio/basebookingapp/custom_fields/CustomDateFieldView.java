/*
 * A date-and-time custom field where one Calendar holds the value. It starts from the stored
 * value, the field default or the current time. Date and time pickers edit that Calendar in place,
 * and checkValue tests it against optional min and max bounds in whole minutes. getValueView must
 * run before updateUI, which rewrites the two text fields after each pick.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CustomDateFieldView extends CustomFieldView {


    private EditText dateView;
    private EditText timeView;
    /**
     * The live value; pickers write into it directly, so getValue and checkValue see edits
     * immediately.
     */
    private Calendar defaultContents;
    /**
     * Null means no lower bound.
     */
    private Calendar min = Calendar.getInstance();
    private Calendar max;

    public CustomDateFieldView(CustomField customField, CustomFieldValue defaultContents, AbstractWebserviceActivity context) {
        super(customField, defaultContents, context);
        try {
            min.setTime(customField.getMinDateTime());
        }
        catch (Exception e) {
            // Any exception while reading the minimum, such as a null date, drops the lower bound.
            min = null;
        }
        max = Calendar.getInstance();
        try {
            max.setTime(customField.getMaxDateTime());
            // One minute is taken off so the maximum is exclusive; for example, a maximum of 12:00
            // accepts 11:59 at the latest and rejects 12:00.
            max.add(Calendar.MINUTE, -1);
        } catch (Exception e) {
            // As with the minimum, any failure leaves the upper bound open.
            max = null;
        }

        Date valueDate;
        if (defaultContents != null && defaultContents.getValueDateTime() != null) {
            valueDate = defaultContents.getValueDateTime();
        }
        else {
            valueDate = customField.getDefaultContentsDateTime();
        }
        setValue(valueDate);
    }

    @Override
    public String checkValue() {
        // Dividing millis by 60000 compares whole minutes, so seconds never cause an error:
        // 10:00:30 against a minimum of 10:00:00 passes. The messages are fixed English text with
        // a medium date and a short time.
        if (min != null && defaultContents.getTimeInMillis() / 60000 < min.getTimeInMillis() / 60000) {
            return "The date and time must not be before " + java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(min.getTime());
        }
        if (max != null && defaultContents.getTimeInMillis() / 60000 > max.getTimeInMillis() / 60000) {
            return "The date and time must not be after " + java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(max.getTime());
        }
        return null;
    }

    @Override
    public View getValueView( boolean editable) {
        LinearLayout dateTimeView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_date_view, null);
        dateView = (EditText) dateTimeView.findViewById(R.id.custom_field_editTextDate);
        timeView = (EditText) dateTimeView.findViewById(R.id.custom_field_editTextTime);
        Date date = defaultContents.getTime();
        dateView.setText(Tools.getDateString(defaultContents, getContext()));
        // The first time text uses the default locale's short format, while updateUI switches to
        // the device's own time format.
        timeView.setText(SimpleDateFormat.getTimeInstance(java.text.DateFormat.SHORT).format(date));
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                        // The picker is fed from Calendar.MONTH and its result is written back to
                        // it, keeping Calendar's zero-based month on both sides.
                        defaultContents.set(Calendar.YEAR, year);
                        defaultContents.set(Calendar.MONTH, month);
                        defaultContents.set(Calendar.DAY_OF_MONTH, day);
                        updateUI();
                    }
                }, defaultContents.get(Calendar.YEAR), defaultContents.get(Calendar.MONTH), defaultContents.get(Calendar.DAY_OF_MONTH));
                datePickerDialog.setThemeDark(getContext().isDarkTheme());
                datePickerDialog.show(getContext().getFragmentManager(), "Datepickerdialog");
            }
        });
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(RadialPickerLayout radialPickerLayout, int hour, int minute, int second) {
                        // Seconds are left as they were; checkValue ignores them anyway.
                        defaultContents.set(Calendar.HOUR_OF_DAY, hour);
                        defaultContents.set(Calendar.MINUTE, minute);
                        updateUI();
                    }
                }, defaultContents.get(Calendar.HOUR_OF_DAY), defaultContents.get(Calendar.MINUTE), DateFormat.is24HourFormat(getContext()));
                timePickerDialog.setThemeDark(getContext().isDarkTheme());
                timePickerDialog.show(getContext().getFragmentManager(), "Timepickerdialog");

            }
        });
        return dateTimeView;
    }

    @Override
    public View getUneditableValueView() {
        // This local view shadows the field, so dateView and timeView keep whatever getValueView
        // last assigned. The text uses the device's date and time formats.
        TextView dateView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        java.text.DateFormat mediumDateInstance = DateFormat.getDateFormat(getContext());
        java.text.DateFormat shortTimeInstance = DateFormat.getTimeFormat(getContext());
        String dateString = mediumDateInstance.format(defaultContents.getTime());
        String timeString = shortTimeInstance.format(defaultContents.getTime());
        dateView.setText(dateString + " " + timeString);
        return dateView;
    }

    public void updateUI() {
        // Needs the text fields created by getValueView.
        dateView.setText(Tools.getDateString(defaultContents, getContext()));
        java.text.DateFormat shortTimeInstance = DateFormat.getTimeFormat(getContext());
        String timeString = shortTimeInstance.format(defaultContents.getTime());
        timeView.setText(timeString);
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue dateTimeValue = new CustomFieldValue();
        // Wraps the current Calendar time in a new value object on each call.
        dateTimeValue.setValueDateTime(defaultContents.getTime());
        return dateTimeValue;
    }

    private void setValue(Date defaultContents) {
        this.defaultContents = Calendar.getInstance();
        try {
            // A null date makes setTime throw, leaving the current time as the value.
            this.defaultContents.setTime(defaultContents);
        } catch (Exception e) {
            this.defaultContents = Calendar.getInstance();
        }
    }

    @Override
    public List<View> getEditableViews() {
        List<View> editableViews = new ArrayList<>();
        editableViews.add(dateView);
        editableViews.add(timeView);
        return editableViews;
    }
}
