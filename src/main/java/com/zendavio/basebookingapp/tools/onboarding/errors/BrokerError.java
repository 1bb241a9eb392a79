package com.zendavio.basebookingapp.tools.onboarding.errors;

/**
 * Error answer of the broker ({"message": ...}), with the request's data attached by the app.
 */
public class BrokerError {

    private String message;
    private AdditionalBrokerErrorData additionalBrokerErrorData;

    public BrokerError() {
    }

    public String getMessage() {
        return message;
    }

    public AdditionalBrokerErrorData getAdditionalBrokerErrorData() {
        return additionalBrokerErrorData;
    }

    public void setAdditionalBrokerErrorData(AdditionalBrokerErrorData additionalBrokerErrorData) {
        this.additionalBrokerErrorData = additionalBrokerErrorData;
    }
}
