package com.zendavio.basebookingapp.tools.onboarding.errors;

import java.util.List;

/**
 * The broker's 422 answer: one error for each rejected field.
 */
public class ValidationError extends BrokerError {

    private List<FieldError> errors;

    public List<FieldError> getErrors() {
        return errors;
    }
}
