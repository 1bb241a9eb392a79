package com.zendavio.basebookingapp.configurations;

/**
 * Where a reservation's usage state is shown: in the list, in the summary or in both.
 */
public enum ReservationUsageStateVisibility {
    VisibleInBoth, VisibleInList, VisibleInSummary
}
