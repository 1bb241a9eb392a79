/*
 * Builds a GET request to the Profile resource, parsed into a Profile, optionally with an
 * includeCustomer id. Unlike GetExtendedProfile it sends no flags or locale and does not call
 * setShouldCache.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.zendavio.cocosoftrestapi.entities.Profile;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;

public abstract class GetProfile extends GsonRequest<Profile> {

	private static final String NAME = "Profile";

	public GetProfile(RequestCaller caller) {
		super(caller, Method.GET, NAME, Profile.class);
	}

	public GetProfile(RequestCaller caller, Integer includeCustomer) {
		super(caller, Method.GET, NAME, Profile.class, Tools.newParam("includeCustomer", includeCustomer));
	}

}
