package com.zendavio.basebookingapp.tools.onboarding.entities;

/**
 * Payload of the identity check step: the reference of the finished scan.
 */
public class IxrerexPayload {

    private String scanReference;

    public IxrerexPayload(String scanReference) {
        this.scanReference = scanReference;
    }
}
