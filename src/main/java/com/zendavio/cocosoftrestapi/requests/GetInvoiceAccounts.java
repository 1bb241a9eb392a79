package com.zendavio.cocosoftrestapi.requests;

import com.google.gson.reflect.TypeToken;
import com.zendavio.cocosoftrestapi.entities.Invoice.InvoiceAccount;
import com.zendavio.cocosoftrestapi.entities.ListResponse;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Loads the invoice accounts of the logged in user with their due and overdue amounts.
 */
public abstract class GetInvoiceAccounts extends GsonRequest<ListResponse<InvoiceAccount>> {

	public GetInvoiceAccounts(RequestCaller caller) {
		super(caller, Method.GET, "InvoiceAccounts", new TypeToken<ListResponse<InvoiceAccount>>() {
		}.getType());
		setShouldCache(false);
	}

}
