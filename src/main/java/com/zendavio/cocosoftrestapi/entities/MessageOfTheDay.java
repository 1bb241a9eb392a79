/*
 * Carries one message text that the class only exposes through its getter and includes in its
 * toString output.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

/**
 * Represents the message of the day
 */
public class MessageOfTheDay implements Serializable {
    private String message;

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "MessageOfTheDay{" +
                "message=" + message +
                '}';
    }
}
