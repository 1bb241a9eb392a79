package com.zendavio.basebookingapp.tools.onboarding.entities;

/**
 * Body of a step's result: the service that produced it (null for personal data) and its payload.
 */
public class ServiceResult {

    private String service;
    private Object payload;

    public ServiceResult(String service, Object payload) {
        this.service = service;
        this.payload = payload;
    }
}
