/*
 * Pairs a warning level with a critical overdue amount as a read-only serializable value, and no
 * code in this class assigns either field.
 */
package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.enums.WarningLevelEnum;

import java.io.Serializable;

/**
 * Summary of the overdue payments of a user
 */
public class OverduePaymentsSummary implements Serializable {
    private WarningLevelEnum warningLevelEnum;
    private CriticalOverdueAmount criticalOverdueAmount;

    public WarningLevelEnum getWarningLevelEnum() {
        return warningLevelEnum;
    }

    public CriticalOverdueAmount getCriticalOverdueAmount() {
        return criticalOverdueAmount;
    }

    /**
     * Each field is rendered by its own toString, so an unset field prints as "null".
     */
    @Override
    public String toString() {
        return "OverduePaymentsSummary{" +
                "warningLevelEnum=" + warningLevelEnum +
                ", criticalOverdueAmount=" + criticalOverdueAmount +
                '}';
    }
}
