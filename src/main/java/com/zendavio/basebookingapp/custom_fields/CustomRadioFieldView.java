/*
 * Presents a choice custom field as a group of radio buttons, built in the order the options are
 * listed, and returns the chosen option's key. The keys list keeps the option order, while
 * selectionOptions maps each key to its label. radioButtons is filled only by getValueView, so
 * checkValue, getValue and getEditableViews need it to have run first.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomRadioFieldView extends CustomFieldView {

    private HashMap<String, RadioButton> radioButtons = new HashMap<String, RadioButton>();
    private HashMap<String, String> selectionOptions = new HashMap<String, String>();
    private ArrayList<String> keys = new ArrayList<String>();
    private String defaultContents;


    public CustomRadioFieldView(CustomField paramField, CustomFieldValue paramValue, AbstractWebserviceActivity activity) {
        super(paramField, paramValue, activity);
        // Uses the same key=label format as the list field. A repeated key is added twice to keys
        // but keeps only its last label in selectionOptions.
        String[] keyValuePairs = paramField.getSelectionOptions().split("\\|");
        for (int i = 0; i < keyValuePairs.length; i++) {
            String[] keyValue = keyValuePairs[i].split("=");
            String key = keyValue[0];
            keys.add(key);
            selectionOptions.put(key, keyValue[1]);
        }
        if (paramValue != null && paramValue.getValueString() != null)
            defaultContents = paramValue.getValueString();
        else
            defaultContents = getCustomField().getDefaultContentString();
    }

    @Override
    public String checkValue() {
        // Fields that allow null values pass without looking at the buttons. Otherwise any checked
        // button passes.
        if (getCustomField().isAllowNullValues()) {
            return null;
        } else {
            for (String pattern : keys) {
                if (radioButtons.get(pattern).isChecked())
                    return null;
            }
            return getCustomField().getErrorMessage();
        }
    }

    @Override
    public View getValueView(boolean isLastField) {
        RadioGroup radioGroup = new RadioGroup(getContext());
        radioGroup.setLayoutParams(new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT,
                RadioGroup.LayoutParams.WRAP_CONTENT));
        for (String key : keys) {
            RadioButton button = new RadioButton(getContext());
            button.setText(selectionOptions.get(key));
            radioButtons.put(key, button);
            radioGroup.addView(button);
            // check runs after addView, by which point RadioGroup has given the button a generated
            // id, so getId refers to this button.
            if (key.equals(defaultContents))
                radioGroup.check(button.getId());
        }
        return radioGroup;
    }

    @Override
    public View getUneditableValueView() {
        // Reuses getValueView and then disables the group and every button. This also replaces the
        // entries in radioButtons with these disabled buttons.
        RadioGroup radioGroup = (RadioGroup) getValueView(false);
        radioGroup.setEnabled(false);
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            RadioButton button = (RadioButton) radioGroup.getChildAt(i);
            button.setEnabled(false);
        }
        return radioGroup;
    }

    @Override
    public CustomFieldValue getValue() {
        // With no button checked, the stored value stays the empty string.
        String value = "";
        for (String key : keys) {
            if (radioButtons.get(key).isChecked())
                value = key;
        }
        CustomFieldValue returnValue = new CustomFieldValue();
        returnValue.setValueString(value);
        return returnValue;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> list = new ArrayList<View>();
        // Iterates the HashMap, so the buttons come back in hash order rather than in option
        // order.
        for (String key : radioButtons.keySet()) {
            list.add(radioButtons.get(key));
        }
        return list;
    }
}
