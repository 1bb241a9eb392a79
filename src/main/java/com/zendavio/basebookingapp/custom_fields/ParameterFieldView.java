package com.zendavio.basebookingapp.custom_fields;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.enums.ParameterFieldType;

/**
 * Base for fields built from provider parameters. It carries the parameter type plus flags for
 * visibility, editability and whether input is required.
 */
public abstract class ParameterFieldView extends AbstractFieldView {

    private boolean editable;
    private boolean shown;
    private ParameterFieldType type;
    private boolean mandatory;

    /**
     *
     * @param shown Whether the field is shown
     * @param editable Whether the field should be shown as editable field if it serves any value choices for the user
     * @param mandatory Whether the field has to be filled by the user
     */
    public ParameterFieldView(AbstractWebserviceActivity ctx, String label, ParameterFieldType type, boolean shown, boolean editable, boolean mandatory) {
        super(ctx, label);
        this.type = type;
        this.shown = shown;
        this.editable = editable;
        this.mandatory = mandatory;
    }

    public boolean isEditable() {
        return editable;
    }

    public ParameterFieldType getType() {
        return type;
    }

    /**
     * Has no effect on subclasses that override isShown(); ListParameterFieldView decides from its
     * list size instead.
     */
    public void setShown(boolean shown) {
        this.shown = shown;
    }

    @Override
    public boolean isShown() {

        return shown;
    }

    /**
     * Subclasses may narrow this. TextParameterFieldView additionally requires its dependency to
     * be checked.
     */
    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }
}
