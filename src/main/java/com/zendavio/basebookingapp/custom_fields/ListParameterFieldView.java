/*
 * Shows a choice among a list of items as a dropdown spinner, or as read-only text of the
 * preselected item. Visibility comes from the list size rather than from the shown flag passed to
 * the base class, and a list field is never mandatory. getValueView must build and store the
 * spinner before getValue or getEditableViews are used while the field is shown, since both read
 * that spinner.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ParameterFieldType;

import java.util.ArrayList;
import java.util.List;

/**
 * Items appear through their toString(), both in the spinner rows (ArrayAdapter's default) and in
 * the read-only view.
 */
public class ListParameterFieldView<T> extends ParameterFieldView {
    private List<T> list;
    private T selectedItem;
    private Spinner spinner;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;

    public ListParameterFieldView(List<T> list, AbstractWebserviceActivity ctx, T selectedItem, String label, ParameterFieldType type,
                                  boolean shown, boolean editable) {
        super(ctx, label, type, shown, editable, false);
        this.list = list;
        this.selectedItem = selectedItem;
    }

    public ListParameterFieldView(List<T> list, AbstractWebserviceActivity ctx, T selectedItem, String label, ParameterFieldType type,
                                  boolean shown, boolean editable, AdapterView.OnItemSelectedListener onItemSelectedListener) {
        super(ctx, label, type, shown, editable, false);
        this.list = list;
        this.selectedItem = selectedItem;
        this.onItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public boolean isShown() {
        // Shown only when there is a real choice: with exactly one item the field is hidden and
        // getValue returns that item without a spinner; the shown flag given to the constructor is
        // not consulted.
        return list.size() > 1;
    }


    @Override
    public View getValueView(boolean isLastField) {

        spinner = (Spinner) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_spinner_view, null);

        // The listener is detached while the adapter and initial position are set and attached
        // again at the end.
        spinner.setOnItemSelectedListener(null);
        ArrayAdapter<T> dataAdapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        // ArrayAdapter.getPosition matches by equals(), so selectedItem must equal an element of
        // list; with no preselection the first item is chosen. The false argument skips the
        // selection animation.
        if(selectedItem != null)
            spinner.setSelection(dataAdapter.getPosition(selectedItem), false);
        else
            spinner.setSelection(0, false);
        spinner.setOnItemSelectedListener(onItemSelectedListener);

        return spinner;
    }

    @Override
    public View getUneditableValueView() {

        TextView textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.custom_field_textview_view, null);
        if(selectedItem != null)
            textView.setText(selectedItem.toString());
        else
            textView.setText("");
        return textView;
    }

    @Override
    public T getValue() {
        if(isShown()) {
            return (T) spinner.getSelectedItem();
        } else {
            return list.get(0);
        }
    }

    @Override
    public List<View> getEditableViews() {

        List<View> viewList = new ArrayList<>();


        if(isShown()) {
            viewList.add(spinner);
        }
        return viewList;

    }

    @Override
    public String checkValue() {

        return null;

    }

}
