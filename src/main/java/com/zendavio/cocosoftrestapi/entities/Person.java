package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * The person behind the logged in system user, as sent with the profile. The app reads none of
 * its data.
 */
public class Person implements Serializable {

    private static final long serialVersionUID = -6803962935146950541L;
}
