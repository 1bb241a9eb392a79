package com.zendavio.cocosoftrestapi.entities;

/**
 * Body of an error answer of the server: a success code naming the failed rule (negative) and a
 * message for the user.
 */
public class CocosoftErrorResponse {

    private int successCode;
    private String message;

    public int getSuccessCode() {
        return successCode;
    }

    public String getMessage() {
        return message;
    }
}
