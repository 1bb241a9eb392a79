/*
 * Builds Volley requests whose JSON bodies and replies all go through one Gson instance, with the
 * URL built from a caller's request parameters. Each constructor stores the caller, its parameters
 * and either a Class or a Type for the result. It then runs init, which sets up Gson and a retry
 * policy from those parameters. Volley calls getHeaders and getBody to send, then
 * parseNetworkResponse, which records status and timing and either reads an id from a 201 Location
 * header or parses the body. Failures go through deliverError into the abstract
 * deliverRequestError, and both successful parses and deliverError report to the caller's network
 * logger.
 */
package com.zendavio.cocosoftrestapi.requests;

import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.zendavio.cocosoftrestapi.entities.CocosoftErrorResponse;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.session.Login;
import com.zendavio.cocosoftrestapi.tools.DateTypeAdapter;
import com.zendavio.cocosoftrestapi.tools.RequestCaller;
import com.zendavio.cocosoftrestapi.tools.Tools;
import com.zendavio.cocosoftrestapi.tools.UTCDateTimeTypeAdapter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Volley adapter for JSON requests that will be parsed into Java objects by Gson.
 *
 */
public abstract class GsonRequest<T> extends Request<T> {

    /**
     * Used only to encode the outgoing JSON body; replies are decoded with the charset named in
     * their own headers.
     */
    private static final String PROTOCOL_CHARSET = "utf-8";

    public static final int SUCCESSCODE_LOGIN_FAILED = 101;
    public static final int SUCCESS_CODE_NO_ANSWER = 100;

    /**
     * Set from each reply that reaches parseNetworkResponse; stays 0 before that and is not
     * updated on the error path.
     */
    private int statusCode;

    /**
     * The chosen constructor sets exactly one of cls and type; parseNetworkResponse uses cls when
     * it is non-null and otherwise type.
     */
    private Class<T> cls;

    private Type type;

    private RequestCaller requestCaller;
    private RequestParameter requestParameter;

    /**
     * Volley's measured time of the last parsed reply; null until then, so the logger may receive
     * null when deliverError runs first.
     */
    private Long networkTime;

    /**
     * Created in init and shared by body serialization, reply parsing and error-body parsing, so
     * all three use the same date adapters.
     */
    private Gson mGson;

    /**
     * Null means no JSON body, and getBody then falls back to Volley's default.
     */
    private Object bodyObject;

    public GsonRequest(final RequestCaller requestCaller,
                       final int method,
                       final String url,
                       final Class<T> cls,
                       final Pair<String, String>... params) {

        // Tools.createURL combines the base URL, relative path and query pairs before Volley
        // stores the URL; the error listener is null because errors are routed through the
        // deliverError override.
        super(method, Tools.createURL(requestCaller.getRequestParameter().getBaseURL(), url, params), null);

        this.requestParameter = requestCaller.getRequestParameter();
        this.requestCaller = requestCaller;
        this.cls = cls;
        // init must run after requestParameter is assigned, since the retry policy reads the
        // timeout and retry count from it.
        init();
    }

    public GsonRequest(final RequestCaller requestCaller,
                       final int method,
                       final String url,
                       final Type type,
                       final Pair<String, String>... params) {

        super(method, Tools.createURL(requestCaller.getRequestParameter().getBaseURL(), url, params), null);

        this.requestParameter = requestCaller.getRequestParameter();
        this.requestCaller = requestCaller;
        this.type = type;
        init();
    }

    public static Pair<String, String> newParam(final String key, final Object value) {
        return Tools.newParam(key, value);
    }

    /**
     * Getter for network time measured within
     *
     * @return networkTime
     */
    public Long getNetworkTime() {
        return networkTime;
    }

    public RequestParameter getRequestParameter() {
        return requestParameter;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the connection/read timeout of the request.
     *
     * @return timeout (in milliseconds)
     */
    public int getTimeout() {
        // Subclasses may override this and getRetries, but both are called from init while the
        // superclass constructor runs, so overrides must not rely on subclass fields.
        return requestParameter.getTimeout();
    }

    /**
     * Returns the number of retries if a timeout occurs.
     *
     * @return number of retries
     */
    public int getRetries() {
        return requestParameter.getRetries();
    }

    private void init() {
        // Date uses DateTypeAdapter and joda DateTime uses UTCDateTimeTypeAdapter, both when
        // reading and when writing JSON.
        mGson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateTypeAdapter())
                .registerTypeAdapter(DateTime.class, new UTCDateTimeTypeAdapter())
                .create();

        // In Volley's DefaultRetryPolicy a backoff multiplier of 1.1 makes each retry add 110% of
        // the current timeout, e.g. 10000 ms becomes 21000 ms on the first retry.
        this.setRetryPolicy(new DefaultRetryPolicy(getTimeout(), getRetries(), 1.1F) {
            @Override
            public void retry(VolleyError error) throws VolleyError {
                // no retry on authentication failures
                if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
                    // Throwing ends the retry loop at once, so a 401 fails after one attempt; the
                    // new error keeps the network response, so deliverError can still parse its
                    // body.
                    throw new VolleyError(error.networkResponse);
                }
                super.retry(error);
            }
        });
    }

    public Gson getGson() {
        return mGson;
    }

    /**
     * Reads the response body fully as a string, using the charset of the response headers.
     *
     * @param response
     * @return fully readed body as string
     * @throws IOException
     */
    private String parseBody(NetworkResponse response) throws IOException {
        // A charset name that cannot be resolved raises UnsupportedEncodingException, an
        // IOException, which parseNetworkResponse turns into a ParseError.
        return new String(response.data, HttpHeaderParser.parseCharset(response.headers));
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {

        int responseCode = response.statusCode;
        // Stored before any parsing, so getStatusCode reflects this reply even if parsing later
        // fails.
        statusCode = responseCode;

        try {
            // Replies over 10000 bytes are not written to Volley's cache.
            if (response.data.length > 10000) {
                setShouldCache(false);
            }

            networkTime = response.networkTimeMs;

            if (requestParameter.isDebug()) {
                Log.d("GsonRequest", Tools.getNameOfMethod(getMethod()) + " " + getUrl() + " responds " + response.statusCode);
            }

            if (responseCode == 201) {
                // created: the new id is the last path segment of the Location header

                String header = response.headers.get("Location");
                if (header != null) {
                    // A Location ending in "Reservations/42" splits on '/' and its last element
                    // "42" becomes the result, which String-typed subclasses receive in
                    // deliverResponse.
                    String[] str = header.split("/");
                    String id = str[str.length - 1];

                    callRequestLogger(true);

                    // No cache entry is passed, so created-responses are never cached.
                    return Response.success((T) id, null);
                }

                callRequestLogger(true);
                // Without a Location header, a 201 succeeds with a null result.
                return Response.success(null, null);
            } else {
                String json = parseBody(response);

                Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);

                // For String results no JSON parsing happens; only one quote at each end is
                // removed, e.g. "\"abc\"" becomes abc, while inner quotes and escapes stay as they
                // are.
                if (cls != null && cls == String.class) {
                    // strip the surrounding quotes of a JSON string
                    Response<T> result = Response.success((T) json.replaceAll("\"$|^\"", ""), entry);

                    callRequestLogger(true);

                    return result;
                } else {

                    // Gson returns null for an empty body, so an empty reply succeeds with a null
                    // result; malformed JSON throws JsonSyntaxException, which is caught below.
                    Response<T> result = cls != null ? Response.success(mGson.fromJson(json, cls), entry)
                            : Response.success((T) mGson.fromJson(json, type), entry);

                    callRequestLogger(true);

                    return result;
                }
            }
        } catch (IOException e) {
            // Both failures become a ParseError, which Volley hands to deliverError, and no
            // success is logged.
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    private void callRequestLogger(boolean success) {
        // Any exception from the logger is swallowed, so a logging failure cannot change the
        // delivered result.
        try {
            requestCaller.logNetworkRequest(getMethod(), getUrl(), networkTime, success);
        } catch (Exception e) {
            // silent
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Built fresh on each call, so changes to the login or the app version apply to the next
        // send or retry.
        HashMap<String, String> m = new HashMap<String, String>();
        Login login = requestParameter.getLogin();
        if (login != null) {
            String str = String.format("%s:%s", login.getUsername(), login.getPassword());

            // Username and password are joined by ':' and Base64-encoded with NO_WRAP, so no line
            // break ends up in the header value; getBytes uses the platform default charset.
            String encoded = Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
            // gets converted to String Basic base64encodedUsernameAndPassword

            m.put("Authorization", "Basic " + encoded);
        }

        Locale currentLocale = Locale.getDefault();
        // A German-Germany locale gives "de-DE"; a locale without a country gives "de-".
        m.put("Accept-Language", currentLocale.getLanguage() + "-" + currentLocale.getCountry());

        m.put("X-App-Version", requestParameter.getAppVersion());

        m.put("X-OS-Name", "android");
        m.put("X-OS-Version", Build.VERSION.RELEASE);

        return m;
    }

    /**
     * Sets the body object that is converted to json within getBody()
     *
     * @param bodyObject
     */
    public void setBodyObject(Object bodyObject) {
        this.bodyObject = bodyObject;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (bodyObject != null) {
            // Serialized again on each call with the shared Gson and logged under the GsonRequest
            // tag, then encoded as UTF-8.
            String body = mGson.toJson(bodyObject);
            Log.d("GsonRequest", "Content: " + body);

            try {
                return body.getBytes(PROTOCOL_CHARSET);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Reached only if UTF-8 encoding is unavailable; the request is then sent without a
            // body.
            return null;
        } else {
            return super.getBody();
        }
    }

    @Override
    public void deliverError(VolleyError volleyError) {
        // converts the VolleyError to a RequestError, including the parsed error body if available

        RequestError requestError = new RequestError();
        // The method name and URL are recorded together with the original error.
        requestError.setVolleyError(volleyError, getUrl(), Tools.getNameOfMethod(getMethod()));

        try {
            // For errors without a reply, such as timeouts, networkResponse is null and the
            // exception is caught, so the RequestError is delivered without a parsed error body;
            // the same happens when the body is not valid JSON.
            String str = new String(volleyError.networkResponse.data, HttpHeaderParser.parseCharset(volleyError.networkResponse.headers));
            CocosoftErrorResponse cocosoftErrorResponse = mGson.fromJson(str, CocosoftErrorResponse.class);

            requestError.setCocosoftErrorResponse(cocosoftErrorResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The subclass callback runs before the failure is logged.
        deliverRequestError(requestError);
        callRequestLogger(false);
    }

    @Override
    public String getBodyContentType() {
        // Declared for every method, including requests that send no body.
        return "application/json";
    }

    /**
     * Receives every failure of this request, in place of a Volley error listener.
     */
    public abstract void deliverRequestError(RequestError requestError);

}
