package com.zendavio.cocosoftrestapi.entities;

import com.zendavio.cocosoftrestapi.entities.c2_25.CurrencyValueText;

/**
 * Invoice data of the logged in user.
 */
public class Invoice {

    /**
     * An invoice account with the sums of its invoices that are due and overdue.
     */
    public static class InvoiceAccount {

        private CurrencyValueText amountDue;
        private CurrencyValueText amountOverdue;

        public CurrencyValueText getAmountDue() {
            return amountDue;
        }

        public CurrencyValueText getAmountOverdue() {
            return amountOverdue;
        }
    }
}
