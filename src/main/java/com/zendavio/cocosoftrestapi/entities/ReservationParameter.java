/*
 * Carries one set of reservation settings as read-only values: limits, distances with their check
 * flags, change windows, class reservation intervals and unit counts. The class only stores and
 * returns these values and computes nothing from them. It has no setters or constructors of its
 * own. Identity rests on id alone through equals and hashCode, and toString lists every field.
 */
package com.zendavio.cocosoftrestapi.entities;

import java.io.Serializable;

public class ReservationParameter implements Serializable {

    private static final long serialVersionUID = 3983732710875192662L;

    /**
     * id is the identity used by equals and hashCode; externalId is kept separately and plays no
     * part in equality.
     */
    private int id;

    private int externalId;

    private String name;

    /**
     * Fields declared as Integer can be null to mean unset, unlike the int and boolean fields,
     * which read as 0 or false when never assigned.
     */
    private Integer minutesPerUnit;

    /**
     * reservationGap is a primitive, so getReservationGap boxes it and never returns null even
     * though its return type is Integer.
     */
    private int reservationGap;

    private boolean allowedCustomerChanges;

    /**
     * Nothing in this class checks that a minimum stays at or below its maximum, for restrictions
     * or for durations.
     */
    private Integer restrictionsMinimum;

    private Integer restrictionsMaximum;

    private Integer durationMinimum;

    private Integer durationMaximum;

    private Integer changeDistance;

    /**
     * The check flags are kept as raw strings, and nothing here parses or validates their content.
     */
    private String changeDistanceCheckFlag;

    private Integer revokeDistance;

    private String revokeDistanceCheckFlag;

    private Integer priority;

    /**
     * These six change values are independent nullable numbers, and none of them is derived from
     * another here.
     */
    private Integer changeStartDatebackBeforeBegin;

    private Integer changeStartPostponeBeforeBegin;

    private Integer changeStopDatebackBeforeBegin;

    private Integer changeStopPostponeBeforeBegin;

    private Integer changeStopDatebackAfterEnd;

    private Integer changeStopPostponeAfterEnd;

    private boolean alwaysReturnSingleOffer;

    private Integer classResImmovableMinutesBeforeStart;

    private Integer classResOptimizationIntervalBefore;

    private Integer classResOptimizationIntervalAfter;

    private boolean ensureLiquidity;

    private boolean changeAllowChangingCustomer;

    /**
     * automaticShorteningType is a free string rather than an enum, so this class accepts any
     * value for it.
     */
    private String automaticShorteningType;

    private Integer automaticExtensionUnitCount;

    private Integer spontaneousUseUnitCount;

    private Integer handsOnTimeInMinutes;

    public int getId() {
        return id;
    }

    public int getExternalId() {
        return externalId;
    }

    public String getName() {
        return name;
    }

    public Integer getMinutesPerUnit() {
        return minutesPerUnit;
    }

    public Integer getReservationGap() {
        return reservationGap;
    }

    public boolean isAllowedCustomerChanges() {
        return allowedCustomerChanges;
    }

    public Integer getRestrictionsMinimum() {
        return restrictionsMinimum;
    }

    public Integer getRestrictionsMaximum() {
        return restrictionsMaximum;
    }

    public Integer getDurationMinimum() {
        return durationMinimum;
    }

    public Integer getDurationMaximum() {
        return durationMaximum;
    }

    public Integer getChangeDistance() {
        return changeDistance;
    }

    public String getChangeDistanceCheckFlag() {
        return changeDistanceCheckFlag;
    }

    public Integer getRevokeDistance() {
        return revokeDistance;
    }

    public String getRevokeDistanceCheckFlag() {
        return revokeDistanceCheckFlag;
    }

    public Integer getPriority() {
        return priority;
    }

    public Integer getChangeStartDatebackBeforeBegin() {
        return changeStartDatebackBeforeBegin;
    }

    public Integer getChangeStartPostponeBeforeBegin() {
        return changeStartPostponeBeforeBegin;
    }

    public Integer getChangeStopDatebackBeforeBegin() {
        return changeStopDatebackBeforeBegin;
    }

    public Integer getChangeStopPostponeBeforeBegin() {
        return changeStopPostponeBeforeBegin;
    }

    public Integer getChangeStopDatebackAfterEnd() {
        return changeStopDatebackAfterEnd;
    }

    public Integer getChangeStopPostponeAfterEnd() {
        return changeStopPostponeAfterEnd;
    }

    public boolean isAlwaysReturnSingleOffer() {
        return alwaysReturnSingleOffer;
    }

    public Integer getClassResImmovableMinutesBeforeStart() {
        return classResImmovableMinutesBeforeStart;
    }

    public Integer getClassResOptimizationIntervalBefore() {
        return classResOptimizationIntervalBefore;
    }

    public Integer getClassResOptimizationIntervalAfter() {
        return classResOptimizationIntervalAfter;
    }

    public boolean isEnsureLiquidity() {
        return ensureLiquidity;
    }

    public boolean isChangeAllowChangingCustomer() {
        return changeAllowChangingCustomer;
    }

    public String getAutomaticShorteningType() {
        return automaticShorteningType;
    }

    public Integer getAutomaticExtensionUnitCount() {
        return automaticExtensionUnitCount;
    }

    public Integer getSpontaneousUseUnitCount() {
        return spontaneousUseUnitCount;
    }

    public int getHandsOnTimeInMinutes() {
        return handsOnTimeInMinutes;
    }

    /**
     * Hash is 31 + id, so id 12 gives 43, which is consistent with equals comparing only id.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + id;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class check means a subclass instance never equals a ReservationParameter,
        // even with the same id.
        if (getClass() != obj.getClass())
            return false;
        ReservationParameter other = (ReservationParameter) obj;
        if (id != other.id)
            return false;
        return true;
    }

    /**
     * Concatenates every field, so null Integer and String fields appear as the text null.
     */
    @Override
    public String toString() {
        return "ReservationParameter [id=" + id + ", externalId=" + externalId + ", name=" + name + ", minutesPerUnit=" + minutesPerUnit + ", reservationGap=" + reservationGap
               + ", allowedCustomerChanges=" + allowedCustomerChanges + ", restrictionsMinimum=" + restrictionsMinimum + ", restrictionsMaximum=" + restrictionsMaximum + ", durationMinimum="
               + durationMinimum + ", durationMaximum=" + durationMaximum + ", changeDistance=" + changeDistance + ", changeDistanceCheckFlag=" + changeDistanceCheckFlag + ", revokeDistance="
               + revokeDistance + ", revokeDistanceCheckFlag=" + revokeDistanceCheckFlag + ", priority=" + priority + ", changeStartDatebackBeforeBegin=" + changeStartDatebackBeforeBegin
               + ", changeStartPostponeBeforeBegin=" + changeStartPostponeBeforeBegin + ", changeStopDatebackBeforeBegin=" + changeStopDatebackBeforeBegin + ", changeStopPostponeBeforeBegin="
               + changeStopPostponeBeforeBegin + ", changeStopDatebackAfterEnd=" + changeStopDatebackAfterEnd + ", changeStopPostponeAfterEnd=" + changeStopPostponeAfterEnd + ", alwaysReturnSingleOffer="
               + alwaysReturnSingleOffer + ", classResImmovableMinutesBeforeStart=" + classResImmovableMinutesBeforeStart + ", classResOptimizationIntervalBefore="
               + classResOptimizationIntervalBefore + ", classResOptimizationIntervalAfter=" + classResOptimizationIntervalAfter + ", ensureLiquidity=" + ensureLiquidity + ", changeAllowChangingCustomer="
               + changeAllowChangingCustomer + ", automaticShorteningType=" + automaticShorteningType + ", automaticExtensionUnitCount=" + automaticExtensionUnitCount + ", spontaneousUseUnitCount="
               + spontaneousUseUnitCount + ", handsOnTimeInMinutes=" + handsOnTimeInMinutes + "]";
    }

}
