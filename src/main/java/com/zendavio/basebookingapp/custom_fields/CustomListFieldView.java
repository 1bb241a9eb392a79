/*
 * Presents a choice custom field as a spinner of labels or as read-only text, while storing and
 * returning the key behind each label. keys and selectionOptions are parallel lists filled in the
 * same order, so index i of one matches index i of the other. getValueView must run before
 * getValue or getEditableViews, which read the spinner it creates.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.List;

public class CustomListFieldView extends CustomFieldView {

    private ArrayList<String> selectionOptions = new ArrayList<String>();
    private ArrayList<String> keys = new ArrayList<String>();
    private Spinner spinner;
    private String defaultContents;

    public CustomListFieldView(CustomField paramField, CustomFieldValue paramValue, AbstractWebserviceActivity activity) {
        super(paramField, paramValue, activity);
        // Options arrive as key=label pairs separated by '|'. For example, "a=Apple|b=Banana"
        // gives keys [a, b] and labels [Apple, Banana].
        String[] keyValuePairs = paramField.getSelectionOptions().split("\\|");
        for (int i = 0; i < keyValuePairs.length; i++) {
            String[] keyValue = keyValuePairs[i].split("=");
            keys.add(i, keyValue[0]);
            selectionOptions.add(i, keyValue[1]);
        }
        if (paramValue != null && paramValue.getValueString() != null)
            defaultContents = paramValue.getValueString();
        else
            defaultContents = getCustomField().getDefaultContentString();
    }

    @Override
    public CustomFieldValue getValue() {
        CustomFieldValue value = new CustomFieldValue();
        String selectedContent = (String) spinner.getSelectedItem();
        // Maps the shown label back to its key by position. If two options share a label, the
        // first one's key is returned.
        int index = selectionOptions.indexOf(selectedContent);
        value.setValueString(keys.get(index));
        return value;
    }

    @Override
    public View getValueView(boolean isLastField) {

        spinner = (Spinner) LayoutInflater.from(
                getContext()).inflate(R.layout.custom_field_spinner_view, null);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_item, selectionOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // defaultContents holds a key, not a label. An empty or null default selects the first
        // option, and a key that is not in the list leaves the adapter's initial selection.
        if (defaultContents != null && defaultContents.length() != 0) {
            int selectionIndex = keys.indexOf(defaultContents);
            if (selectionIndex >= 0)
                spinner.setSelection(selectionIndex);
        } else {
            spinner.setSelection(0);
        }

        return spinner;
    }

    @Override
    public View getUneditableValueView() {
        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        try {
            // indexOf returns -1 for an unknown or null key, and get(-1) throws an
            // IndexOutOfBoundsException, so empty text is shown instead.
            textView.setText(selectionOptions.get(keys.indexOf(defaultContents)));
        } catch (IndexOutOfBoundsException e) {
            textView.setText("");
        }
        return textView;
    }

    @Override
    public List<View> getEditableViews() {
        List<View> views = new ArrayList<View>();
        views.add(spinner);
        return views;
    }

    @Override
    public String checkValue() {
        return null;
    }
}
