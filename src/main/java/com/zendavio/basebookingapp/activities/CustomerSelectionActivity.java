/*
 * Lets the user search for a customer on the server and pick one from a list that grows a page at
 * a time. Typing in the query field, pull-to-refresh and base initialization each request a fresh
 * first page that replaces the list. Scrolling near the end requests the next page, starting at
 * serverRowCount. The flags clearPending and loadMoreAfterClear hold back a next-page request
 * while a fresh page is in flight, then send it once that page has arrived. Tapping a row puts the
 * customer into the launching intent and finishes with RESULT_CUSTOMER_SELECTED.
 */
package com.zendavio.basebookingapp.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zendavio.androidtools.GeneralTools;
import com.zendavio.basebookingapp.R;
import com.zendavio.basebookingapp.adapter.CustomerAdapter;
import com.zendavio.basebookingapp.enums.StyleType;
import com.zendavio.basebookingapp.tools.EndlessScrollListener;
import com.zendavio.basebookingapp.tools.Tools;
import com.zendavio.cocosoftrestapi.entities.Customer;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.requests.GetCustomers;
import com.zendavio.cocosoftrestapi.session.VolleySingleton;

import java.util.ArrayList;

public class CustomerSelectionActivity extends AbstractWebserviceActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Result code passed to setResult when a row is tapped; the chosen customer travels in the
     * extra named by SELECTED_CUSTOMER.
     */
    public static final int RESULT_CUSTOMER_SELECTED = 5555;
    public static final String SELECTED_CUSTOMER = "selected_customer";
    private SwipeRefreshLayout swipeContainer;
    private ListView customerList;
    private ArrayAdapter<Customer> listAdapter;
    private String query = "";
    private EndlessScrollListener scrollListener;
    /**
     * Rows the server has returned for the current query. They are counted before deleted
     * customers are filtered out, so this can be larger than the adapter's count, and it stays in
     * step with the server's offsets.
     */
    private int serverRowCount = 0;
    /**
     * True while a request that will replace the whole list is in flight.
     */
    private boolean clearPending = false;
    /**
     * Set when a next-page request came in while clearPending was true. It is served once the
     * fresh page arrives, or dropped if that request fails.
     */
    private boolean loadMoreAfterClear = false;

    @Override
    protected void onBaseInitialized() {
        // First page for the empty query, sent once the base activity reports it is ready.
        startGetCustomersTask(0, true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_selection);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.customer_selection_swipeContainer);
        swipeContainer.setOnRefreshListener(this);
        Tools.initializeSwipeRefreshLayout(this, swipeContainer);

        Toolbar toolbar = (Toolbar) findViewById(R.id.customer_selection_toolbar);
        if (toolbar != null) {
            Drawable backArrow = getResources().getDrawable(R.drawable.ic_arrow_back);
            int actionbarTextColor = getResources().getColor(R.color.actionbar_text);
            if (backArrow != null) {
                backArrow.setColorFilter(actionbarTextColor, PorterDuff.Mode.SRC_IN);
            }
            toolbar.setNavigationIcon(backArrow);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }


        listAdapter = new ArrayAdapter<Customer>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they are; a row is inflated only when there is none
                // to recycle.
                View v = convertView;
                if(v == null) {
                    //noinspection deprecation
                    v = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                }

                Customer customer = getItem(position);
                TextView mainText = (TextView) v.findViewById(android.R.id.text1);
                CustomerAdapter.fillCustomerInTextView(CustomerSelectionActivity.this, customer, mainText);


                return v;
            }
        };

        final EditText queryView = (EditText) findViewById(R.id.customer_selection_editText_query);
        queryView.setHintTextColor(GeneralTools.adjustAlphaForColor(getResources().getColor(R.color.actionbar_text), 0.3f));
        queryView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit restarts at offset 0 with the list cleared. The request for the
                // previous text is cancelled in startGetCustomersTask.
                query = queryView.getText().toString();
                startGetCustomersTask(0, true);
            }
        });

        customerList = (ListView) findViewById(R.id.customer_selection_listView);
        scrollListener = new EndlessScrollListener(5) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The number of rows the server has returned so far is used as the start offset:
                // with 40 rows, the next request asks for rows 40 to 59.
                startGetCustomersTask(serverRowCount, false);
            }
        };
        customerList.setOnScrollListener(scrollListener);
        customerList.setAdapter(listAdapter);
        customerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Customer customer = listAdapter.getItem(position);
                customerSelected(customer);
            }
        });

    }

    private void customerSelected(Customer customer) {
        // The result goes back in the same intent that started this activity.
        Intent intent = getIntent();
        intent.putExtra(SELECTED_CUSTOMER, customer);
        setResult(RESULT_CUSTOMER_SELECTED, intent);
        finish();
        useBackTransition();
    }

    @Override
    protected boolean useHomeAsBack() {
        return true;
    }

    @Override
    public StyleType getStyleType() {
        return StyleType.noActionbar;
    }

    @Override
    public void setLoading(boolean showProgressBar) {
        if(swipeContainer != null) {
            swipeContainer.setRefreshing(showProgressBar);
        }
    }

    /**
     * startIndex is the server row offset, and pages are 20 rows long. When clearWhenReady is true
     * the response replaces the list; otherwise it is appended.
     */
    public void startGetCustomersTask(int startIndex, final boolean clearWhenReady) {
        // A further page is not requested while a fresh first page is still pending; it follows
        // once that page has arrived.
        if (!clearWhenReady && clearPending) {
            loadMoreAfterClear = true;
            return;
        }
        // A next-page request only gets here when no fresh page is pending, so this line only ever
        // turns the flag on for fresh-page requests.
        clearPending = clearWhenReady;
        setLoading(true);

        // Requests still outstanding for this activity are cancelled before the new one is queued,
        // so a superseded page request does not stay in flight next to a newer one.
        VolleySingleton.getInstance().cancelRequests(this);
        addRequestToQueue(new GetCustomers(this, query, true, 20, startIndex) {
            @Override
            public void deliverRequestError(RequestError requestError) {
                // TODO Error Handling
                if (clearWhenReady) {
                    // Both flags are reset when a fresh page fails. Otherwise later scroll
                    // requests would stay deferred, and a deferred page would be requested against
                    // a list that was never reset.
                    clearPending = false;
                    loadMoreAfterClear = false;
                }
                setLoading(false);
            }

            @Override
            protected void deliverResponse(ListResponse<Customer> response) {
                ArrayList<Customer> listData = response.getListData();
                // A fresh page of 20 rows sets the count to 20, and a following page of 20 raises
                // it to 40. The count is taken before removeDeletedCustomersFromList shortens
                // listData.
                serverRowCount = (clearWhenReady ? 0 : serverRowCount) + listData.size();
                if (clearWhenReady) {
                    clearPending = false;
                }
                removeDeletedCustomersFromList(getProfile(), listData);
                if(clearWhenReady) {
                    listAdapter.clear();
                    // Nothing matched on the server, so the list area is hidden. It is shown again
                    // as soon as a fresh page reports any rows.
                    if(response.getMaxCount() == 0) {
                        swipeContainer.setVisibility(View.GONE);
                    } else {
                        swipeContainer.setVisibility(View.VISIBLE);
                    }
                }

                listAdapter.addAll(listData);

                setLoading(false);
                // The deferred next page starts at the new offset, for example 20 after a first
                // page of 20 rows.
                if (clearWhenReady && loadMoreAfterClear) {
                    loadMoreAfterClear = false;
                    startGetCustomersTask(serverRowCount, false);
                }
            }
        });

    }

    @Override
    public void onRefresh() {
        startGetCustomersTask(0, true);
    }
}
