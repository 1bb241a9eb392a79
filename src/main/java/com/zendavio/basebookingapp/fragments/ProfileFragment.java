/*
 * Shows the signed-in user's display and login names and, depending on two boolean resources,
 * totals of driving credits and of due and overdue invoice amounts fetched through queued REST
 * requests. requestCounter tracks outstanding requests: each launch increments it, each success or
 * error callback decrements it, and showAmount renders totals and hides the progress bar only once
 * it reaches zero. Success callbacks add the returned list into the amount fields. An offline
 * check or a request error instead clears the matching show flag, keeping that section hidden. A
 * payment-management URL from the configuration, when present, enables a button that opens it in a
 * Chrome Custom Tab.
 */
package com.zendavio.basebookingapp.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zendavio.androidtools.GeneralTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.MainActivity;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.DrivingCredit;
import com.zendavio.cocosoftrestapi.entities.Invoice.InvoiceAccount;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.requests.GetDrivingCredits;
import com.zendavio.cocosoftrestapi.requests.GetInvoiceAccounts;

import java.util.ArrayList;

public class ProfileFragment extends AbstractMainFragment {

    /**
     * Requests launched but not yet answered; showAmount waits until this is zero or below.
     */
    private int requestCounter = 0;
    /**
     * Running totals summed over every returned item; loadAmounts resets them to zero before new
     * requests are queued.
     */
    private double invoiceAmountOverdue = 0;
    private double invoiceAmountDue = 0;
    private double driverCreditAmount = 0;
    /**
     * Start from the bool resources and are switched off when a request cannot start or fails,
     * which keeps that section hidden in showAmount.
     */
    private boolean showDrivingCredits;
    private boolean showAccountInvoices;

    /**
     * Root view kept so showAmount can reveal the description labels after the requests finish.
     */
    private View view;
    private ProgressBar progressBar;

    private TextView tvName;
    private TextView tvUsername;
    private TextView tvDrivingCredits;
    private TextView tvInvoiceAmountDue;
    private TextView tvInvoiceAmountOverdue;
    private Button buttonGoToMyInvoices;

    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile, container, false);

		/* init views */
        initViews();

		/* show user information */
        showUserInformation();

		/* load driving credits and invoice accounts */
        loadAmounts();
        return view;
    }

    private void initViews() {
        toolbar = (Toolbar) view.findViewById(R.id.fragment_toolbar);
        setToolbar(toolbar);
        setTitle(R.string.profile_title);

        progressBar = (ProgressBar) view.findViewById(R.id.profile_progress_bar);
        tvName = (TextView) view.findViewById(R.id.profile_textview_name_val);
        tvUsername = (TextView) view.findViewById(R.id.profile_textview_username_val);
        tvDrivingCredits = (TextView) view.findViewById(R.id.profile_textview_driving_credits_val);
        tvInvoiceAmountDue = (TextView) view.findViewById(R.id.profile_textview_invoice_amount_due_val);
        tvInvoiceAmountOverdue = (TextView) view.findViewById(R.id.profile_textview_invoice_amount_overdue_val);

        // Every amount label and value starts hidden; showAmount reveals only the sections whose
        // flags are still set.
        view.findViewById(R.id.profile_textview_driving_credits_desc).setVisibility(View.GONE);
        view.findViewById(R.id.profile_textview_invoice_amount_overdue_desc).setVisibility(View.GONE);
        view.findViewById(R.id.profile_textview_invoice_amount_due_desc).setVisibility(View.GONE);

        tvInvoiceAmountDue.setVisibility(View.GONE);
        tvInvoiceAmountOverdue.setVisibility(View.GONE);
        tvDrivingCredits.setVisibility(View.GONE);

        buttonGoToMyInvoices = (Button) view.findViewById(R.id.profile_button_go_to_my_invoices);
        final String paymentManagementUrl = getRuntimeConfiguration().getGeneralConfiguration().getProfilePaymentManagementUrl();
        // A null or empty URL hides the button.
        if (!TextUtils.isEmpty(paymentManagementUrl)) {
            buttonGoToMyInvoices.setVisibility(View.VISIBLE);
            buttonGoToMyInvoices.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    getParent().openURLInChromeCustomTab("My Invoices", paymentManagementUrl);
                }
            });
        } else {
            buttonGoToMyInvoices.setVisibility(View.GONE);
        }
    }

	/* AbstractMainFragment overrides */

    @Override
    public int getMenuItemId() {
        return MainActivity.PROFILE_ID;
    }

	/* ---------- Request ---------- */

    private void showUserInformation() {
        // Needs a profile with a system user; both displayed names come from it.
        Profile profile = getProfile();
        String displayName = profile.getSystemuser().getDisplayName();
        String userName = profile.getSystemuser().getLoginName();

        tvUsername.setText(userName);
        tvName.setText(displayName);
    }

    /**
     * Loads the driving credit as well as the invoice amounts depending on the values set in bool resources.
     */
    private void loadAmounts() {
        driverCreditAmount = 0;
        invoiceAmountDue = 0;
        invoiceAmountOverdue = 0;
        showDrivingCredits = getResources().getBoolean(R.bool.profile_show_driving_credits);
        showAccountInvoices = getResources().getBoolean(R.bool.profile_show_account_invoices);

        // Each enabled section starts its own request and shows the progress bar; with both flags
        // off nothing is requested.
        if (showDrivingCredits) {
            progressBar.setVisibility(View.VISIBLE);
            getDrivingCredit();
        }
        if (showAccountInvoices) {
            progressBar.setVisibility(View.VISIBLE);
            getInvoiceAccount();
        }
    }

    private void getDrivingCredit() {
        // When offline the section is dropped and showAmount runs at once, so any other finished
        // section can still be displayed.
        if (!GeneralTools.isOnline(getParent())) {
            showError(R.string.error_no_internet_connection_message);
            showDrivingCredits = false;
            showAmount();
            return;
        }

        GetDrivingCredits request = new GetDrivingCredits(getParent()) {

            @Override
            protected void deliverResponse(final ListResponse<DrivingCredit> response) {
                // Decremented before the totals are added, so the showAmount call at the end of
                // onDrivingCreditLoaded already counts this request as finished.
                requestCounter--;
                onDrivingCreditLoaded(response.getListData());
            }

            @Override
            public void deliverRequestError(final RequestError e) {
                requestCounter--;
                ProfileFragment.this.log(e);
                ProfileFragment.this.onError(e);
                // Clears the flag so the credits section stays hidden, then lets showAmount
                // display whatever else has loaded.
                showDrivingCredits = false;
                showAmount();
            }
        };
        // Incremented before queuing, so the request is counted before any of its callbacks can
        // decrement the counter.
        requestCounter++;
        addRequestToQueue(request);
    }

    private void getInvoiceAccount() {
        if (!GeneralTools.isOnline(getParent())) {
            showError(R.string.error_no_internet_connection_message);
            showAccountInvoices = false;
            showAmount();
            return;
        }

        GetInvoiceAccounts request = new GetInvoiceAccounts(getParent()) {
            @Override
            protected void deliverResponse(final ListResponse<InvoiceAccount> response) {
                requestCounter--;
                onInvoiceAccountsLoaded(response.getListData());
            }

            @Override
            public void deliverRequestError(final RequestError e) {
                ProfileFragment.this.requestCounter--;
                ProfileFragment.this.log(e);
                ProfileFragment.this.onError(e);
                showAccountInvoices = false;
                showAmount();
            }
        };
        requestCounter++;
        addRequestToQueue(request);
    }

    private void onInvoiceAccountsLoaded(ArrayList<InvoiceAccount> list) {
        for (InvoiceAccount invoiceAccount : list) {
            // Amounts are summed over all accounts, e.g. two accounts due 10.00 and 5.50 give
            // 15.50 due.
            invoiceAmountDue += invoiceAccount.getAmountDue().getValue();
            invoiceAmountOverdue += invoiceAccount.getAmountOverdue().getValue();
        }

        showAmount();
    }

    private void onDrivingCreditLoaded(ArrayList<DrivingCredit> list) {
        for (DrivingCredit drivingCredit : list) {
            driverCreditAmount += drivingCredit.getAmount();
        }

        showAmount();
    }

    /**
     * Formats the amounts with the configured currency symbol and shows them once all requests have finished.
     */
    private void showAmount() {
        // Called after each finished or skipped request, but renders only when nothing is pending:
        // with both requests queued, the first reply only adds to the totals and the second
        // triggers the display.
        if (requestCounter <= 0) {
            String currencySymbol = getProviderConfiguration().getCurrencySymbol();
            if (showDrivingCredits) {
                view.findViewById(R.id.profile_textview_driving_credits_desc).setVisibility(View.VISIBLE);
                tvDrivingCredits.setText(Tools.formatMoneyAmount(driverCreditAmount, currencySymbol));
                tvDrivingCredits.setVisibility(View.VISIBLE);
            }
            if (showAccountInvoices) {
                view.findViewById(R.id.profile_textview_invoice_amount_due_desc).setVisibility(View.VISIBLE);

                tvInvoiceAmountDue.setText(Tools.formatMoneyAmount(invoiceAmountDue, currencySymbol));
                tvInvoiceAmountDue.setVisibility(View.VISIBLE);

                // The overdue line appears only for a positive total; at zero it stays hidden
                // while the due amount is still shown.
                if (invoiceAmountOverdue > 0) {
                    view.findViewById(R.id.profile_textview_invoice_amount_overdue_desc).setVisibility(View.VISIBLE);

                    tvInvoiceAmountOverdue.setText(Tools.formatMoneyAmount(invoiceAmountOverdue, currencySymbol));
                    tvInvoiceAmountOverdue.setVisibility(View.VISIBLE);
                }
            }

            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public String getName() {
        return "Profile";
    }

}
