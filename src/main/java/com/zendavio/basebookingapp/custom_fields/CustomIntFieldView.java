/*
 * Presents an integer custom field as a number-only text box or as read-only text, and validates
 * and reads the typed value. Bounds left unset become Integer.MIN_VALUE and Integer.MAX_VALUE.
 * getValueView creates the EditText that checkValue, getValue and getEditableViews read, so it has
 * to run first.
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

public class CustomIntFieldView extends CustomFieldView {

    private Integer defaultContents;
    private EditText editText;
    private Integer min;
    private Integer max;

    public CustomIntFieldView(CustomField paramField, CustomFieldValue paramValue, AbstractWebserviceActivity activity) {
        super(paramField, paramValue, activity);
        this.max = paramField.getMaxInt();
        if (max == null)
            max = Integer.MAX_VALUE;
        this.min = paramField.getMinInt();
        if (min == null)
            min = Integer.MIN_VALUE;

        // setValue is called here only with a non-null value. So defaultContents stays null when
        // there is neither a saved value nor a default, and the views then show empty text.
        if (paramValue != null && paramValue.getValueInt32() != null)
            setValue(paramValue.getValueInt32());
        else if (paramField.getDefaultContentsInt() != null)
            setValue(paramField.getDefaultContentsInt());
    }

    @Override
    public String checkValue() {
        // Empty text passes only when the field allows null values. Otherwise the parse below
        // fails and the error message is returned.
        if (editText.getText().toString().isEmpty() && getCustomField().isAllowNullValues())
            return null;

        try {
            Integer tempValue = Integer.parseInt(editText.getText().toString());
            // Out-of-range values throw so that they share the parse-failure path. With min 1 and
            // max 5, typing 7 throws here, and the catch returns the error message.
            if (tempValue < min || tempValue > max) throw new IllegalArgumentException("");
        } catch (Exception e) {
            return getCustomField().getErrorMessage();
        }
        return null;
    }

    @Override
    public View getValueView(boolean isLastField) {
        editText = new AppCompatAutoCompleteTextView(getContext());
        // Requests number input without the signed or decimal flags.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (isLastField)
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        else
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        if (defaultContents != null)
            editText.setText(defaultContents.toString());

        return editText;
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        // Returns null, not an empty value object, when the text is empty or not an integer, so
        // callers must handle a missing value.
        try {
            value.setValueInt32(Integer.parseInt(editText.getText().toString()));
        } catch (Exception e) {
            return null;
        }
        return value;
    }

    private void setValue(Integer defaultContents) {
        this.defaultContents = defaultContents;
        if (this.defaultContents == null)
            this.defaultContents = 0;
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
        if (defaultContents != null)
            textView.setText(defaultContents.toString());
        else
            textView.setText("");
        return textView;
    }

}
