/*
 * Builds the on-screen form from parameter fields, the reservation's custom fields and extra
 * fields, adds each shown one as a row to the given layout, and then acts on the whole set. The
 * constructor fixes the order in allFields: parameter fields first, then visible custom fields
 * when the configuration shows them, then extra fields. checkFields, setEnabled, setClickable and
 * notifyDependencyChange all walk that list, so they see the fields in the order they were laid
 * out.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.View;
import android.widget.LinearLayout;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ParameterFieldType;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FieldViewHolder {

    private final AbstractWebserviceActivity context;
    private final ArrayList<CustomField> customFields;
    private final Map<Integer, CustomFieldValue> values;
    private ArrayList<AbstractFieldView> allFields;
    private boolean overrideMandatory;


    public FieldViewHolder(ArrayList<ParameterFieldView> parameterFields,
                           ArrayList<CustomField> customFields,
                           ArrayList<ParameterFieldView> extraFields,
                           Map<Integer, CustomFieldValue> values,
                           AbstractWebserviceActivity context,
                           LinearLayout targetLinearLayout,
                           boolean blocked,
                           boolean overrideMandatory) {
        this.context = context;
        this.customFields = customFields;
        this.allFields = new ArrayList<>();
        this.values = values;
        this.overrideMandatory = overrideMandatory;
        boolean hasDestinationField = false;
        // Looked up before the loop because the destination custom field, when configured, takes
        // the place of the shown destination text parameter.
        CustomField destinationField = getDestinationCustomField();

        for (ParameterFieldView parameterField : parameterFields) {
            // Only a shown TextParameterFieldView of type destination is swapped, and only when a
            // matching custom field exists. The replacement takes over its optional flag and its
            // dependency, and starts from the stored value for that field number.
            if (destinationField != null
                    && parameterField.getType() != null
                    && parameterField.getType().equals(ParameterFieldType.destination)
                    && parameterField instanceof TextParameterFieldView
                    && parameterField.isShown()) {

                TextParameterFieldView parameterFieldView = (TextParameterFieldView) parameterField;
                CustomFieldValue initialValue = null;
                if (values != null)
                    initialValue = values.get(destinationField.getFieldNumber());
                hasDestinationField = true;
                CustomDestinationFieldView customField = CustomDestinationFieldView.createFromCustomField(destinationField, initialValue, context);
                customField.setOverrideMandatory(overrideMandatory);
                customField.setDestinationFieldOptional(parameterFieldView.isCanBeEmpty());
                customField.setDependency(parameterFieldView.getDependency());
                this.allFields.add(customField);
            } else {
                this.allFields.add(parameterField);
            }
        }

        if (context.getRuntimeConfiguration()
                .getReservationConfiguration()
                .getShowCustomFields()) {
            for (CustomField customField : customFields) {
                if (customField.isVisible()) {
                    // Skips the destination custom field only if it already replaced a parameter
                    // field, so it is not added a second time. Otherwise it appears here like any
                    // other custom field.
                    if (!hasDestinationField || customField != destinationField) {
                        addCustomField(customField);
                    }
                }
            }
        }

        if (extraFields != null)
            allFields.addAll(extraFields);

        // Collects the text-input fields so that the last of them gets the Done action and the
        // earlier ones get Next. Hidden fields are counted too, so the choice follows allFields
        // order.
        ArrayList<AbstractFieldView> editTextList = new ArrayList<AbstractFieldView>();
        for (AbstractFieldView field : allFields) {
            if (field instanceof CustomTextFieldView
                    || field instanceof CustomIntFieldView
                    || field instanceof CustomFloatFieldView
                    || field instanceof TextParameterFieldView)
                editTextList.add(field);
        }
        for (int i = 0; i < allFields.size(); i++) {
            AbstractFieldView m = allFields.get(i);
            if (m.isShown())
                targetLinearLayout.addView(m.getRow(true, blocked, editTextList.indexOf(m) == editTextList.size() - 1));
        }

    }

    private void addCustomField(CustomField customField) {
        // values is keyed by custom field number and may be null, in which case the field is
        // created with no saved value.
        CustomFieldValue value = values != null ? values.get(customField.getFieldNumber()) : null;
        CustomFieldView field = CustomFieldView.createFromCustomField(customField, value, context);
        field.setOverrideMandatory(overrideMandatory);
        allFields.add(field);
    }

    public ArrayList<AbstractFieldView> checkFields() {
        ArrayList<AbstractFieldView> returnList = new ArrayList<AbstractFieldView>();
        for (AbstractFieldView field : allFields) {
            if (!field.isShown())
                continue;
            String errorMess = field.checkValue();
            // Returns the failing fields, not their messages. A field fails only on a non-empty
            // message.
            if (errorMess != null && errorMess.length() > 0) {
                returnList.add(field);
            }
        }
        return returnList;
    }

    public void setEnabled(boolean enabled) {
        for (AbstractFieldView field : allFields) {
            List<View> views = field.getEditableViews();
            for (View view : views) {
                // getEditableViews can hold null when a field's view was never created, for
                // example when its getValueView has not run.
                if (view != null)
                    view.setEnabled(enabled);
            }
        }
    }

    public void setClickable(boolean clickable) {
        for (AbstractFieldView field : allFields) {
            List<View> views = field.getEditableViews();
            for (View view : views) {
                view.setClickable(clickable);
            }
        }
    }

    public void notifyDependencyChange(CheckParameterFieldView field) {
        for (AbstractFieldView parameterField : allFields) {
            if (parameterField instanceof TextParameterFieldView) {
                TextParameterFieldView textParameter = (TextParameterFieldView) parameterField;
                // Matches the dependency by reference, so only text parameters bound to this exact
                // field instance are notified.
                if (textParameter.getDependency() == field) {
                    textParameter.notifyDependencyChange();
                }
            }
        }
    }

    public ArrayList<AbstractFieldView> getAllFields() {
        return allFields;
    }

    public boolean anyFieldIsConditionallyMandatory() {
       for (AbstractFieldView field : allFields) {
          // Stops at the first field that reports itself conditionally mandatory. An empty form
          // returns false.
          if (field.isConditionallyMandatory())
             return true;
       }
       return false;
    }

    private CustomField getDestinationCustomField() {
        // Returns the first custom field whose number equals the configured destination number, or
        // null when none is configured or none matches.
        if (context
                .getProviderConfiguration()
                .getReservationDetails()
                .getRidesharingDestinationCustomFieldNr() == null)
            return null;

        Integer fieldNumber = context
                .getProviderConfiguration()
                .getReservationDetails()
                .getRidesharingDestinationCustomFieldNr();

        for (CustomField customField : customFields) {
            if (customField.getFieldNumber().equals(fieldNumber))
                return customField;
        }
        return null;
    }
}
