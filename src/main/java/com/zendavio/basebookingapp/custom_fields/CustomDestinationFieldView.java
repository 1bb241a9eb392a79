/*
 * Wraps the ordinary view for the same custom field and forwards views, value and editable widgets
 * to it. It adds one rule on top: when the destination is not marked optional and a linked
 * checkbox parameter reads true, an empty value fails validation.
 */
package com.zendavio.basebookingapp.custom_fields;

import android.view.View;

import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

import java.util.List;

public class CustomDestinationFieldView extends CustomFieldView {

    private boolean destinationFieldOptional = false;

    /**
     * Built by CustomFieldView's type-based factory, so it is null for a field type that factory
     * does not list.
     */
    private final CustomFieldView underlyingCustomField;
    private CheckParameterFieldView dependency;

    public CustomDestinationFieldView(CustomField customField, CustomFieldValue defaultContents, AbstractWebserviceActivity context) {
        super(customField, defaultContents, context);
        this.underlyingCustomField = CustomFieldView.createFromCustomField(customField, defaultContents, context);
    }

    /**
     * Always wraps, whatever the field type. CustomFieldView.createFromCustomField instead picks a
     * subclass by type, and which one runs depends on the class named in the call.
     */
    public static CustomDestinationFieldView createFromCustomField(CustomField customField, CustomFieldValue defaultContents, AbstractWebserviceActivity context) {
        return new CustomDestinationFieldView(customField, defaultContents, context);
    }

    @Override
    public String checkValue() {
        // The wrapped field's own error comes first and is returned unchanged when present.
        String error = getUnderlyingCustomField().checkValue();
        if (!destinationFieldOptional) {
            if (getDependency() != null) {
                // A hidden dependency reports its constructor default here.
                Boolean shown = getDependency().getValue();
                // only check if the dependency is set to true and no other error occured
                if (shown
                        && (error == null || error.isEmpty())
                        && getValue().isEmpty()) {
                    // ERROR: destination field mandatory and dependency to other field set to true
                    error = getContext().getString(R.string.destination_error);
                }
            }
        }
        return error;
    }

    @Override
    public View getValueView( boolean editable) {
        return getUnderlyingCustomField().getValueView(editable);
    }

    @Override
    public View getUneditableValueView() {
        return getUnderlyingCustomField().getUneditableValueView();
    }

    @Override
    public CustomFieldValue getValue() {
        return getUnderlyingCustomField().getValue();
    }

    @Override
    public List<View> getEditableViews() {
        return getUnderlyingCustomField().getEditableViews();
    }

    public boolean isDestinationFieldOptional() {
        return destinationFieldOptional;
    }

    public void setDestinationFieldOptional(boolean destinationFieldOptional) {
        // Set to true to skip the dependency rule; the wrapped field's own error still applies.
        this.destinationFieldOptional = destinationFieldOptional;
    }

    public CustomFieldView getUnderlyingCustomField() {
        return underlyingCustomField;
    }

    public CheckParameterFieldView getDependency() {
        return dependency;
    }

    public void setDependency(CheckParameterFieldView dependency) {
        this.dependency = dependency;
    }
}
