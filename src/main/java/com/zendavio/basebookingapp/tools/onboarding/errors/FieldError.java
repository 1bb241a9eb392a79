package com.zendavio.basebookingapp.tools.onboarding.errors;

/**
 * One rejected field of the personal data and why.
 */
public class FieldError {

    private Path path;
    private String message;

    public Path getPath() {
        return path;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The fields of the personal data, named as in its JSON.
     */
    public enum Path {
        firstName,
        lastName,
        emailAddress,
        password,
        street,
        zip,
        city,
        state,
        country
    }
}
