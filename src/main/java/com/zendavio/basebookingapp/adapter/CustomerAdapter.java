/*
 * Binds a list of customers to a spinner: the closed view shows a customer in bold,
 * middle-ellipsized text, and each drop-down row shows the customer in plain text. Both views fill
 * their text through the static fillCustomerInTextView, which other code can also call to show a
 * customer's name, with a warning icon when the customer is inactive. The constructor stores the
 * caller's list without copying it, so addCustomer changes that list too.
 */
package com.zendavio.basebookingapp.adapter;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zendavio.androidtools.ViewTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.ViewHolder;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.enums.CustomerState;

import java.util.List;

public class CustomerAdapter extends BaseAdapter {

    /**
     * inToolbar affects only the closed spinner view, where it switches to the action-bar text
     * colour; drop-down rows keep the layout's default colour.
     */
    public CustomerAdapter(final AbstractWebserviceActivity context, List<Customer> customers, boolean inToolbar) {
        this.context = context;
        this.customers = customers;
        this.inToolbar = inToolbar;
    }

    private List<Customer> customers;
    private AbstractWebserviceActivity     context;
    private boolean                        inToolbar;

    @Override
    public int getCount() {
        return customers.size();
    }

    @Override
    public Customer getItem(int position) {
        return customers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The customer id becomes the row id, so two entries with the same id report the same row
        // id.
        return getItem(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated only when no recycled one is passed in; a recycled row is filled
        // again below, so every styling step must run on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_item, parent, false);
        }
        final Customer customer = getItem(position);
        final TextView text1 = ViewHolder.get(convertView, android.R.id.text1);

        fillCustomerInTextView(context, customer, text1);
        text1.setTypeface(null, Typeface.BOLD);
        text1.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        // When inToolbar is false, no colour is set and the layout's text colour stays.
        if (inToolbar) {
            text1.setTextColor(context.getResources().getColor(R.color.actionbar_text));
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_spinner_dropdown_item, parent,
                    false);
        }

        final Customer customer = getItem(position);
        final TextView text1 = ViewHolder.get(convertView, android.R.id.text1);
        fillCustomerInTextView(context, customer, text1);

        return convertView;
    }

    /**
     * Both branches set the compound drawables explicitly, so a recycled TextView never keeps the
     * warning icon from a customer it showed before.
     */
    public static void fillCustomerInTextView(AbstractWebserviceActivity context, Customer customer, TextView textView) {

        // The warning icon appears only for non-active customers other than the "all customers"
        // entry, which never gets it, whatever its state.
        if (customer.getState() != CustomerState.Active && (customer.getId() != AbstractWebserviceActivity.ALL_CUSTOMERS_CUSTOMER_ID)) {
            //set warning sign
            textView.setCompoundDrawablesWithIntrinsicBounds(null, null, ViewTools.getTintedDrawable(context, R.drawable.ic_info_warning, R.color.warning), null);
        } else {
            //remove any eventually existing icon
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        textView.setText(customer.getName());
    }

    /**
     * Finds the customer with equals and returns its index, or -1 when it is absent; any exception
     * thrown by the lookup also yields -1.
     */
    public int getPosition(Customer customer) {
        try {
            return customers.indexOf(customer);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Inserts into the shared list and refreshes the spinner; index must be between 0 and size
     * inclusive, or List.add throws.
     */
    public void addCustomer(int index, Customer customer)
    {
        customers.add(index, customer);
        notifyDataSetChanged();
    }

}
