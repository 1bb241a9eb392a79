/*
 * Abstract POST to registrations whose reply is parsed into a Registration; no body is set here,
 * so callers may set one with setBodyObject.
 */
package com.zendavio.basebookingapp.tools.onboarding.requests;

import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.onboarding.entities.Registration;

public abstract class PostRegistrationRequest extends BrokerRequest<Registration> {

    public PostRegistrationRequest(AbstractWebserviceActivity context) {
        super(context, Method.POST, "registrations", Registration.class);
    }
}
