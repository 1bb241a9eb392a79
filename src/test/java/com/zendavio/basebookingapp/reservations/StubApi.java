/*
 * Acts as a second client of the booking backend during tests, sending authenticated JSON requests
 * to the stub server on localhost to book, swipe, cancel and read reservations. Booking takes
 * three calls in order: a reservation request, the first offer listed for that request, and a
 * reservation made from that offer. Every request goes through call, which turns any HTTP status
 * of 400 or above, and any I/O error, into an AssertionError that fails the test.
 */
package com.zendavio.basebookingapp.reservations;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * What another client of the booking backend does while the app runs: books, swipes and looks at
 * reservations on the stand-in server, as a seed user.
 */
final class StubApi {

    /**
     * The port comes from the system property stub.port, or 8765 if it is unset, and is read once
     * when the class loads.
     */
    private static final String BASE = "http://127.0.0.1:" + Integer.getInteger("stub.port", 8765) + "/api/";

    private final String auth;

    StubApi(String user, String password) {
        // The Basic authentication header is built once from user:password in UTF-8 and Base64,
        // then sent with every call.
        auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Books the item for the customer from now + fromInMinutes (times on the minute), returns the reservation id. */
    int book(int customerId, int itemId, int fromInMinutes, int durationMinutes) {
        return book(customerId, itemId, fromInMinutes, durationMinutes, null);
    }

    /** As above, driven by the customer's driver of that id (null: the main driver). */
    int book(int customerId, int itemId, int fromInMinutes, int durationMinutes, String driverId) {
        // Truncates the current time to the whole minute and adds the offset. For example,
        // 10:07:42 with fromInMinutes 5 gives 10:12:00, expressed in epoch milliseconds.
        long from = (System.currentTimeMillis() / 60000 + fromInMinutes) * 60000;
        JsonObject request = new JsonObject();
        request.addProperty("customerId", customerId);
        request.addProperty("itemId", itemId);
        request.addProperty("reservationType", 1);
        request.addProperty("from", String.valueOf(from));
        // The 60000L literal makes the product a long, so large durations cannot overflow an int;
        // 120 minutes adds 7,200,000 ms.
        request.addProperty("until", String.valueOf(from + durationMinutes * 60000L));
        if (driverId != null) {
            request.addProperty("driverId", driverId);
        }
        int requestId = call("POST", "ReservationRequests", request).getAsInt();
        // Takes the first entry of listData without checking it, so an empty offer list makes
        // get(0) throw.
        JsonObject offer = call("GET", "ReservationOffers?requestId=" + requestId, null).getAsJsonObject()
                .getAsJsonArray("listData").get(0).getAsJsonObject();
        JsonObject booking = new JsonObject();
        booking.addProperty("offerId", offer.get("id").getAsInt());
        booking.addProperty("availableForRideSharing", false);
        booking.addProperty("insuranceType", "NoInsurance");
        return call("POST", "Reservations", booking).getAsInt();
    }

    void swipe(int reservationId, String action) {
        JsonObject swipe = new JsonObject();
        swipe.addProperty("reservationId", reservationId);
        swipe.addProperty("action", action);
        call("POST", "VirtualCardSwipes", swipe);
    }

    void cancel(int reservationId) {
        call("DELETE", "Reservations/" + reservationId + "?callcenterComment=test", null);
    }

    JsonObject reservation(int id) {
        return call("GET", "Reservations/" + id, null).getAsJsonObject();
    }

    private JsonElement call(String method, String path, JsonObject body) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", auth);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // HttpURLConnection's getInputStream throws for error statuses, so the body is read
            // from getErrorStream in that case. getErrorStream can return null, which the check
            // below turns into an empty text.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) {
                in.transferTo(text);
            }
            if (status >= 400) {
                throw new AssertionError(method + " " + path + ": " + status + " " + text);
            }
            // An empty body yields null rather than a JSON element, and callers that convert the
            // result, such as book and reservation, would then fail with a NullPointerException.
            return text.size() == 0 ? null : JsonParser.parseString(text.toString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // Connection failures also become an AssertionError carrying the cause, so callers
            // need not declare IOException.
            throw new AssertionError(e);
        }
    }
}
