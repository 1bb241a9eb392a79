/*
 * A multi-select custom field: one checkbox per option, parsed from the field's selection options.
 * Boxes are preselected from the stored value or, failing that, the field default. Options are
 * held in a key-to-label map plus a key list that fixes display and output order. The checkbox map
 * starts empty and is filled by whichever view method runs, so validation and getValue read the
 * boxes last built.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class CustomCheckFieldView extends CustomFieldView {

    /**
     * Keyed by option key; empty until getValueView or getUneditableValueView runs.
     */
    private HashMap<String, CheckBox> checkBoxes;
    private HashMap<String, String> selectionOptions = new HashMap<>();
    // just to be sure what order to use
    private ArrayList<String> keys = new ArrayList<>();

    private ArrayList<String> defaultContents;

    public CustomCheckFieldView(CustomField customField, CustomFieldValue defaultContents, AbstractWebserviceActivity context) {
        super(customField, defaultContents, context);
        // Options arrive as key=label pairs joined by "|"; for example, "a=Red|b=Blue" gives keys
        // [a, b] with labels Red and Blue. A repeated key is listed twice in keys but keeps only
        // the last label.
        String[] pairs = customField.getSelectionOptions().split("\\|");
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            String[] items = pair.split("=");
            String key = items[0];
            keys.add(key);
            String value = items[1];
            selectionOptions.put(key, value);
        }

        String valueString;
        // A stored value wins over the field's default; for example, stored "b" preselects Blue
        // even if the default names a.
        if (defaultContents != null && defaultContents.getValueString() != null) {
            valueString = defaultContents.getValueString();
        }
        else {
            valueString = customField.getDefaultContentString();
        }
        setValue(valueString);
        checkBoxes = new HashMap<>();

    }

    /**
     * Splits the selected keys on the field's separator, so "a,b" with "," gives [a, b]. Any exception, such as a
     * null string, leaves the list empty and no box preselected.
     */
    private void setValue(String valueString) {
        defaultContents = new ArrayList<>();
        try {
            // Pattern.quote makes the separator literal, so a separator such as "|" or "." is not
            // read as a regular expression.
            String[] contents = valueString.split(Pattern.quote(getCustomField().getSelectedValuesSeparator()));
            for (int i = 0; i < contents.length; i++) {
                String value = contents[i];
                defaultContents.add(value);
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    public String checkValue() {
        int count = 0;
        // Counts checked boxes against the required minimum. For example, a minimum of 2 with one
        // box ticked returns the field's error message; before any boxes are built the count is 0.
        for (CheckBox checkBox : checkBoxes.values()) {
            if (checkBox.isChecked()) {
                count++;
            }
        }
        if (count >= getCustomField().getOptionCountRequired()) {
            // SUCCESS
            return null;
        }
        else {
            // ERROR
            return getCustomField().getErrorMessage();
        }
    }

    @Override
    public View getValueView(boolean isLastField) {
        LinearLayout checkBoxLayout = new LinearLayout(getContext());
        checkBoxLayout.setOrientation(LinearLayout.VERTICAL);

        for (String key : keys) {
            String option = selectionOptions.get(key);
            CheckBox newCheckbox = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_checkbox_view, null);
            newCheckbox.setText(option);
            checkBoxLayout.addView(newCheckbox);
            // Replaces any box built earlier for this key, so the map holds the latest widgets.
            checkBoxes.put(key, newCheckbox);

            // if key is contained in the default values for this object
            if (defaultContents != null) {
                // Preselection matches on option keys, not labels.
                newCheckbox.setChecked(defaultContents.contains(key));
            }
        }
        return checkBoxLayout;
    }

    @Override
    public View getUneditableValueView() {
        LinearLayout checkBoxLayout = new LinearLayout(getContext());
        checkBoxLayout.setOrientation(LinearLayout.VERTICAL);

        for (String key : keys) {
            String option = selectionOptions.get(key);
            CheckBox newCheckbox = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_checkbox_view, null);
            newCheckbox.setText(option);
            checkBoxLayout.addView(newCheckbox);
            newCheckbox.setEnabled(false);
            // Read-only boxes go into the same map, so checkValue and getValue also work on them.
            checkBoxes.put(key, newCheckbox);

            // if key is contained in the default values for this object
            if (defaultContents != null) {
                newCheckbox.setChecked(defaultContents.contains(key));
            }
        }
        return checkBoxLayout;
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        String contents = "";
        boolean isFirstEntry = true;
        // Joins checked keys in option order with the field's separator; for example, a and c
        // ticked with "," gives "a,c", and none ticked gives "".
        for (String key : keys) {
            CheckBox checkBox = checkBoxes.get(key);
            if (checkBox.isChecked()) {
                if (!isFirstEntry) {
                    contents += getCustomField().getSelectedValuesSeparator();
                }
                contents += key;
                isFirstEntry = false;
            }
        }
        value.setValueString(contents);
        return value;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> editableViews = new ArrayList<>();
        // Order follows the HashMap, not the option order.
        for (String key : checkBoxes.keySet()) {
            editableViews.add(checkBoxes.get(key));
        }
        return editableViews;
    }
}
