/*
 * Sends one step result of a registration as a PUT to registrations/<id>/<step>, with the step
 * chosen by which constructor is used. Each constructor wraps its payload in a ServiceResult and
 * sets it as the JSON body. The id check and payment steps carry a service name; personal data
 * carries none. The reply is parsed into the updated Registration; subclasses supply
 * deliverResponse and deliverBrokerError.
 */
package com.zendavio.basebookingapp.tools.onboarding.requests;

import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.zendavio.basebookingapp.activities.AbstractWebserviceActivity;
import com.zendavio.basebookingapp.tools.onboarding.entities.IxrerexPayload;
import com.zendavio.basebookingapp.tools.onboarding.entities.PersonalData;
import com.zendavio.basebookingapp.tools.onboarding.entities.Registration;
import com.zendavio.basebookingapp.tools.onboarding.entities.ServiceResult;
import com.zendavio.basebookingapp.tools.onboarding.entities.StripePayload;
import com.zendavio.basebookingapp.tools.onboarding.enums.ServiceType;
import com.zendavio.basebookingapp.tools.onboarding.enums.StepType;

public abstract class PutServiceResultRequest extends BrokerRequest<Registration> {

    public PutServiceResultRequest(AbstractWebserviceActivity context, String id, PersonalData payload) {
        super(context, Method.PUT, generateName(id, StepType.personalData), Registration.class);
        setBodyObject(new ServiceResult(null, payload));
    }

    public PutServiceResultRequest(AbstractWebserviceActivity context, String id, IxrerexPayload payload) {
        super(context, Method.PUT, generateName(id, StepType.idCheck), Registration.class);
        setBodyObject(new ServiceResult(ServiceType.ixrerex.name(), payload));
    }

    public PutServiceResultRequest(AbstractWebserviceActivity context, String id, StripePayload payload) {
        super(context, Method.PUT, generateName(id, StepType.payment), Registration.class);
        setBodyObject(new ServiceResult(ServiceType.stripe.name(), payload));
        // The payment step gets one attempt with a 20000 ms timeout: retry rethrows the error, so
        // Volley fails the request instead of sending it again.
        setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 20000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
    }

    private static String generateName(String id, StepType stepType) {
        // The step's enum name in lower case forms the last path segment, e.g. id abc and idCheck
        // give registrations/abc/idcheck.
        return "registrations/" + id + "/" + stepType.name().toLowerCase();
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
