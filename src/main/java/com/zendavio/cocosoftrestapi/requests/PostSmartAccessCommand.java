/*
 * Posts command options as JSON to the SmartAccessCommands path of one reservation and parses the
 * reply into a SmartAccessCommandResult, with its own retry and timeout settings.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.android.volley.Request;
import com.zendavio.cocosoftrestapi.entities.smart_access.SmartAccessCommandOptions;
import com.zendavio.cocosoftrestapi.entities.smart_access.SmartAccessCommandResult;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Sends commands to a Car-Sharing vehicles with smart access option.
 *
 */
public abstract class PostSmartAccessCommand extends GsonRequest<SmartAccessCommandResult> {

    /**
     * Creates the request.
     *
     * @param requestCaller The {@link RequestCaller}
     */
    public PostSmartAccessCommand(final RequestCaller requestCaller,
                                  final int reservationId,
                                  final SmartAccessCommandOptions smartAccessCommandOptions) {

        super(requestCaller, Request.Method.POST, "Reservations/" + reservationId + "/SmartAccessCommands", SmartAccessCommandResult.class);

        setBodyObject(smartAccessCommandOptions);
    }

    /**
     * Called from GsonRequest's constructor through init before this class's own fields exist, so
     * it returns a constant; 0 means the command is sent once and never repeated on timeout.
     */
    @Override
    public int getRetries() {
        return 0;
    }

    /**
     * A fixed 30000 ms replaces the timeout configured in the request parameters.
     */
    @Override
    public int getTimeout() {
        return 30000;
    }
}
