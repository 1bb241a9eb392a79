package com.zendavio.basebookingapp.tools.onboarding.errors;

/**
 * Reported to the crash log when the broker answers with a server error.
 */
public class BrokerInternalErrorException extends Exception {

    public BrokerInternalErrorException(String message) {
        super(message);
    }
}
