/*
 * Abstract GET of registrations/<id> that parses the reply into a Registration; callers subclass
 * it to supply deliverResponse and deliverBrokerError.
 */
package com.zendavio.basebookingapp.tools.onboarding.requests;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.onboarding.entities.Registration;

public abstract class GetRegistrationRequest extends BrokerRequest<Registration> {

    public GetRegistrationRequest(AbstractWebserviceActivity context, String id) {
        super(context, Method.GET, "registrations/" + id, Registration.class);
    }
}
