/*
 * Presents a decimal custom field as a numeric text box or as read-only text, and reads and
 * validates what was typed. The constructor fixes the range and the starting value. getValueView
 * creates the EditText that checkValue, getValue and getEditableViews then read, so it must run
 * before them. Missing bounds widen to the full float range.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.List;

public class CustomFloatFieldView extends CustomFieldView {


    private Float defaultContents;
    private EditText editText;
    private Float min;
    private Float max;

    /**
     * The starting value comes from the saved value when it has a float, else from the field's
     * default. setValue turns a null default into 0, so defaultContents is never null after
     * construction.
     */
    public CustomFloatFieldView(CustomField customField, CustomFieldValue customFieldValue, AbstractWebserviceActivity activity) {
        super(customField, customFieldValue, activity);
        this.max = customField.getMaxFloat();
        if (max == null)
            max = Float.MAX_VALUE;
        this.min = customField.getMinFloat();
        // -Float.MAX_VALUE is the lowest float, while Float.MIN_VALUE is the smallest positive
        // one.
        if (min == null)
            min = -Float.MAX_VALUE;
        if (customFieldValue != null && customFieldValue.getValueFloat() != null)
            setValue(customFieldValue.getValueFloat());
        else
            setValue(customField.getDefaultContentsFloat());
    }

    @Override
    public String checkValue() {
        // Empty or unparseable text gives null and so fails, even when the field allows null
        // values. With max 10, typing 12.5 also returns the error message.
        Float tempValue = getEditTextContents();
        if (tempValue != null) {
            if (tempValue > max || tempValue < min) {
                return getCustomField().getErrorMessage();
            }
        } else {
            return getCustomField().getErrorMessage();
        }
        return null;
    }

    @Override
    public View getValueView(boolean isLastField) {
        editText = new AppCompatAutoCompleteTextView(getContext());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        if (isLastField)
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        else
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        editText.setText(defaultContents.toString());
        return editText;
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        // When the text does not parse, this stores null as the float instead of returning no
        // value.
        value.setValueFloat(getEditTextContents());
        return value;
    }

    private Float getEditTextContents() {
        try {
            return Float.parseFloat(editText.getText().toString());
        } catch (Exception e) {
            return null;
        }
    }

    private void setValue(Float defaultContents) {
        this.defaultContents = defaultContents;
        if (this.defaultContents == null)
            this.defaultContents = 0f;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> views = new ArrayList<View>();
        views.add(editText);
        return views;
    }

    @Override
    public View getUneditableValueView() {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        textView.setText(defaultContents.toString());
        return textView;
    }

}
