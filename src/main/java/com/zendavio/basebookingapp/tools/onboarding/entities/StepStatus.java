package com.zendavio.basebookingapp.tools.onboarding.entities;

import com.zendavio.basebookingapp.tools.onboarding.enums.Status;

import java.io.Serializable;

/**
 * State of one step of a registration.
 */
public class StepStatus implements Serializable {

    private Status status;

    public Status getStatus() {
        return status;
    }
}
