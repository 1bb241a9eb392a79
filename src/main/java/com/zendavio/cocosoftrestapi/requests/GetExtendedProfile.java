/*
 * Builds a GET request to the same Profile resource that GetProfile uses, parsed into a Profile,
 * with flags that choose extra sections and a locale. Each boolean goes through String.valueOf
 * before Tools.newParam, so it is passed as the text "true" or "false". The two constructors
 * differ only in the includeCustomer id. Both call setShouldCache(false) after super, so it
 * applies to every instance.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;

import java.util.Locale;

public abstract class GetExtendedProfile extends GsonRequest<Profile> {

	private static final String NAME = "Profile";

	public GetExtendedProfile(RequestCaller caller,
			boolean includeInactiveCustomer, boolean includeReservationsForCustomers,
			boolean includeProviderConfiguration, boolean includeCategories, Locale locale) {
		// The newParam calls are not in the constructor's argument order
		// (includeReservationsForCustomers comes before includeInactiveCustomer), so when editing,
		// match each value by its parameter name.
		super(caller, Method.GET, NAME, Profile.class, 
				Tools.newParam("includeReservationsForCustomers", String.valueOf(includeReservationsForCustomers)),
				Tools.newParam("includeInactiveCustomer", String.valueOf(includeInactiveCustomer)),
				Tools.newParam("includeProviderConfiguration", String.valueOf(includeProviderConfiguration)),
				Tools.newParam("includeCategories", String.valueOf(includeCategories)),
				Tools.newParam("locale", locale));
		setShouldCache(false);
	}
	
	/**
	 * Same parameters as the first constructor, plus includeCustomer.
	 */
	public GetExtendedProfile(RequestCaller caller, Integer includeCustomer,
			boolean includeInactiveCustomer, boolean includeReservationsForCustomers,
			boolean includeProviderConfiguration, boolean includeCategories, Locale locale) {
		super(caller, Method.GET, NAME, Profile.class, 
				Tools.newParam("includeCustomer", includeCustomer),
				Tools.newParam("includeReservationsForCustomers", String.valueOf(includeReservationsForCustomers)),
				Tools.newParam("includeInactiveCustomer", String.valueOf(includeInactiveCustomer)),
				Tools.newParam("includeProviderConfiguration", String.valueOf(includeProviderConfiguration)),
				Tools.newParam("includeCategories", String.valueOf(includeCategories)),
				Tools.newParam("locale", locale));
		setShouldCache(false);
	}

}
