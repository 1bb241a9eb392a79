/*
 * Abstract DELETE of registrations/<id> whose reply Gson parses as a String; callers subclass it
 * to supply deliverResponse and deliverBrokerError.
 */
package com.zendavio.basebookingapp.tools.onboarding.requests;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;

public abstract class DeleteRegistrationRequest extends BrokerRequest<String> {

    public DeleteRegistrationRequest(AbstractWebserviceActivity context, String id) {
        super(context, Method.DELETE, "registrations/" + id, String.class);
    }
}
