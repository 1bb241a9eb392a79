/*
 * Base for views backed by a custom field from the REST entities. Visibility, mandatory state and
 * label are read live from that field, and a static factory maps each field type to its view
 * class. The mandatory state can be switched off per view with the override flag.
 */
package com.zendavio.basebookingapp.custom_fields;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.cocosoftrestapi.entities.CustomField;
import com.zendavio.cocosoftrestapi.entities.CustomFieldValue;

public abstract class CustomFieldView extends AbstractFieldView {

    private CustomField customField;

    public boolean isOverrideMandatory() {
        return overrideMandatory;
    }

    public void setOverrideMandatory(boolean overrideMandatory) {
        this.overrideMandatory = overrideMandatory;
    }

    /**
     * When true, isMandatory reports false whatever the field says, which also drops the asterisk
     * from any row built afterwards.
     */
    private boolean overrideMandatory = false;

    public CustomFieldView(CustomField customField, CustomFieldValue defaultContents, AbstractWebserviceActivity context) {
        // defaultContents is not stored here; CustomCheckFieldView and CustomDateFieldView, for
        // example, read it in their own constructors.
        super(context, customField.getLabel());
        this.customField = customField;

    }

    public static CustomFieldView createFromCustomField(CustomField customField, CustomFieldValue defaultContents, AbstractWebserviceActivity context) {
        // Returns null for any type not listed, so callers get no view for it.
        switch (customField.getType()) {
            case DropDownField:
                return new CustomListFieldView(customField, defaultContents, context);
            case TextField:
                return new CustomTextFieldView(customField, defaultContents, context);
            case IntField:
                return new CustomIntFieldView(customField, defaultContents, context);
            case FloatField:
                return new CustomFloatFieldView(customField, defaultContents, context);
            case CheckBoxField:
                return new CustomCheckFieldView(customField, defaultContents, context);
            case DateTimeField:
                return new CustomDateFieldView(customField, defaultContents, context);
            case RadioButtonField:
                return new CustomRadioFieldView(customField, defaultContents, context);
            default:
                return null;
        }
    }

    public CustomField getCustomField() {
        return customField;
    }

    @Override
    public boolean isShown() {
        return customField.isVisible();
    }

    @Override
    public boolean isMandatory() {
        return customField.isMandatory() && !isOverrideMandatory();
    }

    @Override
    protected String getLabel() {
        // Read from the field on each call rather than from the label stored by the base class.
        return customField.getLabel();
    }

    public boolean isVisibleToUser() {
        return customField.isVisible();
    }

    @Override
    public abstract CustomFieldValue getValue();
}
