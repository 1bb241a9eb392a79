/*
 * Deletes the installation by its device token under the registry root. A subclass's
 * deliverResponse receives whether the answer was 2xx.
 */
package com.zendavio.basebookingapp.tools.push.requests;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.zendavio.basebookingapp.tools.push.PushConfig;
import com.zendavio.basebookingapp.tools.push.PushInstallation;

/**
 * Removes this device's installation: DELETE {pushServerURL}rest/registry/device/{deviceToken}. Delivers true on
 * a 2xx answer.
 */
public abstract class UnregisterDeviceRequest extends PushRequest<Boolean> {

    public UnregisterDeviceRequest(PushConfig pushConfig, PushInstallation installation, Response.ErrorListener listener) {
        // Uri.encode keeps characters such as '/' or ':' in the token from splitting or changing
        // the path.
        super(Method.DELETE, pushConfig, "/" + Uri.encode(installation.getDeviceToken()), listener);
    }

    @Override
    protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
        // Integer division maps every status from 200 to 299 to 2; for example, 204 / 100 = 2
        // gives true.
        return Response.success(response.statusCode / 100 == 2, HttpHeaderParser.parseCacheHeaders(response));
    }
}
