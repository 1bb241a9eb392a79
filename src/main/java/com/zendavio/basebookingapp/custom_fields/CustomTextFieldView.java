/*
 * Presents a free-text custom field as a single-line box, with autocomplete drawn from earlier
 * entries for the same label, or as read-only text. The constructor takes the starting text from
 * the saved value or from the field default. getValueView creates the box that checkValue,
 * getValue and getEditableViews read, so it must run first.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.zendavio.androidtools.GeneralTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.AutocompleteCacheAdapter;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.List;

public class CustomTextFieldView extends CustomFieldView {


    private AppCompatAutoCompleteTextView editText;
    private String defaultContents;


    public CustomTextFieldView(CustomField paramField, CustomFieldValue paramValue, AbstractWebserviceActivity activity) {
        super(paramField, paramValue, activity);
        if (paramValue != null && paramValue.getValueString() != null)
            defaultContents = paramValue.getValueString();
        else
            defaultContents = getCustomField().getDefaultContentString();
    }

    @Override
    public String checkValue() {
        String inputValue = editText.getText().toString();
        // A null or empty pattern accepts anything. Otherwise String.matches needs the whole input
        // to match, so with the pattern [0-9]+ the text 12a fails.
        if (getCustomField().getPattern() == null
                || getCustomField().getPattern().length() == 0
                || inputValue.matches(getCustomField().getPattern())) {
            // Validation has a side effect: each passing, non-empty entry is added to the
            // autocomplete cache under this field's label, so every call to checkValue can record
            // a value.
            if (editText.getText().length() != 0)
                AutocompleteCacheAdapter.addNewValue(getContext(), getLabel(), editText.getText().toString());
            return null;
        } else {
            return getCustomField().getErrorMessage();
        }
    }

    @Override
    public View getValueView(boolean isLastField) {
        editText = new AppCompatAutoCompleteTextView(getContext());
        // The view id comes from the label, so fields with equal labels get the same id.
        editText.setId(getLabel().hashCode());
        editText.setText(defaultContents);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        if (isLastField)
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        else
            editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        editText.setSingleLine();
        // AutoCompleteTextView treats a threshold below 1 as 1, so suggestions start after one
        // typed character.
        editText.setThreshold(0);
        editText.setAdapter(AutocompleteCacheAdapter.getArrayAdapterForField(getContext(), getLabel()));
        return editText;
    }

    @Override
    public View getUneditableValueView() {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        GeneralTools.putTextToTextViewInclLinks(textView, defaultContents);

        return textView;
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        value.setValueString(editText.getText().toString());
        return value;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> views = new ArrayList<>();
        views.add(editText);
        return views;
    }
}
