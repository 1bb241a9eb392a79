package com.zendavio.cocosoftrestapi.enums;

/**
 * Input type of a provider's custom field.
 */
public enum CustomFieldType {
    TextField,
    IntField,
    FloatField,
    CheckBoxField,
    RadioButtonField,
    DropDownField,
    DateTimeField
}
