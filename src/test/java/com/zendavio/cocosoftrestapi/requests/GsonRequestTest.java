/*
 * Exercises the REST client's request classes without a network. The tests read the URLs the
 * requests build, feed parseNetworkResponse and deliverError hand-made Volley responses, and read
 * the JSON body and the retry policy. Every request shares one TestCaller, and the default time
 * zone is fixed for each test so that local dates have a known UTC offset.
 */
package com.zendavio.cocosoftrestapi.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.zendavio.cocosoftrestapi.entities.BookingType;
import com.zendavio.cocosoftrestapi.entities.RequestError;
import com.zendavio.cocosoftrestapi.entities.Reservation;
import com.zendavio.cocosoftrestapi.entities.ReservationRequest;
import com.zendavio.cocosoftrestapi.entities.c29_2.SmartAccessGpsPosition;
import com.zendavio.cocosoftrestapi.requests.c29_2.PutSmartAccessFinish;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

// the REST client needs none of the app's start-up
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GsonRequestTest {

    private static final String BASE = "http://127.0.0.1:8765/api/";

    private final TestCaller caller = new TestCaller(BASE);
    /**
     * Saved in setUp and restored in tearDown, because TimeZone.setDefault changes the whole JVM
     * and would otherwise leak into later tests.
     */
    private TimeZone defaultZone;

    @Before
    public void setUp() {
        defaultZone = TimeZone.getDefault();
        // Berlin is at UTC+1 on 1 March 2024, so local 10:00 is 09:00 UTC, which the date test
        // relies on.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    private static NetworkResponse response(int status, String body, Map<String, String> headers) {
        // Copies the headers first, because callers pass Collections.singletonMap or emptyMap,
        // which are immutable and would throw on put.
        Map<String, String> h = new HashMap<>(headers);
        h.put("Content-Type", "application/json; charset=utf-8");
        // The arguments are the status, the body bytes, the headers, notModified false and a
        // network time of 12 ms. The body is encoded as UTF-8 to match the Content-Type.
        return new NetworkResponse(status, body.getBytes(StandardCharsets.UTF_8), h, false, 12);
    }

    /** 10:00 on 1 March 2024 on the wall clock of the default zone. */
    private static Date localTen() {
        Calendar c = Calendar.getInstance();
        // clear() drops the current time's milliseconds and other fields, so every call gives an
        // equal Date of exactly 10:00:00.000.
        c.clear();
        c.set(2024, Calendar.MARCH, 1, 10, 0, 0);
        return c.getTime();
    }

    /**
     * The callbacks are empty because these tests call parseNetworkResponse, getBody and
     * getRetryPolicy directly and never deliver anything.
     */
    private static PostReservationRequest postRequest(TestCaller caller, ReservationRequest body) {
        return new PostReservationRequest(caller, body) {
            @Override
            public void deliverRequestId(int reservationRequestID) {
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
            }
        };
    }

    @Test
    public void queryValuesAreFormattedAndUrlEncoded() {
        GetCustomers customers = new GetCustomers(caller, "Müller & Söhne", true, 20, 0) {
            @Override
            protected void deliverResponse(com.zendavio.cocosoftrestapi.entities.ListResponse<com.zendavio.cocosoftrestapi.entities.Customer> r) {
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
            }
        };
        // Worked encoding: ü is UTF-8 C3 BC, so it becomes %C3%BC. The space becomes %20, not +,
        // and & becomes %26 so it cannot split the query.
        assertEquals(BASE + "Customers?query=M%C3%BCller%20%26%20S%C3%B6hne&includeCustomer=true&limit=20&offset=0", customers.getUrl());

        // a null Integer is left out; a locale travels as language tag
        GetExtendedProfile profile = new GetExtendedProfile(caller, null, false, true, true, false, Locale.GERMANY) {
            @Override
            protected void deliverResponse(com.zendavio.cocosoftrestapi.entities.Profile p) {
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
            }
        };
        assertEquals(BASE + "Profile?includeReservationsForCustomers=true&includeInactiveCustomer=false"
                + "&includeProviderConfiguration=true&includeCategories=false&locale=de-DE", profile.getUrl());

        // booleans as true/false, dates as local wall-clock time
        GetReservations changes = new GetReservations(caller, 3, 35, false) {
            @Override
            protected void deliverResponse(com.zendavio.cocosoftrestapi.entities.ListResponse<Reservation> r) {
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
            }
        };
        // The URL puts 35 after false, the reverse of the constructor, and the assertion compares
        // the whole string, so the parameter order is part of what is checked.
        assertEquals(BASE + "Reservations?customerId=3&excludeCancelled=false&onlyWithChangesWithinLastXSeconds=35", changes.getUrl());

        // The cast tells the compiler which constructor parameter the null position argument
        // belongs to.
        PutSmartAccessFinish finish = new PutSmartAccessFinish(caller, 5, localTen(), (SmartAccessGpsPosition) null) {
            @Override
            protected void deliverResponse(Reservation r) {
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
            }
        };
        // localTen() is sent as 2024-03-01T10:00:00 with no zone or offset, and each colon is
        // encoded as %3A.
        assertEquals(BASE + "Reservations/5/SmartAccessFinish?endTime=2024-03-01T10%3A00%3A00", finish.getUrl());
    }

    @Test
    public void createdAnswerDeliversTheIdOfTheLocationHeader() {
        PostReservationRequest request = postRequest(caller, new ReservationRequest());

        Response<String> created = request.parseNetworkResponse(
                response(201, "", Collections.singletonMap("Location", BASE + "ReservationRequests/42")));
        // With a Location header, the result is its last path segment: .../ReservationRequests/42
        // gives "42".
        assertEquals("42", created.result);

        // A 201 without a Location header still counts as success, only with a null result.
        Response<String> createdWithoutLocation = request.parseNetworkResponse(response(201, "", Collections.<String, String>emptyMap()));
        assertTrue(createdWithoutLocation.isSuccess());
        assertNull(createdWithoutLocation.result);

        // an id in the body has its JSON quotes removed
        Response<String> ok = request.parseNetworkResponse(response(200, "\"43\"", Collections.<String, String>emptyMap()));
        assertEquals("43", ok.result);
    }

    @Test
    public void datesAreLocalWallClockTimeAndDateTimesUtcBothWays() throws Exception {
        GetReservation get = new GetReservation(caller, 7) {
            @Override
            protected void deliverResponse(Reservation r) {
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
            }
        };
        // The body carries one field of each kind: "from" has no zone and is read in the default
        // zone, while "fromUtc" is read as UTC.
        Response<Reservation> parsed = get.parseNetworkResponse(response(200,
                "{\"id\":7,\"from\":\"2024-03-01T10:00:00\",\"fromUtc\":\"2024-03-01T09:00:00\"}", Collections.<String, String>emptyMap()));
        assertEquals(localTen(), parsed.result.getFrom());
        // Both fields hold the same instant, 09:00 UTC, written once as Berlin wall-clock time and
        // once as UTC.
        assertEquals(new DateTime(2024, 3, 1, 9, 0, DateTimeZone.UTC).getMillis(), parsed.result.getFromUtc().getMillis());
        assertEquals("2024-03-01T09:00:00", get.getGson().toJson(parsed.result.getFromUtc()).replace("\"", ""));

        ReservationRequest body = ReservationRequest.newMakeReservationRequest(1, localTen(), null, 2, null, null, null, 3,
                new BookingType(4, "Default", true), "D1");
        // getBody() yields the JSON that would be sent, and its "from" must be the same wall-clock
        // text the server sends in the parse case above.
        String json = new String(postRequest(caller, body).getBody(), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"from\":\"2024-03-01T10:00:00\""));

        // a date in another format is a parse error, not a crash
        Response<Reservation> broken = get.parseNetworkResponse(response(200, "{\"from\":\"01.03.2024 10:00\"}",
                Collections.<String, String>emptyMap()));
        // The unparseable date must end as a Response whose error is a Volley ParseError; the test
        // fails if parsing throws instead.
        assertTrue(broken.error instanceof ParseError);
    }

    @Test
    public void errorBodiesBecomeCocosoftErrorResponses() {
        // A one-element array lets the anonymous subclass store the delivered error through a
        // captured final variable; each deliverError call overwrites it.
        final RequestError[] delivered = new RequestError[1];
        DeleteReservation delete = new DeleteReservation(caller, 9, "late") {
            @Override
            protected void deliverResponse(String s) {
            }

            @Override
            public void deliverRequestError(RequestError requestError) {
                delivered[0] = requestError;
            }
        };

        // For a 409 whose body is cocosoft JSON, the RequestError gets the parsed successCode and
        // message, plus the request's method, its full URL including callcenterComment=late, and
        // the original Volley error.
        delete.deliverError(new VolleyError(response(409, "{\"successCode\":-10205053,\"message\":\"Comment needed\"}",
                Collections.<String, String>emptyMap())));
        assertEquals(-10205053, delivered[0].getCocosoftErrorResponse().getSuccessCode());
        assertEquals("Comment needed", delivered[0].getCocosoftErrorResponse().getMessage());
        assertEquals("DELETE", delivered[0].getMethod());
        assertEquals(BASE + "Reservations/9?callcenterComment=late", delivered[0].getUrl());
        assertEquals(409, delivered[0].getVolleyError().networkResponse.statusCode);

        // no parsed body for HTML answers and timeouts, the Volley error stays
        delete.deliverError(new VolleyError(response(502, "<html>Bad gateway</html>", Collections.<String, String>emptyMap())));
        // The 502's HTML body is not JSON, so no error response is parsed, yet the status stays
        // reachable through the Volley error.
        assertNull(delivered[0].getCocosoftErrorResponse());
        assertEquals(502, delivered[0].getVolleyError().networkResponse.statusCode);

        // A TimeoutError has no network response at all, and the same instance must come back.
        TimeoutError timeout = new TimeoutError();
        delete.deliverError(timeout);
        assertNull(delivered[0].getCocosoftErrorResponse());
        assertEquals(timeout, delivered[0].getVolleyError());
    }

    @Test
    public void unauthorizedIsNotRetriedButTimeoutsAre() throws Exception {
        RetryPolicy policy = postRequest(caller, new ReservationRequest()).getRetryPolicy();
        try {
            // For a 401, retry throws instead of retrying, and the caught error must carry the 401
            // status.
            policy.retry(new VolleyError(response(401, "", Collections.<String, String>emptyMap())));
            fail("401 was retried");
        } catch (VolleyError expected) {
            assertEquals(401, expected.networkResponse.statusCode);
        }

        RetryPolicy timeouts = postRequest(caller, new ReservationRequest()).getRetryPolicy();
        timeouts.retry(new TimeoutError());
        // The TestCaller's parameters allow one retry, so the count is now 1 and the next timeout
        // ends the retries.
        assertEquals(1, timeouts.getCurrentRetryCount());
        // 2000 ms plus 1.1 times that
        assertEquals(4200, timeouts.getCurrentTimeout());
        try {
            timeouts.retry(new TimeoutError());
            fail("retried more often than configured");
        } catch (TimeoutError expected) {
            // the single retry is used up
        }
    }
}
