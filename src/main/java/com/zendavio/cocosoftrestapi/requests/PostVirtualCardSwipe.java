/*
 * POSTs a card swipe as JSON to VirtualCardSwipes and yields a String: the last Location segment
 * on a 201 reply, otherwise the body without its outer quotes.
 */
package com.zendavio.cocosoftrestapi.requests;

import com.android.volley.Request;
import com.zendavio.cocosoftrestapi.entities.VirtualCardSwipe;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;

/**
 * Sends a virtual card swipe to a vehicle.
 *
 */
public abstract class PostVirtualCardSwipe extends GsonRequest<String> {

    /**
     * Creates the request.
     */
    public PostVirtualCardSwipe(final RequestCaller requestCaller, final VirtualCardSwipe virtualCardSwipe) {

        super(requestCaller, Request.Method.POST, "VirtualCardSwipes", String.class);

        setBodyObject(virtualCardSwipe);
    }
}
