/*
 * Part of the stand-in server (see StubServer): the booking backend under /api/ (the base URL the
 * served runtime configuration names). Basic auth on every call but the images; JSON keys are the field
 * names of the app's entity classes; DateTime values UTC, Date values local wall-clock time.
 */
package com.zendavio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zendavio.stubserver.Data.Offer;
import com.zendavio.stubserver.Data.Res;
import com.zendavio.stubserver.StubServer.Call;
import com.zendavio.stubserver.StubServer.HttpError;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import static com.zendavio.stubserver.Data.arr;
import static com.zendavio.stubserver.Data.b;
import static com.zendavio.stubserver.Data.contains;
import static com.zendavio.stubserver.Data.i;
import static com.zendavio.stubserver.Data.integer;
import static com.zendavio.stubserver.Data.pick;
import static com.zendavio.stubserver.Data.s;
import static com.zendavio.stubserver.Data.utc;

final class BookingApi {

    /** Success codes of the backend's error answers that the app knows. */
    static final int NO_DEVICE = -10300100, MISSING_DESTINATION = -10205106, CHECKS_NOT_OK = -10205105,
            INSURANCE_AFTER_BEGIN = -10205104, COMMENT_MISSING = -10205053, REVOKE_FAILED = -10205033,
            END_BEFORE_START = -10205032, ITEM_NOT_AT_LOCATION = -10205014, NO_ITEM = -10205012;
    private static final String[] BOOKING_FIELDS = {"availableForRideSharing", "destination", "smartcard",
            "suppressSendingOfMessages", "freeDriver", "tempPin", "internalRemark", "externalRemark", "insuranceType",
            "callcenterComment", "customFieldValues"};

    void handle(Call c, Data d) {
        String resource = c.seg(1);
        int n = c.segs.size();
        if ("Images".equals(resource) && n == 5) {
            image(c, d);
            return;
        }
        JsonObject user = d.authenticate(c.header("Authorization"));
        if (user == null) {
            throw HttpError.of(401, -1, "Wrong user name or password");
        }
        Instant now = Data.now();
        switch (resource + "/" + n) {
            case "Profile/2": c.require("GET"); c.json(200, profile(c, d, user, now)); return;
            case "Customers/2": c.require("GET"); c.json(200, customers(c, d, user)); return;
            case "Customers/3": c.require("PATCH"); c.json(200, patchCustomer(c, d, user)); return;
            case "Customers/4":
                c.require("GET");
                if ("Drivers".equals(c.seg(3))) {
                    c.json(200, list(arr(d.customerOf(user, id(c.seg(2))), "drivers"), null, null));
                    return;
                }
                break;
            case "BookingData/2": c.require("GET"); c.json(200, bookingData(d)); return;
            case "MapElements/2":
                c.require("GET");
                c.json(200, list(mapElements(d, d.customerOf(user, qInt(c, "customerId")), from(c, d, now), until(c, d, now)), null, null));
                return;
            case "MapViewModel/2": c.require("GET"); c.json(200, mapViewModel(c, d, user, now)); return;
            case "Estimates/2": c.require("GET"); c.json(200, estimates(c, d, user, now, false)); return;
            case "CostEstimates/2": c.require("GET"); c.json(200, estimates(c, d, user, now, true)); return;
            case "GeoFences/2": c.require("GET"); c.json(200, list(geoFences(d, ids(c.q("locationIds"))), null, null)); return;
            case "ReservationRequests/2": c.require("POST"); postRequest(c, d, user); return;
            case "ReservationOffers/2": c.require("GET"); c.json(200, offers(c, d, user, now)); return;
            case "Reservations/2":
                c.require("GET", "POST");
                if ("POST".equals(c.method)) {
                    book(c, d, user, now);
                } else {
                    c.json(200, reservations(c, d, user, now));
                }
                return;
            case "Reservations/3": reservation(c, d, user, d.reservationOf(user, id(c.seg(2))), now); return;
            case "Reservations/4":
                Res r = d.reservationOf(user, id(c.seg(2)));
                if ("SmartAccessCommands".equals(c.seg(3))) {
                    c.require("POST");
                    c.json(200, smartAccessCommand(c, d, r, now));
                    return;
                } else if ("SmartAccessFinish".equals(c.seg(3))) {
                    c.require("PUT");
                    smartAccessFinish(c, d, r, now);
                    c.json(200, reservationJson(d, r, now));
                    return;
                }
                break;
            case "VirtualCardSwipes/2": c.require("POST"); virtualCardSwipe(c, d, user, now); return;
            case "QuestionDefinition/2": c.require("GET"); c.json(200, questionDefinitions(c, d, user)); return;
            case "QuestionAnswer/2": c.require("POST"); questionAnswer(c, d, user, now); return;
            case "DrivingCredits/2": c.require("GET"); c.json(200, list(ofCustomers(d, user, "drivingCredits"), null, null)); return;
            case "InvoiceAccounts/2": c.require("GET"); c.json(200, list(ofCustomers(d, user, "invoiceAccounts"), null, null)); return;
            case "AuthToken/2":
                c.require("GET");
                String token = UUID.randomUUID().toString();
                d.authTokens.put(token, s(user, "loginName"));
                c.jsonString(200, token);
                return;
            default:
                break;
        }
        throw HttpError.of(404, -1, "Unknown resource " + String.join("/", c.segs));
    }

    // ---- request helpers

    private static int id(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw HttpError.of(404, -1, "Not an id: " + text);
        }
    }

    private static Integer qInt(Call c, String key) {
        String v = c.q(key);
        try {
            return v == null ? null : Integer.valueOf(v);
        } catch (NumberFormatException e) {
            throw HttpError.of(400, -1, key + " is not a number: " + v);
        }
    }

    private static boolean qBool(Call c, String key, boolean def) {
        String v = c.q(key);
        return v == null ? def : "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    private static List<Integer> ids(String csv) {
        List<Integer> ids = new ArrayList<>();
        for (String part : csv == null ? new String[0] : csv.split(",")) {
            if (part.trim().matches("\\d+")) {
                ids.add(Integer.parseInt(part.trim()));
            }
        }
        return ids;
    }

    private Instant from(Call c, Data d, Instant now) {
        Instant from = d.parseDate(c.q("from"));
        return from != null ? from : now;
    }

    private Instant until(Call c, Data d, Instant now) {
        Instant until = d.parseDate(c.q("until"));
        return until != null ? until : from(c, d, now).plus(
                i(d.seed.getAsJsonObject("runtimeConfiguration").getAsJsonObject("Reservation"),
                        "DefaultStandardBookingLengthMinutes", 60), ChronoUnit.MINUTES);
    }

    /** A ListResponse: listData, maxCount, limit, offset. */
    static JsonObject list(Iterable<? extends JsonElement> all, Integer limit, Integer offset) {
        JsonArray page = new JsonArray();
        int index = 0, count = 0, from = offset == null ? 0 : offset;
        for (JsonElement e : all) {
            if (index++ >= from && (limit == null || count < limit)) {
                page.add(e);
                count++;
            }
        }
        JsonObject response = new JsonObject();
        response.add("listData", page);
        response.addProperty("maxCount", index);
        response.addProperty("limit", limit == null ? index : limit);
        response.addProperty("offset", from);
        return response;
    }

    private static List<JsonElement> ofCustomers(Data d, JsonObject user, String key) {
        List<JsonElement> result = new ArrayList<>();
        for (JsonElement e : arr(d.seed, key)) {
            if (contains(arr(user, "customerIds"), i(e.getAsJsonObject(), "customerId", -1))) {
                result.add(e);
            }
        }
        return result;
    }

    // ---- entities as the app reads them

    static JsonObject itemJson(JsonObject item) {
        return pick(item, "id", "name", "licencePlate", "equipmentIdentifier", "remark", "fuelLevel", "latestTripEndPosition",
                "locationId", "isItemNotInUseAndGpsPositionUpToDate", "isElectric", "maxRange", "images");
    }

    static JsonObject locationJson(JsonObject location) {
        return pick(location, "id", "name", "cityId", "remark", "position", "hasGeoFence", "images");
    }

    static JsonObject categoryJson(JsonObject category) {
        return pick(category, "id", "name", "remark", "images");
    }

    static JsonObject customerJson(JsonObject customer) {
        return pick(customer, "id", "name", "state", "type", "drivers", "mainDriverId");
    }

    static JsonObject systemuser(JsonObject user) {
        return pick(user, "id", "loginName", "displayName", "favoriteLocationId", "hasVirtualCardSwipeRight");
    }

    private static JsonArray categoriesJson(Data d) {
        JsonArray a = new JsonArray();
        d.categories.values().forEach(cat -> a.add(categoryJson(cat)));
        return a;
    }

    JsonObject reservationJson(Data d, Res r, Instant now) {
        JsonObject item = d.items.get(r.itemId);
        JsonObject customer = d.customers.get(r.customerId);
        JsonObject user = null;
        for (JsonObject u : d.users.values()) {
            user = i(u, "id", 0) == r.userId ? u : user;
        }
        JsonObject j = new JsonObject();
        j.addProperty("id", r.id);
        j.addProperty("from", d.local(r.from));
        j.addProperty("until", d.local(r.until));
        j.addProperty("fromUtc", utc(r.from));
        j.addProperty("untilUtc", utc(r.until));
        JsonObject caps = pick(item, "deviceCapabilities").getAsJsonObject("deviceCapabilities");
        if (caps != null) {
            j.add("deviceCapabilities", caps);
        }
        j.add("item", itemJson(item));
        j.add("kind", pick(d.kinds.get(r.kindId), "id", "name"));
        j.add("category", categoryJson(d.categories.get(r.categoryId)));
        j.add("location", locationJson(d.locations.get(r.locationId)));
        j.add("city", pick(d.cities.get(r.cityId), "id", "name"));
        j.add("customer", customerJson(customer));
        j.add("bookingType", pick(d.bookingTypes.get(r.bookingTypeId), "id", "name", "isDefault"));
        j.add("creationSystemuser", systemuser(user));
        j.add("systemuser", systemuser(user));
        j.add("mainChangeSystemuser", systemuser(user));
        j.addProperty("fixed", false);
        j.addProperty("free", false);
        j.addProperty("classBooked", r.classBooked);
        j.addProperty("warningRight", false);
        j.add("driver", Data.driverOf(customer, r.driverId));
        if (caps != null && "Keymanager".equals(s(caps, "deviceType"))) {
            j.addProperty("tan", String.format(Locale.ROOT, "%04d", r.id * 7919 % 10000));
        }
        j.addProperty("availableForRideSharing", false);
        j.addProperty("insuranceType", "NoInsurance");
        r.fields.entrySet().forEach(e -> j.add(e.getKey(), e.getValue()));
        j.addProperty("receivedInformationTimestampUtc", utc(r.deviceChanged));
        j.addProperty("creationTimeStampUtc", utc(r.created));
        j.addProperty("lastChangedTimeStampUtc", utc(Data.lastChange(r, now)));
        j.addProperty("mainChangeTimestampUtc", utc(r.changed));
        if (r.cancelled) {
            j.addProperty("state", "Cancelled");
        }
        j.addProperty("usageState", Data.usageState(r, now));
        JsonObject behaviour = new JsonObject();
        behaviour.addProperty("utcTimeWhenCarCanBeOpened", utc(d.canBeOpenedAt(r)));
        behaviour.addProperty("reservationUnitInMinutes", i(d.parameter, "minutesPerUnit", 15));
        behaviour.addProperty("utcTimeUntilRevokePossible", utc(r.from));
        behaviour.addProperty("shorteningAfterTripFinished", "NoShortening");
        behaviour.addProperty("utcTimeUntilProlongingPossible", utc(r.until));
        j.add("behaviour", behaviour);
        boolean insurance = "TripInsurance".equals(s(r.fields, "insuranceType"));
        JsonObject price = d.priceInfo(customer, r.categoryId, r.from, r.until, 0, insurance);
        j.add("costInfo", price);
        j.addProperty("priceAsBooked", price.getAsJsonObject("total").getAsJsonObject("afterTax").get("value").getAsDouble());
        if (r.endedAt != null) {
            Instant end = r.endedAt.isAfter(r.until) ? r.endedAt : r.until;
            j.addProperty("actualPrice", d.costEstimate(r.categoryId, r.from, end, 0, insurance).get("total").getAsDouble());
        }
        JsonObject sa = item.getAsJsonObject("smartAccess");
        if (sa != null && caps != null && b(caps, "smartAccessCompatible")) {
            j.add("smartAccess", smartAccessData(r, sa));
            j.addProperty("smartAccessTokenAvailableTimestampUtc", utc(r.created));
        }
        return j;
    }

    /** qnr of the box, a token naming reservation and time span, and the session key the box derives from it. */
    private static JsonObject smartAccessData(Res r, JsonObject sa) {
        String qnr = s(sa, "qnr");
        byte[] token = ("SA1;" + r.id + ";" + qnr + ";" + r.from.getEpochSecond() + ";" + r.until.getEpochSecond())
                .getBytes(StandardCharsets.UTF_8);
        byte[] key;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(s(sa, "boxSecret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            key = Arrays.copyOf(mac.doFinal(token), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        JsonObject j = new JsonObject();
        j.addProperty("qnr", qnr);
        j.addProperty("token", Base64.getEncoder().encodeToString(token));
        j.addProperty("sessionKey", Base64.getEncoder().encodeToString(key));
        return j;
    }

    // ---- profile and customers

    private JsonObject profile(Call c, Data d, JsonObject user, Instant now) {
        boolean inactive = qBool(c, "includeInactiveCustomer", false);
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject customer : d.customersOf(user)) {
            if (inactive || "Active".equals(s(customer, "state"))) {
                all.add(customer);
            }
        }
        int limit = i(d.provider, "profileCustomerLimit", 5);
        Integer include = qInt(c, "includeCustomer");
        JsonArray customers = new JsonArray();
        for (JsonObject customer : all) {
            if (customers.size() < limit || include != null && include == i(customer, "id", 0)) {
                customers.add(customerJson(customer));
            }
        }
        JsonObject p = new JsonObject();
        p.add("systemuser", systemuser(user));
        p.add("customers", customers);
        p.addProperty("availableCustomers", all.size());
        p.add("person", pick(user, "person").get("person"));
        p.add("userSettings", user.has("userSettings") ? user.get("userSettings") : new JsonObject());
        if (qBool(c, "includeReservationsForCustomers", false)) {
            JsonArray current = new JsonArray();
            for (Res r : d.reservations.values()) {
                if (contains(arr(user, "customerIds"), r.customerId) && Data.isCurrent(r, now)) {
                    current.add(reservationJson(d, r, now));
                }
            }
            p.add("currentReservations", current);
        }
        if (qBool(c, "includeProviderConfiguration", false)) {
            JsonObject config = d.provider.getAsJsonObject("configuration").deepCopy();
            JsonObject total = new JsonObject();
            int ev = 0;
            for (JsonObject item : d.items.values()) {
                ev += b(item, "isElectric") ? 1 : 0;
            }
            total.addProperty("ev", ev);
            total.addProperty("notEv", d.items.size() - ev);
            config.add("totalItemCount", total);
            p.add("providerConfiguration", config);
        }
        if (qBool(c, "includeCategories", false)) {
            p.add("categories", categoriesJson(d));
        }
        p.add("messageOfTheDay", pick(d.provider, "messageOfTheDay").get("messageOfTheDay"));
        double overdue = 0;
        for (JsonElement account : ofCustomers(d, user, "invoiceAccounts")) {
            overdue += Data.d(account.getAsJsonObject().getAsJsonObject("amountOverdue"), "value", 0);
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("warningLevelEnum", overdue <= 0 ? "None"
                : overdue > Data.d(d.provider, "maxOverdue", 0) ? "ErrorOverduePaymentsExceedProviderMax" : "WarningOverduePaymentsExist");
        summary.add("criticalOverdueAmount", d.money(Data.round(overdue)));
        p.add("overduePaymentsSummary", summary);
        return p;
    }

    private JsonObject customers(Call c, Data d, JsonObject user) {
        String query = c.q("query") == null ? "" : c.q("query").toLowerCase(Locale.ROOT);
        List<JsonElement> found = new ArrayList<>();
        for (JsonObject customer : d.customersOf(user)) {
            if (!"Deleted".equals(s(customer, "state")) && (s(customer, "name").toLowerCase(Locale.ROOT).contains(query)
                    || s(customer, "id").equals(query))) {
                found.add(customerJson(customer));
            }
        }
        return list(found, qInt(c, "limit"), qInt(c, "offset"));
    }

    private JsonObject patchCustomer(Call c, Data d, JsonObject user) {
        JsonObject customer = d.customerOf(user, id(c.seg(2)));
        JsonObject patch = c.json();
        patch.remove("id");
        patch.remove("drivers");
        Data.merge(customer, patch);
        return customerJson(customer);
    }

    // ---- map data

    private JsonObject bookingData(Data d) {
        JsonObject b = new JsonObject();
        JsonArray types = new JsonArray(), kinds = new JsonArray();
        d.bookingTypes.values().forEach(t -> types.add(pick(t, "id", "name", "isDefault")));
        d.kinds.values().forEach(k -> kinds.add(pick(k, "id", "name")));
        b.add("bookingTypes", types);
        b.add("kinds", kinds);
        b.add("categories", categoriesJson(d));
        return b;
    }

    /** Stations with their item counts; the items of free-floating zones one by one while available. */
    private List<JsonElement> mapElements(Data d, JsonObject customer, Instant from, Instant until) {
        List<JsonElement> elements = new ArrayList<>();
        for (JsonObject location : d.locations.values()) {
            boolean zone = b(location, "freeFloating");
            JsonObject element = null;
            Map<Integer, int[]> counts = new LinkedHashMap<>();
            int total = 0, available = 0;
            JsonObject representative = null, firstFree = null;
            for (JsonObject item : d.items.values()) {
                if (i(item, "locationId", 0) != i(location, "id", -1)) {
                    continue;
                }
                boolean free = d.isFree(i(item, "id", 0), from, until, -1);
                int category = i(item, "categoryId", 0);
                int ev = b(item, "isElectric") ? 1 : 0;
                int[] count = counts.computeIfAbsent(category, k -> new int[4]);
                count[2 + ev]++;
                count[ev] += free ? 1 : 0;
                total++;
                available += free ? 1 : 0;
                representative = representative == null ? item : representative;
                firstFree = firstFree == null && free ? item : firstFree;
                if (zone && free) {
                    Map<Integer, int[]> one = new LinkedHashMap<>();
                    one.put(category, ev == 1 ? new int[]{0, 1, 0, 1} : new int[]{1, 0, 1, 0});
                    elements.add(element(location, item, "Item", i(item, "id", 0), s(item, "name"),
                            item.get("latestTripEndPosition"), 1, 1, one));
                }
            }
            if (!zone) {
                elements.add(element(location, firstFree != null ? firstFree : representative, "Location", i(location, "id", 0), s(location, "name"),
                        location.get("position"), total, available, counts));
            }
        }
        return elements;
    }

    private static JsonObject element(JsonObject location, JsonObject item, String type, int id, String name,
                                      JsonElement position, int total, int available, Map<Integer, int[]> counts) {
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        e.addProperty("id", id);
        e.addProperty("name", name);
        e.addProperty("cityId", i(location, "cityId", 0));
        e.add("position", position);
        e.addProperty("description", s("Item".equals(type) ? item : location, "remark"));
        e.addProperty("numberOfTotalItems", total);
        e.addProperty("numberOfAvailableItems", available);
        JsonArray categories = new JsonArray(), byCategory = new JsonArray();
        JsonObject availableCounts = new JsonObject();
        counts.forEach((category, n) -> {
            categories.add(category);
            availableCounts.addProperty(String.valueOf(category), n[0] + n[1]);
            JsonObject c = new JsonObject();
            c.addProperty("category", category);
            c.addProperty("availableNotEv", n[0]);
            c.addProperty("availableEv", n[1]);
            c.addProperty("totalNotEv", n[2]);
            c.addProperty("totalEv", n[3]);
            byCategory.add(c);
        });
        e.add("categories", categories);
        if (item != null) {
            e.add("representativeItem", itemJson(item));
            e.addProperty("representativeCategoryId", i(item, "categoryId", 0));
        }
        e.add("availableCategoryItemCounts", availableCounts);
        e.addProperty("hasGeoFence", location.has("geoFence"));
        e.add("itemsByCategoryCount", byCategory);
        return e;
    }

    private List<JsonElement> geoFences(Data d, List<Integer> locationIds) {
        List<JsonElement> fences = new ArrayList<>();
        for (int id : locationIds) {
            JsonObject location = d.locations.get(id);
            if (location == null || !location.has("geoFence")) {
                continue;
            }
            JsonObject geometry = new JsonObject();
            geometry.addProperty("type", "Polygon");
            JsonArray rings = new JsonArray();
            rings.add(location.get("geoFence").deepCopy());
            geometry.add("coordinates", rings);
            JsonObject properties = new JsonObject();
            properties.addProperty("locationId", id);
            properties.addProperty("name", s(location, "name"));
            JsonObject feature = new JsonObject();
            feature.addProperty("type", "Feature");
            feature.add("geometry", geometry);
            feature.add("properties", properties);
            JsonArray features = new JsonArray();
            features.add(feature);
            JsonObject collection = new JsonObject();
            collection.addProperty("type", "FeatureCollection");
            collection.add("features", features);
            fences.add(collection);
        }
        return fences;
    }

    private JsonObject mapViewModel(Call c, Data d, JsonObject user, Instant now) {
        JsonObject customer = d.customerOf(user, qInt(c, "customerId"));
        List<JsonElement> elements = mapElements(d, customer, from(c, d, now), until(c, d, now));
        JsonObject model = new JsonObject();
        model.add("bookingData", bookingData(d));
        JsonArray array = new JsonArray();
        Set<Integer> locationIds = new LinkedHashSet<>();
        for (JsonElement e : elements) {
            array.add(e);
            JsonObject item = e.getAsJsonObject().getAsJsonObject("representativeItem");
            locationIds.add("Location".equals(s(e.getAsJsonObject(), "type")) ? i(e.getAsJsonObject(), "id", 0) : i(item, "locationId", 0));
        }
        model.add("mapElements", array);
        if (!qBool(c, "excludeGeoFences", false)) {
            JsonArray fences = new JsonArray();
            geoFences(d, new ArrayList<>(locationIds)).forEach(fences::add);
            model.add("geoFences", fences);
        }
        if (!qBool(c, "excludeCostEstimates", false)) {
            model.add("estimateSummary", estimates(c, d, user, now, false));
        }
        return model;
    }

    /** EstimateResult (c2_25, distance in metres) or the older CostEstimateResult (km). */
    private JsonObject estimates(Call c, Data d, JsonObject user, Instant now, boolean legacy) {
        JsonObject customer = d.customerOf(user, qInt(c, "customerId"));
        Instant from = from(c, d, now), until = until(c, d, now);
        boolean insurance = qBool(c, "insurance", false);
        double km = legacy ? (c.q("km") == null ? 0 : Double.parseDouble(c.q("km")))
                : (c.q("distance") == null ? 0 : Double.parseDouble(c.q("distance")) / 1000);
        List<Integer> categoryIds = c.q("categoryIds") == null ? new ArrayList<>(d.categories.keySet()) : ids(c.q("categoryIds"));
        JsonObject perCategory = new JsonObject();
        for (int category : categoryIds) {
            if (d.categories.containsKey(category)) {
                perCategory.add(String.valueOf(category), legacy ? d.costEstimate(category, from, until, km, insurance)
                        : d.priceInfo(customer, category, from, until, km, insurance));
            }
        }
        JsonObject parameters = new JsonObject();
        parameters.addProperty("from", d.local(from));
        parameters.addProperty("until", d.local(until));
        parameters.addProperty("insurance", insurance);
        parameters.addProperty("distance", (int) Math.round(km * 1000));
        parameters.addProperty("customerId", i(customer, "id", 0));
        JsonObject result = new JsonObject();
        result.add("estimatesPerCategory", perCategory);
        result.add("parameters", parameters);
        return result;
    }

    // ---- reservation requests and offers

    private void postRequest(Call c, Data d, JsonObject user) {
        JsonObject request = c.json();
        d.customerOf(user, integer(request, "customerId"));
        Instant from = d.parseDate(s(request, "from")), until = d.parseDate(s(request, "until"));
        if (from == null || until == null || !until.isAfter(from)) {
            throw HttpError.of(400, END_BEFORE_START, "The end must lie after the start");
        }
        Integer reservationId = integer(request, "reservationId");
        if (reservationId != null) {
            Res r = d.reservationOf(user, reservationId);
            if (r.cancelled) {
                throw HttpError.of(410, -1, "Reservation " + r.id + " was cancelled");
            }
        } else if (!d.items.containsKey(i(request, "itemId", -1)) && !d.locations.containsKey(i(request, "locationId", -1))) {
            throw HttpError.of(400, NO_ITEM, "No item or location given");
        }
        int id = d.nextId();
        request.addProperty("_userId", i(user, "id", 0));
        d.requests.put(id, request);
        c.setHeader("Location", c.root + "/api/ReservationRequests/" + id);
        c.json(201, new JsonPrimitive(id));
    }

    /** Offers for a request: each asked item (or each item of the location) that no reservation blocks. */
    private JsonObject offers(Call c, Data d, JsonObject user, Instant now) {
        Integer requestId = qInt(c, "requestId");
        JsonObject request = requestId == null ? null : d.requests.get(requestId);
        if (request == null || i(request, "_userId", -1) != i(user, "id", 0)) {
            throw HttpError.of(404, -1, "Reservation request " + requestId + " not found");
        }
        d.offers.values().removeIf(o -> o.request == request);
        Instant from = d.parseDate(s(request, "from")), until = d.parseDate(s(request, "until"));
        Integer reservationId = integer(request, "reservationId");
        Res change = reservationId == null ? null : d.reservations.get(reservationId);
        Integer itemId = integer(request, "itemId"), locationId = integer(request, "locationId"), categoryId = integer(request, "categoryId");
        boolean classBooked = change == null && itemId == null && categoryId != null;
        List<JsonObject> candidates = new ArrayList<>();
        for (JsonObject item : d.items.values()) {
            int id = i(item, "id", 0);
            if (change != null ? id == change.itemId : itemId != null ? id == itemId
                    : i(item, "locationId", 0) == locationId && (categoryId == null || i(item, "categoryId", 0) == categoryId)) {
                candidates.add(item);
            }
        }
        JsonObject customer = d.customers.get(i(request, "customerId", 0));
        JsonArray result = new JsonArray();
        for (JsonObject item : candidates) {
            if (!d.isFree(i(item, "id", 0), from, until, change == null ? -1 : change.id) || classBooked && result.size() > 0) {
                continue;
            }
            Offer o = new Offer();
            o.id = d.nextId();
            o.request = request;
            o.item = item;
            o.categoryId = i(item, "categoryId", 0);
            o.locationId = i(item, "locationId", 0);
            o.from = from;
            o.until = until;
            o.classBooked = classBooked;
            o.checkResult = checkResult(d, customer, o.categoryId, from, until, change, now);
            d.offers.put(o.id, o);
            result.add(offerJson(d, o));
        }
        return list(result, null, null);
    }

    private static JsonObject checkResult(Data d, JsonObject customer, int categoryId, Instant from, Instant until, Res change, Instant now) {
        Map<String, String> checks = new LinkedHashMap<>();
        long minutes = ChronoUnit.MINUTES.between(from, until);
        if (minutes < i(d.parameter, "durationMinimum", 0)) {
            checks.put("durationMinimum", "NotOk");
        }
        if (minutes > i(d.parameter, "durationMaximum", Integer.MAX_VALUE)) {
            checks.put("durationMaximum", "NotOk");
        }
        boolean started = change != null && (!"unused".equals(change.phase) || !now.isBefore(change.from));
        if (change == null || !from.equals(change.from)) {
            if (started) {
                checks.put(from.isBefore(change.from) ? "changeStartDatebackBeforeBegin" : "changeStartPostponeBeforeBegin", "NotOk");
            } else if (from.isBefore(now.minus(i(d.parameter, "minutesPerUnit", 15), ChronoUnit.MINUTES))) {
                checks.put("beginMinimum", "NotOk");
            }
        }
        if (from.isAfter(now.plus(i(d.parameter, "restrictionsMaximum", Integer.MAX_VALUE), ChronoUnit.MINUTES))) {
            checks.put("beginMaximum", "NotOk");
        }
        if (change != null && !until.equals(change.until) && until.isBefore(now)) {
            checks.put("changeStopDatebackAfterEnd", "NotOk");
        }
        if (customer.has("allowedCategoryIds") && !contains(arr(customer, "allowedCategoryIds"), categoryId)) {
            checks.put("itemNormallyNotAllowedForCustomer", "Warning");
        }
        JsonObject result = new JsonObject();
        result.addProperty("summary", checks.containsValue("NotOk") ? "NotOk" : checks.containsValue("Warning") ? "Warning" : "Ok");
        checks.forEach(result::addProperty);
        return result;
    }

    private JsonObject offerJson(Data d, Offer o) {
        long gap = i(d.parameter, "reservationGap", 0);
        JsonObject location = d.locations.get(o.locationId);
        JsonObject j = new JsonObject();
        j.addProperty("id", o.id);
        if (!o.classBooked) {
            j.add("item", itemJson(o.item));
        }
        j.add("category", categoryJson(d.categories.get(o.categoryId)));
        j.add("location", locationJson(location));
        j.add("city", pick(d.cities.get(i(location, "cityId", 0)), "id", "name"));
        j.addProperty("from", d.local(o.from));
        j.addProperty("until", d.local(o.until));
        j.addProperty("fromUtc", utc(o.from));
        j.addProperty("untilUtc", utc(o.until));
        j.addProperty("fromWithGapUtc", utc(o.from.minus(gap, ChronoUnit.MINUTES)));
        j.addProperty("untilWithGapUtc", utc(o.until.plus(gap, ChronoUnit.MINUTES)));
        j.addProperty("fixed", false);
        j.addProperty("classbooked", o.classBooked);
        j.addProperty("shouldInsertIgnoreReason", false);
        j.add("reservationsThatWillBeCancelled", new JsonArray());
        j.add("checkResult", o.checkResult);
        return j;
    }

    /** The offer of the body's offerId, its checks passed: NotOk refuses, a warning needs a call-center comment. */
    private Offer acceptedOffer(Data d, JsonObject user, JsonObject body, Integer reservationId) {
        Offer o = d.offers.get(i(body, "offerId", -1));
        if (o == null || i(o.request, "_userId", -1) != i(user, "id", 0)
                || !Objects.equals(integer(o.request, "reservationId"), reservationId)) {
            throw HttpError.of(404, NO_ITEM, "Offer " + s(body, "offerId") + " not found");
        }
        String summary = s(o.checkResult, "summary");
        if ("NotOk".equals(summary)) {
            throw HttpError.of(400, CHECKS_NOT_OK, "The offer's checks are not ok");
        }
        String comment = s(body, "callcenterComment");
        if ("Warning".equals(summary) && (comment == null || comment.trim().isEmpty())) {
            throw HttpError.of(400, COMMENT_MISSING, "A call-center comment is needed for this booking");
        }
        return o;
    }

    private void applyFields(Data d, Res r, JsonObject body) {
        for (String key : BOOKING_FIELDS) {
            if (body.has(key) && !body.get(key).isJsonNull()) {
                r.fields.add(key, body.get(key).deepCopy());
            }
        }
        JsonObject driver = body.has("driver") && body.get("driver").isJsonObject() ? body.getAsJsonObject("driver") : null;
        if (driver != null && Data.driverOf(d.customers.get(r.customerId), s(driver, "id")) != null) {
            r.driverId = s(Data.driverOf(d.customers.get(r.customerId), s(driver, "id")), "id");
        }
        JsonObject details = d.provider.getAsJsonObject("configuration").getAsJsonObject("reservationDetails");
        String behaviour = s(details, "ridesharingDestinationFieldBehaviour");
        boolean mandatory = "RidesharingDestinationFieldAlwaysMandatory".equals(behaviour)
                || "NoRidesharingDestinationFieldMandatory".equals(behaviour)
                || "RidesharingDestinationFieldMandatoryIfRidesharing".equals(behaviour) && b(r.fields, "availableForRideSharing");
        String destination = s(r.fields, "destination");
        if (mandatory && (destination == null || destination.trim().isEmpty())) {
            throw HttpError.of(400, MISSING_DESTINATION, "The destination is missing");
        }
    }

    private void book(Call c, Data d, JsonObject user, Instant now) {
        JsonObject body = c.json();
        Offer o = acceptedOffer(d, user, body, null);
        JsonObject item = null;
        for (JsonObject candidate : o.classBooked ? d.items.values() : List.of(o.item)) {
            if (item == null && i(candidate, "categoryId", 0) == o.categoryId && i(candidate, "locationId", 0) == o.locationId
                    && d.isFree(i(candidate, "id", 0), o.from, o.until, -1)) {
                item = candidate;
            }
        }
        if (item == null) {
            throw HttpError.of(409, NO_ITEM, "The offered item is no longer available");
        }
        JsonObject customer = d.customers.get(i(o.request, "customerId", 0));
        int type = d.bookingTypes.containsKey(i(o.request, "reservationType", 0)) ? i(o.request, "reservationType", 0) : d.defaultBookingType();
        Res r = d.newReservation(user, customer, item, type, o.from, o.until, s(o.request, "driverId"));
        r.classBooked = o.classBooked;
        try {
            applyFields(d, r, body);
        } catch (HttpError e) {
            d.reservations.remove(r.id);
            throw e;
        }
        d.offers.values().removeIf(other -> other.request == o.request);
        c.setHeader("Location", c.root + "/api/Reservations/" + r.id);
        c.json(201, new JsonPrimitive(r.id));
    }

    /** Reservations of the user's customers (or of one), newest start first; cancelled ones only when asked. */
    private JsonObject reservations(Call c, Data d, JsonObject user, Instant now) {
        Integer customerId = qInt(c, "customerId");
        if (customerId != null && customerId >= 0) {
            d.customerOf(user, customerId);
        }
        boolean excludeCancelled = qBool(c, "excludeCancelled", true);
        Integer seconds = qInt(c, "onlyWithChangesWithinLastXSeconds");
        List<Res> found = new ArrayList<>();
        for (Res r : d.reservations.values()) {
            if (contains(arr(user, "customerIds"), r.customerId) && (customerId == null || customerId < 0 || r.customerId == customerId)
                    && !(excludeCancelled && r.cancelled)
                    && (seconds == null || !Data.lastChange(r, now).isBefore(now.minusSeconds(seconds)))) {
                found.add(r);
            }
        }
        found.sort(Comparator.comparing((Res r) -> r.from).reversed());
        List<JsonElement> json = new ArrayList<>();
        found.forEach(r -> json.add(reservationJson(d, r, now)));
        return list(json, qInt(c, "limit"), qInt(c, "offset"));
    }

    private void reservation(Call c, Data d, JsonObject user, Res r, Instant now) {
        c.require("GET", "PUT", "DELETE");
        if ("GET".equals(c.method)) {
            c.json(200, reservationJson(d, r, now));
            return;
        }
        if (r.cancelled) {
            throw HttpError.of(410, -1, "Reservation " + r.id + " was cancelled");
        }
        if ("DELETE".equals(c.method)) {
            String comment = c.q("callcenterComment");
            if (!"unused".equals(r.phase) || !now.isBefore(r.until)) {
                throw HttpError.of(400, REVOKE_FAILED, "A reservation in use or over can't be revoked");
            }
            if (now.isAfter(r.from.minus(i(d.parameter, "revokeDistance", 0), ChronoUnit.MINUTES))
                    && (comment == null || comment.trim().isEmpty())) {
                throw HttpError.of(400, COMMENT_MISSING, "A call-center comment is needed to revoke this late");
            }
            r.cancelled = true;
            r.changed = now;
            if (comment != null) {
                r.fields.addProperty("callcenterComment", comment);
            }
            c.empty(204);
            return;
        }
        JsonObject body = c.json();
        JsonObject before = r.fields.deepCopy();
        String insurance = s(body, "insuranceType");
        if (insurance != null && !insurance.equals(s(r.fields, "insuranceType") == null ? "NoInsurance" : s(r.fields, "insuranceType"))
                && !"unused".equals(r.phase)) {
            throw HttpError.of(400, INSURANCE_AFTER_BEGIN, "The insurance can't change once the trip began");
        }
        Offer o = i(body, "offerId", 0) == 0 ? null : acceptedOffer(d, user, body, r.id);
        if (o != null && !d.isFree(r.itemId, o.from, o.until, r.id)) {
            throw HttpError.of(409, ITEM_NOT_AT_LOCATION, "The item is not available in the new time span");
        }
        try {
            applyFields(d, r, body);
        } catch (HttpError e) {
            r.fields.entrySet().clear();
            before.entrySet().forEach(en -> r.fields.add(en.getKey(), en.getValue()));
            throw e;
        }
        if (o != null) {
            r.from = o.from;
            r.until = o.until;
            if (s(o.request, "driverId") != null && !body.has("driver")) {
                r.driverId = s(Data.driverOf(d.customers.get(r.customerId), s(o.request, "driverId")), "id");
            }
            d.offers.values().removeIf(other -> other.request == o.request);
        }
        r.changed = now;
        c.json(200, reservationJson(d, r, now));
    }

    // ---- usage: smart access and virtual card swipes

    private static boolean flag(JsonObject device, String key, boolean def) {
        return device == null || !device.has(key) ? def : b(device, key);
    }

    private JsonObject smartAccessCommand(Call c, Data d, Res r, Instant now) {
        if (r.cancelled) {
            throw HttpError.of(410, -1, "Reservation " + r.id + " was cancelled");
        }
        JsonObject item = d.items.get(r.itemId);
        JsonObject caps = item.getAsJsonObject("deviceCapabilities");
        if (caps == null || !b(caps, "smartAccessCompatible")) {
            throw HttpError.of(400, NO_DEVICE, "The item has no smart access device");
        }
        JsonObject body = c.json();
        String command = s(body, "command");
        if (!"BeginTrip".equals(command) && !"EndTrip".equals(command)) {
            throw HttpError.of(400, -1, "Unknown command " + command);
        }
        Set<String> ignore = new LinkedHashSet<>();
        arr(body, "ignoreConditions").forEach(e -> ignore.add(e.getAsString()));
        JsonObject device = item.getAsJsonObject("device");
        List<String> messages = new ArrayList<>(), failing = new ArrayList<>(), failed = new ArrayList<>(),
                ignorable = new ArrayList<>(), ignored = new ArrayList<>();
        boolean begin = "BeginTrip".equals(command);
        if (!flag(device, "online", true)) {
            messages.add("unknown");
        } else if (begin) {
            if ("inUse".equals(r.phase)) {
                messages.add("already_in_trip");
            } else if ("ended".equals(r.phase) || now.isAfter(r.until)) {
                messages.add("too_late_begin_until");
            } else if (now.isBefore(d.canBeOpenedAt(r))) {
                messages.add("too_early_begin");
            }
            for (Res other : d.reservations.values()) {
                if (other.itemId == r.itemId && other.id != r.id && "inUse".equals(other.phase) && !failing.contains("PreviousTrip")) {
                    failing.add("PreviousTrip");
                }
            }
            if (i(item, "fuelLevel", 100) < i(d.provider, "minFuelLevel", 0)) {
                failing.add("FuelLevel");
            }
        } else {
            if (!"inUse".equals(r.phase) && !"paused".equals(r.phase)) {
                messages.add("not_in_trip");
            }
            if (flag(device, "ignitionOn", false)) {
                failed.add("Ignition");
            }
            if (!flag(device, "keyFobPresent", true)) {
                failed.add("KeyFob");
            }
            if (!flag(device, "doorsClosed", true)) {
                failing.add("Doors");
            }
            JsonObject location = d.locations.get(r.locationId);
            JsonObject position = item.getAsJsonObject("latestTripEndPosition");
            if (location.has("geoFence") && position != null && !Data.inside(Data.d(position, "longitude", 0),
                    Data.d(position, "latitude", 0), location.getAsJsonArray("geoFence"))) {
                failing.add("Location");
            }
            if (b(item, "isElectric") && !flag(device, "chargeAdapterConnected", true)) {
                failing.add("ChargeAdapter");
            }
        }
        for (String condition : failing) {
            (ignore.contains(condition) ? ignored : ignorable).add(condition);
        }
        String result;
        if (!flag(device, "online", true)) {
            result = "Unknown";
        } else if (!messages.isEmpty()) {
            result = "Rejected";
        } else if (!failed.isEmpty() || !ignorable.isEmpty()) {
            result = "Rejected";
            messages.add("conditions_not_met");
        } else {
            result = "Accepted";
            if (!ignored.isEmpty()) {
                messages.add("conditions_have_been_ignored");
            }
            d.setPhase(r, begin ? "inUse" : "ended");
        }
        JsonObject j = new JsonObject();
        j.addProperty("command", command);
        j.add("ignoreConditions", strings(new ArrayList<>(ignore)));
        j.addProperty("smartAccessId", "SA-" + d.nextId());
        j.add("deviceMessages", strings(messages));
        j.addProperty("smartAccessResult", result);
        j.addProperty("executionTimeUtc", utc(now));
        j.add("ignorableConditions", strings(ignorable));
        j.add("failedConditions", strings(failed));
        j.add("ignoredConditions", strings(ignored));
        JsonObject position = item.getAsJsonObject("latestTripEndPosition");
        if ("Accepted".equals(result) && position != null) {
            JsonObject gps = new JsonObject();
            gps.addProperty("timestamp", now.getEpochSecond());
            gps.addProperty("lon", Data.d(position, "longitude", 0));
            gps.addProperty("lat", Data.d(position, "latitude", 0));
            gps.addProperty("quality", 1);
            gps.addProperty("satellitesInUse", 8);
            gps.addProperty("metersDrivenSinceLastFix", 0);
            gps.addProperty("hdop", 0.9);
            j.add("gpsPosition", gps);
        }
        j.addProperty("reservationWasUsed", "Accepted".equals(result) && !begin);
        return j;
    }

    private static JsonArray strings(List<String> values) {
        JsonArray a = new JsonArray();
        values.forEach(a::add);
        return a;
    }

    /**
     * The app reports how a smart-access trip ended: end time and the box's last GPS fix. It ends the
     * reservation, also one still unused here because its trip ran over the box alone.
     */
    private void smartAccessFinish(Call c, Data d, Res r, Instant now) {
        Instant end = d.parseDate(c.q("endTime"));
        JsonObject body = c.json();
        r.smartAccessFinish = body.deepCopy();
        r.smartAccessFinish.addProperty("endTime", utc(end == null ? now : end));
        if (body.has("lat") && body.has("lon")) {
            JsonObject position = new JsonObject();
            position.addProperty("latitude", body.get("lat").getAsDouble());
            position.addProperty("longitude", body.get("lon").getAsDouble());
            position.addProperty("altitude", 0);
            d.items.get(r.itemId).add("latestTripEndPosition", position);
        }
        if (!"ended".equals(r.phase)) {
            d.setPhase(r, "ended");
            r.endedAt = end == null ? now : end;
        }
    }

    /** Opens (OnlyOpen), closes (OnlyClose) or toggles (Default) the item: the usage state follows. */
    private void virtualCardSwipe(Call c, Data d, JsonObject user, Instant now) {
        JsonObject body = c.json();
        Res r = d.reservationOf(user, i(body, "reservationId", -1));
        String action = s(body, "action") == null ? "Default" : s(body, "action");
        if (r.cancelled) {
            throw HttpError.of(410, -1, "Reservation " + r.id + " was cancelled");
        }
        if (!b(user, "hasVirtualCardSwipeRight")) {
            throw HttpError.of(403, -1, "No right to send virtual card swipes");
        }
        JsonObject item = d.items.get(r.itemId);
        JsonObject caps = item.getAsJsonObject("deviceCapabilities");
        if (caps == null || !flag(item.getAsJsonObject("device"), "online", true)) {
            throw HttpError.of(400, NO_DEVICE, "No device found or item inactive");
        }
        if (!"Default".equals(action) && !arr(caps, "supportedVscActions").contains(new JsonPrimitive(action))) {
            throw HttpError.of(400, -1, "The device does not support " + action);
        }
        boolean open = "OnlyOpen".equals(action) || "Default".equals(action) && !"inUse".equals(r.phase);
        if (open && !"inUse".equals(r.phase)) {
            if ("ended".equals(r.phase) || now.isAfter(r.until)) {
                throw HttpError.of(409, -1, "The reservation is over");
            }
            if (now.isBefore(d.canBeOpenedAt(r))) {
                throw HttpError.of(409, -1, "Too early: the item opens at " + utc(d.canBeOpenedAt(r)) + " UTC");
            }
            d.setPhase(r, "inUse");
        } else if (!open && "inUse".equals(r.phase)) {
            d.setPhase(r, now.isAfter(r.until) ? "ended" : "paused");
        }
        JsonObject swipe = new JsonObject();
        swipe.addProperty("id", d.nextId());
        swipe.addProperty("reservationId", r.id);
        swipe.addProperty("action", action);
        swipe.addProperty("timeUtc", utc(now));
        d.virtualCardSwipes.add(swipe);
        c.json(200, swipe.get("id"));
    }

    // ---- questions

    private JsonArray questionDefinitions(Call c, Data d, JsonObject user) {
        Res r = d.reservationOf(user, qInt(c, "reservationId") == null ? -1 : qInt(c, "reservationId"));
        String language = c.q("locale") == null ? "en" : c.q("locale").split("[-_]")[0];
        JsonArray result = new JsonArray();
        for (JsonElement e : arr(d.seed, "questionDefinitions")) {
            JsonObject q = e.getAsJsonObject();
            if (q.has("categoryIds") && !contains(arr(q, "categoryIds"), r.categoryId)) {
                continue;
            }
            JsonObject copy = q.deepCopy();
            copy.remove("categoryIds");
            for (String key : new String[]{"questionText", "commentHint", "confirmationText"}) {
                if (copy.has(key) && copy.get(key).isJsonObject()) {
                    JsonObject texts = copy.getAsJsonObject(key);
                    copy.add(key, texts.has(language) ? texts.get(language) : texts.get("en"));
                }
            }
            result.add(copy);
        }
        if (result.size() == 0) {
            throw HttpError.of(404, -1, "No questions for reservation " + r.id);
        }
        return result;
    }

    private void questionAnswer(Call c, Data d, JsonObject user, Instant now) {
        JsonObject answer = c.json();
        Res r = d.reservationOf(user, i(answer, "reservationId", -1));
        JsonObject definition = null;
        for (JsonElement e : arr(d.seed, "questionDefinitions")) {
            definition = i(e.getAsJsonObject(), "number", -1) == i(answer, "questionNo", -2) ? e.getAsJsonObject() : definition;
        }
        if (definition == null) {
            throw HttpError.of(400, -1, "Unknown question " + s(answer, "questionNo"));
        }
        int value = i(answer, "answer", -1);
        boolean valid = "YesNo".equals(s(definition, "allowedAnswerOption")) ? value == 10 || value == 12
                : contains(arr(definition, "allowedAnswerDigits"), value);
        if (!valid) {
            throw HttpError.of(400, -1, "Answer " + value + " is not allowed for question " + s(answer, "questionNo"));
        }
        answer.addProperty("id", d.nextId());
        answer.addProperty("userId", i(user, "id", 0));
        answer.addProperty("receivedUtc", utc(now));
        d.questionAnswers.add(answer);
        r.changed = now;
        c.json(200, answer.get("id"));
    }

    // ---- images (fetched without credentials)

    private void image(Call c, Data d) {
        Map<Integer, JsonObject> entities = "Item".equals(c.seg(2)) ? d.items : "Location".equals(c.seg(2)) ? d.locations
                : "Category".equals(c.seg(2)) ? d.categories : null;
        JsonObject entity = entities == null ? null : entities.get(id(c.seg(3)));
        if (entity == null || !"first".equals(c.seg(4))) {
            throw HttpError.of(404, -1, "No image for " + c.seg(2) + " " + c.seg(3));
        }
        int w = Math.min(800, Math.max(1, qInt(c, "maxWidth") == null ? 200 : qInt(c, "maxWidth")));
        int h = Math.min(800, Math.max(1, qInt(c, "maxHeight") == null ? 150 : qInt(c, "maxHeight")));
        String color = s(entity, "color");
        int rgb = color != null ? Integer.parseInt(color.replace("#", ""), 16)
                : ("Item".equals(c.seg(2)) ? 0x2e7d32 : "Location".equals(c.seg(2)) ? 0x1565c0 : 0xef6c00) ^ (i(entity, "id", 0) * 0x0b1d2f & 0x3f3f3f);
        c.send(200, "image/png", StubServer.png(w, h, rgb));
    }
}
