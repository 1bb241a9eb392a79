package com.zendavio.basebookingapp.tools.onboarding.enums;

/**
 * Services the broker offers for a step: the identity check and the payment.
 */
public enum ServiceType {
    ixrerex,
    stripe
}
