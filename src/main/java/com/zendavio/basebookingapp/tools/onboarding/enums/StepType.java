package com.zendavio.basebookingapp.tools.onboarding.enums;

/**
 * Steps of a registration; the lower-cased name is the path of the step's service result.
 */
public enum StepType {
    personalData,
    idCheck,
    payment
}
