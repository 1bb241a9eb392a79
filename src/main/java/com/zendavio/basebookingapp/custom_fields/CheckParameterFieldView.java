/*
 * A single checkbox form field whose starting state comes from the constructor. The checkbox
 * widget only exists once getValueView has run; until then, or while the field is hidden, the
 * stored default stands in for the value.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ParameterFieldType;

import java.util.ArrayList;
import java.util.List;

public class CheckParameterFieldView extends ParameterFieldView {

    /**
     * Attached inside getValueView, so it must be set before the view is built to take effect.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
    private String text;
    private CheckBox checkBox;
    private boolean checked;

    public CheckParameterFieldView(AbstractWebserviceActivity context, String label, String text, ParameterFieldType type, boolean defaultContent, boolean shown, boolean editable) {
        super(context, label, type, shown, editable, false);
        this.text = text;
        this.checked = defaultContent;
    }


    @Override
    public String checkValue() {
        // A checkbox has no invalid state, so validation always passes.
        return null;
    }

    @Override
    public View getValueView(boolean isLastField) {
        checkBox = (CheckBox) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_checkbox_view, null);
        checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
        checkBox.setText(text);
        checkBox.setChecked(checked);
        return checkBox;
    }

    @Override
    public View getUneditableValueView() {
        // Same widget as the editable view, only disabled, so checkBox still refers to it.
        View valueView = getValueView(false);
        valueView.setEnabled(false);
        return valueView;
    }

    @Override
    public Boolean getValue() {
        // Hidden fields have no widget, so the constructor default is returned. A shown field
        // needs getValueView or getRow to have run first, since checkBox is otherwise null.
        if (!isShown()) {
            return checked;
        }
        return checkBox.isChecked();
    }

    @Override
    public List<View> getEditableViews() {
        List<View> editableViews = new ArrayList<>();
        if (isShown()) {
            editableViews.add(checkBox);
        }
        return editableViews;
    }

    public CompoundButton.OnCheckedChangeListener getOnCheckedChangeListener() {
        return onCheckedChangeListener;
    }

    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        this.onCheckedChangeListener = onCheckedChangeListener;
    }
}
