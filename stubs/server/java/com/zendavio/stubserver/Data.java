/*
 * Part of the stand-in server (see StubServer): its in-memory state. Holds the seed data file and
 * everything the requests changed (reservations, offers, answers, push devices, registrations, uploads),
 * plus the rules computed from them: availability, usage state, prices, dates and geometry.
 */
package com.zendavio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Data {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    public final JsonObject seed;
    final JsonObject provider;
    final JsonObject parameter;
    final Map<String, JsonObject> users = new LinkedHashMap<>();
    final Map<Integer, JsonObject> customers = new LinkedHashMap<>();
    final Map<Integer, JsonObject> items = new LinkedHashMap<>();
    final Map<Integer, JsonObject> locations = new LinkedHashMap<>();
    final Map<Integer, JsonObject> categories = new LinkedHashMap<>();
    final Map<Integer, JsonObject> cities = new LinkedHashMap<>();
    final Map<Integer, JsonObject> kinds = new LinkedHashMap<>();
    final Map<Integer, JsonObject> bookingTypes = new LinkedHashMap<>();

    public final Map<Integer, Res> reservations = new LinkedHashMap<>();
    final Map<Integer, JsonObject> requests = new LinkedHashMap<>();
    final Map<Integer, Offer> offers = new LinkedHashMap<>();
    public final List<JsonObject> questionAnswers = new ArrayList<>();
    public final List<JsonObject> virtualCardSwipes = new ArrayList<>();
    public final Map<String, JsonObject> pushInstallations = new LinkedHashMap<>();
    public final Map<String, Integer> pushMetrics = new LinkedHashMap<>();
    public final Map<String, JsonObject> registrations = new LinkedHashMap<>();
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    final Map<String, String> authTokens = new LinkedHashMap<>();
    public int trackingRequests;
    private int nextId = 1000;

    /** A reservation as the backend keeps it. */
    public static final class Res {
        public int id;
        public int userId;
        public int customerId;
        public int itemId;
        public int categoryId;
        public int locationId;
        public int cityId;
        public int kindId;
        public int bookingTypeId;
        public String driverId;
        public Instant from;
        public Instant until;
        public Instant created;
        public Instant changed;
        public Instant deviceChanged;
        public Instant endedAt;
        public boolean cancelled;
        public boolean classBooked;
        /** unused, inUse, paused (used, now locked), ended. */
        public String phase = "unused";
        /** What the booking bodies set: remarks, comment, destination, insurance, custom fields ... */
        public final JsonObject fields = new JsonObject();
        public JsonObject smartAccessFinish;
    }

    /** An offer computed for a reservation request. */
    static final class Offer {
        int id;
        JsonObject request;
        JsonObject item;
        int categoryId;
        int locationId;
        Instant from;
        Instant until;
        boolean classBooked;
        JsonObject checkResult;
    }

    Data(String path) {
        try (Reader reader = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Stub server data file " + Paths.get(path).toAbsolutePath(), e);
        }
        provider = seed.getAsJsonObject("provider");
        parameter = provider.getAsJsonObject("configuration").getAsJsonObject("reservationParameter");
        for (JsonElement e : seed.getAsJsonArray("users")) {
            users.put(e.getAsJsonObject().get("loginName").getAsString(), e.getAsJsonObject());
        }
        index(customers, "customers");
        index(items, "items");
        index(locations, "locations");
        index(categories, "categories");
        index(cities, "cities");
        index(kinds, "kinds");
        index(bookingTypes, "bookingTypes");
        long unit = i(parameter, "minutesPerUnit", 15) * 60L, second = now().getEpochSecond();
        Instant now = Instant.ofEpochSecond(second - second % unit);
        for (JsonElement e : arr(seed, "reservations")) {
            JsonObject s = e.getAsJsonObject();
            JsonObject item = items.get(i(s, "itemId", 0));
            JsonObject customer = customers.get(i(s, "customerId", 0));
            Res r = newReservation(userOf(customer), customer, item, i(s, "bookingTypeId", defaultBookingType()),
                    now.plus(i(s, "fromInMinutes", 0), ChronoUnit.MINUTES),
                    now.plus(i(s, "fromInMinutes", 0) + i(s, "durationMinutes", 60), ChronoUnit.MINUTES),
                    s(s, "driverId"));
            r.phase = s.has("phase") ? s(s, "phase") : r.phase;
            r.endedAt = "ended".equals(r.phase) ? r.until : null;
            r.cancelled = b(s, "cancelled");
        }
    }

    private void index(Map<Integer, JsonObject> map, String key) {
        for (JsonElement e : arr(seed, key)) {
            map.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
        }
    }

    int nextId() {
        return nextId++;
    }

    static Instant now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS);
    }

    // ---- JSON helpers

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static int i(JsonObject o, String key, int def) {
        JsonElement e = o == null ? null : o.get(key);
        try {
            return e == null || e.isJsonNull() ? def : e.getAsInt();
        } catch (RuntimeException ex) {
            return def;
        }
    }

    static Integer integer(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    static double d(JsonObject o, String key, double def) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? def : e.getAsDouble();
    }

    static boolean b(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : "true".equals(e.getAsString()));
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static boolean contains(JsonArray a, int value) {
        for (JsonElement e : a) {
            if (e.getAsInt() == value) {
                return true;
            }
        }
        return false;
    }

    /** A copy of o with only the given keys. */
    static JsonObject pick(JsonObject o, String... keys) {
        JsonObject copy = new JsonObject();
        for (String key : keys) {
            if (o != null && o.has(key) && !o.get(key).isJsonNull()) {
                copy.add(key, o.get(key).deepCopy());
            }
        }
        return copy;
    }

    /** Copies every key of from into to; nested objects are merged. */
    static void merge(JsonObject to, JsonObject from) {
        for (Map.Entry<String, JsonElement> e : from.entrySet()) {
            JsonElement old = to.get(e.getKey());
            if (old != null && old.isJsonObject() && e.getValue().isJsonObject()) {
                merge(old.getAsJsonObject(), e.getValue().getAsJsonObject());
            } else {
                to.add(e.getKey(), e.getValue().deepCopy());
            }
        }
    }

    // ---- dates: DateTime fields are UTC, Date fields the item's local wall-clock time

    ZoneId zone() {
        String z = s(provider, "timeZone");
        return z == null ? ZoneId.systemDefault() : ZoneId.of(z);
    }

    static String utc(Instant t) {
        return t == null ? null : FORMAT.format(t.atOffset(ZoneOffset.UTC));
    }

    String local(Instant t) {
        return t == null ? null : FORMAT.format(t.atZone(zone()));
    }

    /** Reads a Date as the app sends it (local wall-clock time); an explicit zone or epoch millis work too. */
    Instant parseDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String t = text.trim().replace(' ', 'T');
        if (t.matches(".*T.*T\\d\\d:?\\d\\d$")) {
            t = t.substring(0, t.lastIndexOf('T')) + "+" + t.substring(t.lastIndexOf('T') + 1);
        }
        try {
            if (t.matches("-?\\d+")) {
                return Instant.ofEpochMilli(Long.parseLong(t));
            }
            if (t.endsWith("Z") || t.matches(".*[+-]\\d\\d:?\\d\\d$")) {
                return OffsetDateTime.parse(t).toInstant();
            }
            return LocalDateTime.parse(t).atZone(zone()).toInstant();
        } catch (RuntimeException e) {
            throw StubServer.HttpError.of(400, -1, "Unreadable date: " + text);
        }
    }

    // ---- users and customers

    /** The user of a "Basic" authorization header, or null for missing or wrong credentials. */
    JsonObject authenticate(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String pair;
        try {
            pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = pair.indexOf(':');
        JsonObject user = colon < 0 ? null : users.get(pair.substring(0, colon));
        return user != null && pair.substring(colon + 1).equals(s(user, "password")) ? user : null;
    }

    List<JsonObject> customersOf(JsonObject user) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : arr(user, "customerIds")) {
            JsonObject c = customers.get(id.getAsInt());
            if (c != null) {
                list.add(c);
            }
        }
        return list;
    }

    JsonObject userOf(JsonObject customer) {
        for (JsonObject user : users.values()) {
            if (contains(arr(user, "customerIds"), i(customer, "id", -1))) {
                return user;
            }
        }
        return null;
    }

    /** The user's customer with that id; 403 when it is not the user's. */
    JsonObject customerOf(JsonObject user, Integer customerId) {
        if (customerId == null) {
            throw StubServer.HttpError.of(400, -1, "customerId missing");
        }
        JsonObject c = customers.get(customerId);
        if (c == null || !contains(arr(user, "customerIds"), customerId)) {
            throw StubServer.HttpError.of(403, -1, "Customer " + customerId + " is not available for this user");
        }
        return c;
    }

    static JsonObject driverOf(JsonObject customer, String driverId) {
        JsonObject first = null;
        for (JsonElement e : arr(customer, "drivers")) {
            JsonObject d = e.getAsJsonObject();
            if (first == null) {
                first = d;
            }
            if (driverId != null && driverId.equals(s(d, "id"))) {
                return d;
            }
        }
        String main = s(customer, "mainDriverId");
        return main != null && !main.equals(driverId) ? driverOf(customer, main) : first;
    }

    /** Adds a user with one private customer and driver (an approved onboarding registration). */
    JsonObject addUser(String login, String password, String firstName, String lastName) {
        int id = nextId();
        JsonObject driver = new JsonObject();
        driver.addProperty("id", "D" + id);
        driver.addProperty("displayName", firstName + " " + lastName);
        driver.addProperty("firstName", firstName);
        driver.addProperty("lastName", lastName);
        JsonArray drivers = new JsonArray();
        drivers.add(driver);
        JsonObject customer = new JsonObject();
        customer.addProperty("id", id);
        customer.addProperty("name", firstName + " " + lastName);
        customer.addProperty("state", "Active");
        customer.addProperty("type", "Private");
        customer.addProperty("mainDriverId", "D" + id);
        customer.add("drivers", drivers);
        customers.put(id, customer);
        JsonObject user = new JsonObject();
        user.addProperty("id", id);
        user.addProperty("loginName", login);
        user.addProperty("password", password);
        user.addProperty("displayName", firstName + " " + lastName);
        user.addProperty("hasVirtualCardSwipeRight", true);
        JsonArray ids = new JsonArray();
        ids.add(id);
        user.add("customerIds", ids);
        users.put(login, user);
        return user;
    }

    // ---- reservations

    int defaultBookingType() {
        for (JsonObject t : bookingTypes.values()) {
            if (b(t, "isDefault")) {
                return i(t, "id", 0);
            }
        }
        return bookingTypes.isEmpty() ? 0 : bookingTypes.keySet().iterator().next();
    }

    Res newReservation(JsonObject user, JsonObject customer, JsonObject item, int bookingType, Instant from,
                       Instant until, String driverId) {
        Res r = new Res();
        r.id = nextId();
        r.userId = i(user, "id", 0);
        r.customerId = i(customer, "id", 0);
        r.itemId = i(item, "id", 0);
        r.categoryId = i(item, "categoryId", 0);
        r.locationId = i(item, "locationId", 0);
        r.cityId = i(locations.get(r.locationId), "cityId", 0);
        r.kindId = i(item, "kindId", 0);
        r.bookingTypeId = bookingType;
        r.from = from;
        r.until = until;
        r.driverId = s(driverOf(customer, driverId), "id");
        r.created = now();
        r.changed = r.created;
        reservations.put(r.id, r);
        return r;
    }

    /** The user's reservation with that id; 404 when there is none. */
    Res reservationOf(JsonObject user, int id) {
        Res r = reservations.get(id);
        if (r == null || !contains(arr(user, "customerIds"), r.customerId)) {
            throw StubServer.HttpError.of(404, -1, "Reservation " + id + " not found");
        }
        return r;
    }

    /** End of the time in which the reservation blocks its item. */
    static Instant busyUntil(Res r, Instant now) {
        if ("ended".equals(r.phase) && r.endedAt != null) {
            return r.endedAt;
        }
        return "inUse".equals(r.phase) && now.isAfter(r.until) ? now : r.until;
    }

    /** Whether no reservation (but the excepted one) overlaps [from, until) on the item, gaps included. */
    boolean isFree(int itemId, Instant from, Instant until, int exceptReservationId) {
        long gap = i(parameter, "reservationGap", 0);
        Instant now = now();
        for (Res r : reservations.values()) {
            if (r.itemId == itemId && !r.cancelled && r.id != exceptReservationId
                    && r.from.minus(gap, ChronoUnit.MINUTES).isBefore(until)
                    && from.isBefore(busyUntil(r, now).plus(gap, ChronoUnit.MINUTES))) {
                return false;
            }
        }
        return true;
    }

    static String usageState(Res r, Instant now) {
        boolean over = now.isAfter(r.until);
        switch (r.phase) {
            case "inUse": return over ? "CurrentlyInUseAndDelayed" : "CurrentlyInUse";
            case "paused": return over ? "HasBeenUsedAndUsageIsEnded" : "CurrentlyNotUsedButHasAlreadyBeenUsedBefore";
            case "ended": return "HasBeenUsedAndUsageIsEnded";
            default: return over ? "HasNeverBeenUsedAndUsageTimeIsOver" : "NotInUseYet";
        }
    }

    /** Last change, counting the change of the usage state that the end time brings. */
    static Instant lastChange(Res r, Instant now) {
        return now.isAfter(r.until) && r.until.isAfter(r.changed) && !"ended".equals(r.phase) ? r.until : r.changed;
    }

    /** Whether the reservation is running or still to come. */
    static boolean isCurrent(Res r, Instant now) {
        return !r.cancelled && ("inUse".equals(r.phase) || !"ended".equals(r.phase) && now.isBefore(r.until));
    }

    Instant canBeOpenedAt(Res r) {
        return r.from.minus(i(provider, "openMinutesBeforeStart", 15), ChronoUnit.MINUTES);
    }

    void setPhase(Res r, String phase) {
        if (!phase.equals(r.phase)) {
            r.phase = phase;
            r.changed = now();
            r.deviceChanged = r.changed;
            r.endedAt = "ended".equals(phase) ? r.changed : null;
        }
    }

    // ---- prices: gross prices per hour and per km of the category, tax from the provider

    JsonObject priceInfo(JsonObject customer, int categoryId, Instant from, Instant until, double km, boolean insurance) {
        double[] p = prices(categoryId, from, until, km, insurance);
        JsonObject details = new JsonObject();
        details.add("time", detailed(p[0]));
        details.add("distance", detailed(p[1]));
        details.add("fee", detailed(p[2]));
        JsonObject info = new JsonObject();
        info.add("total", detailed(p[0] + p[1] + p[2]));
        info.add("details", details);
        info.addProperty("distanceInclusive", (int) p[3]);
        info.addProperty("afterTaxPreferred", !"Business".equals(s(customer, "type")));
        return info;
    }

    JsonObject costEstimate(int categoryId, Instant from, Instant until, double km, boolean insurance) {
        double[] p = prices(categoryId, from, until, km, insurance);
        JsonObject e = new JsonObject();
        e.addProperty("total", round(p[0] + p[1] + p[2]));
        e.addProperty("timeCost", p[0]);
        e.addProperty("kmCost", p[1]);
        e.addProperty("fees", p[2]);
        e.addProperty("kmInklusive", (int) p[3]);
        return e;
    }

    /** time, distance, fee costs and the included km. */
    private double[] prices(int categoryId, Instant from, Instant until, double km, boolean insurance) {
        JsonObject c = categories.get(categoryId);
        double hours = Math.max(0, ChronoUnit.MINUTES.between(from, until)) / 60.0;
        double inclusive = d(c, "kmInclusive", 0);
        double fee = d(c, "fee", 0) + (insurance ? d(provider, "insuranceFee", 0) : 0);
        return new double[]{round(hours * d(c, "pricePerHour", 0)),
                round(Math.max(0, km - inclusive) * d(c, "pricePerKm", 0)), round(fee), inclusive};
    }

    JsonObject detailed(double gross) {
        double net = round(gross / (1 + d(provider, "taxRate", 0)));
        JsonObject p = new JsonObject();
        p.add("preTax", money(net));
        p.add("afterTax", money(round(gross)));
        p.add("tax", money(round(gross - net)));
        return p;
    }

    JsonObject money(double value) {
        JsonObject m = new JsonObject();
        m.addProperty("value", value);
        m.addProperty("text", String.format(Locale.ROOT, "%.2f %s", value,
                s(provider.getAsJsonObject("configuration"), "currencySymbol")));
        return m;
    }

    static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    // ---- geometry

    /** Whether (lon, lat) lies inside the polygon ring [[lon, lat], ...]. */
    static boolean inside(double lon, double lat, JsonArray ring) {
        boolean in = false;
        for (int a = 0, b = ring.size() - 1; a < ring.size(); b = a++) {
            double xa = ring.get(a).getAsJsonArray().get(0).getAsDouble(), ya = ring.get(a).getAsJsonArray().get(1).getAsDouble();
            double xb = ring.get(b).getAsJsonArray().get(0).getAsDouble(), yb = ring.get(b).getAsJsonArray().get(1).getAsDouble();
            if ((ya > lat) != (yb > lat) && lon < (xb - xa) * (lat - ya) / (yb - ya) + xa) {
                in = !in;
            }
        }
        return in;
    }

    static double meters(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
