package com.zendavio.basebookingapp.enums;

/**
 * What the value of an additional content is: a web address, an e-mail address or a phone number.
 */
public enum AdditionalContentType {
    URL, EMAIL, PHONE
}
