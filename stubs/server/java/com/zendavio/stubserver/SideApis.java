/*
 * Part of the stand-in server (see StubServer): the servers beside the booking backend. Configuration
 * server (/config), push server (/push/), onboarding broker (/broker/), address search in the shape of
 * the ArcGIS geocoder (/arcgis/), map layers' GeoJSON (/layers/), image uploads of cloudinary-core
 * (/upload/), web pages (/web/) and tracking (/tracking).
 */
package com.zendavio.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zendavio.stubserver.StubServer.Call;
import com.zendavio.stubserver.StubServer.HttpError;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.zendavio.stubserver.Data.arr;
import static com.zendavio.stubserver.Data.b;
import static com.zendavio.stubserver.Data.i;
import static com.zendavio.stubserver.Data.s;

/**
 * Serves each side server's requests from the shared Data object: handlers read their settings
 * from d.seed, keep their state in Data's maps and counters, and answer through Call or by
 * throwing HttpError with a JSON message body.
 */
final class SideApis {

    private static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    // ---- configuration server: GET /config[/{shortcut}] with the X-AppConfigurator-* headers

    void config(Call c, Data d) {
        c.require("GET");
        JsonObject cs = d.seed.getAsJsonObject("configServer");
        String key = c.header("X-AppConfigurator-ApiKey");
        if (key == null || !key.equals(s(d.seed, "apiKey"))) {
            throw new HttpError(401, message("Missing or wrong API key"));
        }
        String shortcut = c.segs.size() > 1 ? c.seg(1) : s(cs, "defaultShortcut");
        JsonObject provider = null;
        for (JsonElement e : arr(cs, "providers")) {
            if (s(e.getAsJsonObject(), "shortcut").equalsIgnoreCase(shortcut)) {
                provider = e.getAsJsonObject();
            }
        }
        if (provider == null) {
            throw new HttpError(404, message("No provider " + shortcut));
        }
        String minVersion = s(provider, "minAppVersion");
        if (minVersion != null && compareVersions(c.header("X-AppConfigurator-AppVersion"), minVersion) < 0) {
            throw new HttpError(409, message("App version " + c.header("X-AppConfigurator-AppVersion") + " is too old, "
                    + minVersion + " needed"));
        }
        JsonObject config = d.seed.getAsJsonObject("runtimeConfiguration").deepCopy();
        if (provider.has("overrides")) {
            Data.merge(config, provider.getAsJsonObject("overrides"));
        }
        String rejection = s(provider, "rejection");
        if ("soft".equals(rejection) || "hard".equals(rejection)) {
            c.setHeader("X-AppConfigurator-Status", "soft".equals(rejection) ? "1001" : "4001");
        }
        String json = StubServer.GSON.toJson(config).replace("{server}", c.root);
        if (!"true".equals(c.q("withTokensPreserved"))) {
            json = json.replace("{token}", "");
        }
        c.send(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Compares dotted versions number by number ("1.10" > "1.9"); a missing version counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = (a == null ? "0" : a).split("\\D+"), y = b.split("\\D+");
        for (int n = 0; n < Math.max(x.length, y.length); n++) {
            int p = n < x.length && !x[n].isEmpty() ? Integer.parseInt(x[n]) : 0;
            int q = n < y.length && !y[n].isEmpty() ? Integer.parseInt(y[n]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    // ---- push server: register (POST .../registry/device), unregister (DELETE .../registry/device/{token}),
    //      metrics (PUT .../registry/device/pushMessage/{id}); Basic auth with variant id and secret

    void push(Call c, Data d) {
        JsonObject push = d.seed.getAsJsonObject("push");
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (s(push, "variantId") + ":" + s(push, "variantSecret")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(c.header("Authorization"))) {
            throw new HttpError(401, message("Wrong variant id or secret"));
        }
        String path = String.join("/", c.segs).toLowerCase(Locale.ROOT);
        String last = c.segs.get(c.segs.size() - 1);
        if (path.contains("pushmessage") || path.contains("metrics")) {
            JsonObject body = c.json();
            String id = path.contains("pushmessage") && !last.equalsIgnoreCase("pushMessage") ? last
                    : firstOf(body, "pushMessageId", "messageId", "aerogear-push-id", "id");
            if (id == null) {
                throw new HttpError(400, message("No push message id"));
            }
            d.pushMetrics.merge(id, 1, Integer::sum);
            c.json(200, new JsonPrimitive(true));
        } else if ("DELETE".equals(c.method) || path.contains("unregister")) {
            String token = "DELETE".equals(c.method) && c.segs.size() > 3 ? last : firstOf(c.json(), "deviceToken", "token");
            if (token == null || d.pushInstallations.remove(token) == null) {
                throw new HttpError(404, message("Device not registered"));
            }
            c.json(200, new JsonPrimitive(true));
        } else if ("POST".equals(c.method) || "PUT".equals(c.method)) {
            JsonObject installation = c.json();
            String token = s(installation, "deviceToken");
            if (token == null || token.isEmpty()) {
                throw new HttpError(400, message("deviceToken missing"));
            }
            JsonObject old = d.pushInstallations.get(token);
            installation.addProperty("id", old != null ? s(old, "id") : "installation-" + d.nextId());
            d.pushInstallations.put(token, installation);
            c.json(200, installation);
        } else {
            JsonArray all = new JsonArray();
            d.pushInstallations.values().forEach(all::add);
            c.json(200, all);
        }
    }

    private static String firstOf(JsonObject o, String... keys) {
        for (String key : keys) {
            if (s(o, key) != null) {
                return s(o, key);
            }
        }
        return null;
    }

    // ---- onboarding broker: registrations with the steps personalData, idCheck, payment, then approval

    private static final String[] STEPS = {"personalData", "idCheck", "payment"};

    void broker(Call c, Data d) {
        JsonObject broker = d.seed.getAsJsonObject("broker");
        if (!s(d.seed, "brokerApiKey").equals(c.header("X-Broker-ApiKey"))) {
            throw new HttpError(401, message("Missing or wrong broker API key"));
        }
        if (!"registrations".equals(c.seg(1))) {
            throw new HttpError(404, message("Unknown path"));
        }
        if (c.segs.size() == 2) {
            c.require("POST");
            JsonObject reg = new JsonObject();
            reg.addProperty("id", "reg-" + d.nextId());
            JsonArray states = new JsonArray();
            for (String step : STEPS) {
                JsonObject state = new JsonObject();
                state.addProperty("type", step);
                state.addProperty("status", "missing");
                states.add(state);
            }
            reg.add("stepStates", states);
            next(reg, broker);
            d.registrations.put(s(reg, "id"), reg);
            c.json(201, reg);
            return;
        }
        JsonObject reg = d.registrations.get(c.seg(2));
        if (reg == null) {
            throw new HttpError(404, message("No registration " + c.seg(2)));
        }
        if (c.segs.size() == 3) {
            c.require("GET", "DELETE");
            if ("DELETE".equals(c.method)) {
                d.registrations.remove(s(reg, "id"));
                c.jsonString(200, "deleted");
                return;
            }
            if ("pending".equals(s(reg, "overallStatus"))
                    && !Instant.now().isBefore(Instant.parse(s(reg, "_pendingSince")).plusSeconds(i(broker, "approveAfterSeconds", 0)))) {
                JsonObject p = reg.getAsJsonObject("_personalData");
                d.addUser(s(p, "emailAddress"), s(p, "password"), s(p, "firstName"), s(p, "lastName"));
                reg.addProperty("overallStatus", "ok");
            }
            c.json(200, visible(reg));
            return;
        }
        c.require("PUT");
        String step = c.seg(3);
        JsonObject next = reg.getAsJsonObject("nextStep");
        if (next == null || !s(next, "type").equalsIgnoreCase(step)) {
            throw new HttpError(409, message("Step " + step + " is not the next step"));
        }
        JsonObject body = c.json();
        JsonObject payload = null;
        for (Map.Entry<String, JsonElement> e : body.entrySet()) {
            payload = e.getValue().isJsonObject() ? e.getValue().getAsJsonObject() : payload;
        }
        Map<String, String> errors = validate(d, s(next, "type"), payload);
        if (!errors.isEmpty()) {
            JsonObject error = message("Invalid data");
            JsonArray list = new JsonArray();
            errors.forEach((path, text) -> {
                JsonObject fieldError = new JsonObject();
                fieldError.addProperty("path", path);
                fieldError.addProperty("message", text);
                list.add(fieldError);
            });
            error.add("errors", list);
            throw new HttpError(422, error);
        }
        if ("personalData".equals(s(next, "type"))) {
            reg.add("_personalData", payload.deepCopy());
        }
        for (JsonElement state : arr(reg, "stepStates")) {
            if (s(state.getAsJsonObject(), "type").equals(s(next, "type"))) {
                state.getAsJsonObject().addProperty("status", "ok");
            }
        }
        next(reg, broker);
        c.json(200, visible(reg));
    }

    /** Sets nextStep and overallStatus from the step states. */
    private static void next(JsonObject reg, JsonObject broker) {
        reg.remove("nextStep");
        for (JsonElement e : arr(reg, "stepStates")) {
            JsonObject state = e.getAsJsonObject();
            if ("missing".equals(s(state, "status"))) {
                JsonObject next = new JsonObject();
                next.addProperty("type", s(state, "type"));
                JsonArray services = new JsonArray();
                for (JsonElement service : arr(broker, "services")) {
                    if (s(service.getAsJsonObject(), "step").equals(s(state, "type"))) {
                        services.add(Data.pick(service.getAsJsonObject(), "service", "credentials"));
                    }
                }
                next.add("services", services);
                reg.add("nextStep", next);
                reg.addProperty("overallStatus", "missing");
                return;
            }
        }
        reg.addProperty("overallStatus", "pending");
        reg.addProperty("_pendingSince", Instant.now().toString());
    }

    private static JsonObject visible(JsonObject reg) {
        return Data.pick(reg, "id", "overallStatus", "nextStep", "stepStates");
    }

    private static Map<String, String> validate(Data d, String step, JsonObject p) {
        Map<String, String> errors = new LinkedHashMap<>();
        if (p == null) {
            errors.put("payload", "missing");
        } else if ("personalData".equals(step)) {
            for (String key : new String[]{"firstName", "lastName", "street", "city", "country"}) {
                if (s(p, key) == null || s(p, key).trim().isEmpty()) {
                    errors.put(key, "must not be empty");
                }
            }
            String email = s(p, "emailAddress");
            if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                errors.put("emailAddress", "is not an e-mail address");
            } else if (d.users.containsKey(email)) {
                errors.put("emailAddress", "is already registered");
            }
            if (s(p, "password") == null || s(p, "password").length() < 8) {
                errors.put("password", "needs at least 8 characters");
            }
            if (i(p, "zip", 0) < 1 || i(p, "zip", 0) > 99999) {
                errors.put("zip", "is not a postal code");
            }
        } else if ("idCheck".equals(step) && (s(p, "scanReference") == null || s(p, "scanReference").isEmpty())) {
            errors.put("scanReference", "must not be empty");
        } else if ("payment".equals(step)) {
            for (String key : new String[]{"tokenId", "owner"}) {
                if (s(p, key) == null || s(p, key).trim().isEmpty()) {
                    errors.put(key, "must not be empty");
                }
            }
        }
        return errors;
    }

    // ---- address search: suggest and findAddressCandidates over the data file's places

    void arcgis(Call c, Data d) {
        c.require("GET");
        String op = c.segs.get(c.segs.size() - 1);
        double[] near = null;
        if (c.q("location") != null) {
            String[] xy = c.q("location").split(",");
            near = new double[]{Double.parseDouble(xy[0].trim()), Double.parseDouble(xy[1].trim())};
        }
        List<JsonObject> places = new ArrayList<>();
        if ("findAddressCandidates".equals(op) && c.q("magicKey") != null) {
            for (JsonElement e : arr(d.seed, "places")) {
                if (s(e.getAsJsonObject(), "id").equals(c.q("magicKey"))) {
                    places.add(e.getAsJsonObject());
                }
            }
        }
        if (places.isEmpty()) {
            String text = "suggest".equals(op) ? c.q("text") : c.q("singleLine");
            places = match(d, text == null ? "" : text);
        }
        final double[] from = near;
        if (from != null) {
            // The ArcGIS geocoder only uses location to favour nearer results in its own ranking.
            // This stub instead sorts the matches strictly by distance, so a nearer place always
            // comes first whatever its match quality.
            places.sort((a, b) -> Double.compare(distance(a, from), distance(b, from)));
        }
        JsonObject result = new JsonObject();
        JsonArray list = new JsonArray();
        if ("suggest".equals(op)) {
            // Five is also ArcGIS's default number of suggestions, but the maxSuggestions
            // parameter that raises or lowers that number in ArcGIS is ignored here.
            for (JsonObject p : places.subList(0, Math.min(5, places.size()))) {
                JsonObject suggestion = new JsonObject();
                suggestion.addProperty("text", s(p, "name") + ", " + s(p, "address"));
                suggestion.addProperty("magicKey", s(p, "id"));
                suggestion.addProperty("isCollection", false);
                list.add(suggestion);
            }
            result.add("suggestions", list);
        } else if ("findAddressCandidates".equals(op)) {
            // Every matching place becomes a candidate, because the maxLocations parameter that
            // limits ArcGIS results is not read.
            for (JsonObject p : places) {
                JsonObject candidate = new JsonObject();
                candidate.addProperty("address", s(p, "name") + ", " + s(p, "address"));
                JsonObject location = new JsonObject();
                location.addProperty("x", Data.d(p, "longitude", 0));
                location.addProperty("y", Data.d(p, "latitude", 0));
                candidate.add("location", location);
                // ArcGIS scores each candidate from 0 to 100 by how well it matches, while this
                // stub gives every candidate 100.
                candidate.addProperty("score", 100);
                double r = Data.d(p, "extentDegrees", 0.005);
                JsonObject extent = new JsonObject();
                extent.addProperty("xmin", Data.d(p, "longitude", 0) - r);
                extent.addProperty("ymin", Data.d(p, "latitude", 0) - r);
                extent.addProperty("xmax", Data.d(p, "longitude", 0) + r);
                extent.addProperty("ymax", Data.d(p, "latitude", 0) + r);
                candidate.add("extent", extent);
                // ArcGIS fills attributes with the fields asked for in outFields, but this stub
                // ignores outFields and always sends an empty object.
                candidate.add("attributes", new JsonObject());
                list.add(candidate);
            }
            JsonObject reference = new JsonObject();
            reference.addProperty("wkid", 4326);
            result.add("spatialReference", reference);
            result.add("candidates", list);
        } else {
            throw new HttpError(404, message("Unknown geocoder operation " + op));
        }
        c.json(200, result);
    }

    /** Places whose name or address contain every word of the text. */
    private static List<JsonObject> match(Data d, String text) {
        List<JsonObject> found = new ArrayList<>();
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("[\\s,]+");
        for (JsonElement e : arr(d.seed, "places")) {
            String hay = (s(e.getAsJsonObject(), "name") + " " + s(e.getAsJsonObject(), "address")).toLowerCase(Locale.ROOT);
            boolean all = !text.trim().isEmpty();
            for (String word : words) {
                all &= hay.contains(word);
            }
            if (all) {
                found.add(e.getAsJsonObject());
            }
        }
        return found;
    }

    private static double distance(JsonObject place, double[] lonLat) {
        return Data.meters(Data.d(place, "latitude", 0), Data.d(place, "longitude", 0), lonLat[1], lonLat[0]);
    }

    // ---- map layers, uploads, web pages, tracking

    void layers(Call c, Data d) {
        c.require("GET");
        String name = c.seg(1).replaceAll("\\.json$", "");
        JsonObject layers = d.seed.getAsJsonObject("layers");
        if (layers == null || !layers.has(name)) {
            throw new HttpError(404, message("No layer " + name));
        }
        c.json(200, layers.get(name));
    }

    /** cloudinary-core's upload (multipart POST to .../v1_1/{cloud}/image/upload); GET /upload/files/{name} serves it back. */
    void upload(Call c, Data d) {
        if ("GET".equals(c.method) && "files".equals(c.seg(1))) {
            byte[] file = d.uploads.get(c.seg(2));
            if (file == null) {
                throw new HttpError(404, message("No file " + c.seg(2)));
            }
            c.send(200, c.seg(2).endsWith(".png") ? "image/png" : "image/jpeg", file);
            return;
        }
        c.require("POST");
        Map<String, byte[]> parts = multipart(c);
        String apiKey = d.seed.getAsJsonObject("cloudinary") == null ? null : s(d.seed.getAsJsonObject("cloudinary"), "apiKey");
        // Only api_key is compared. The signature and timestamp that Cloudinary checks on signed
        // uploads are not verified, so any signature, or none, is accepted. When the seed has no
        // cloudinary key, even api_key goes unchecked.
        if (apiKey != null && !apiKey.equals(text(parts.get("api_key")))) {
            JsonObject error = new JsonObject();
            error.add("error", message("Invalid api_key " + text(parts.get("api_key"))));
            throw new HttpError(401, error);
        }
        byte[] file = parts.get("file");
        if (file == null || file.length == 0) {
            throw new HttpError(400, message("file missing"));
        }
        String fileText = new String(file, StandardCharsets.ISO_8859_1);
        if (fileText.startsWith("data:") && fileText.contains(";base64,")) {
            file = Base64.getDecoder().decode(fileText.substring(fileText.indexOf(";base64,") + 8).trim());
        }
        // Cloudinary detects many image formats, but here only the PNG signature bytes are tested,
        // and anything else, GIF or WebP included, is reported and served as jpg.
        String format = file.length > 3 && file[1] == 'P' && file[2] == 'N' && file[3] == 'G' ? "png" : "jpg";
        String publicId = parts.containsKey("public_id") ? text(parts.get("public_id")) : "upload-" + d.nextId();
        String name = publicId.replaceAll("[^A-Za-z0-9_.-]", "_") + "." + format;
        d.uploads.put(name, file);
        JsonObject answer = new JsonObject();
        answer.addProperty("public_id", publicId);
        answer.addProperty("version", d.nextId());
        answer.addProperty("format", format);
        answer.addProperty("resource_type", "image");
        // Unlike Cloudinary's answer, this one carries no width, height or signature fields.
        answer.addProperty("bytes", file.length);
        answer.addProperty("created_at", Instant.now().toString());
        answer.addProperty("url", c.root + "/upload/files/" + name);
        answer.addProperty("secure_url", c.root + "/upload/files/" + name);
        if (parts.containsKey("context")) {
            answer.addProperty("context", text(parts.get("context")));
        }
        c.json(200, answer);
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    /** The parts of a multipart/form-data body (or the fields of a urlencoded one) by name. */
    private static Map<String, byte[]> multipart(Call c) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String type = c.header("Content-Type") == null ? "" : c.header("Content-Type");
        if (!type.contains("boundary=")) {
            for (String pair : c.text().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    parts.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
                }
            }
            return parts;
        }
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        String body = new String(c.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) {
                continue;
            }
            String content = part.substring(split + 4);
            content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
            parts.put(part.substring(name + 6, part.indexOf('"', name + 6)), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** Simple pages (privacy, register ...) from the data file, and generated PNG images (logo ...). */
    void web(Call c, Data d) {
        c.require("GET");
        String name = c.seg(1);
        if (name.endsWith(".png")) {
            c.send(200, "image/png", StubServer.png(240, 80, name.hashCode() & 0x7f7f7f | 0x404040));
            return;
        }
        JsonObject page = d.seed.getAsJsonObject("webPages").getAsJsonObject(name);
        if (page == null) {
            throw new HttpError(404, message("No page " + name));
        }
        String user = c.q("token") == null ? null : d.authTokens.get(c.q("token"));
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + s(page, "title") + "</title></head><body><h1>"
                + s(page, "title") + "</h1>" + (user != null ? "<p>Signed in as " + user + "</p>" : "")
                + "<p>" + s(page, "body") + "</p></body></html>";
        c.send(200, "text/html; charset=utf-8", html.replace("{server}", c.root).getBytes(StandardCharsets.UTF_8));
    }

    /** Counts tracking requests; a bulk POST {"requests": [...]} counts each of them. */
    void tracking(Call c, Data d) {
        int count = 1;
        if ("POST".equals(c.method) && c.text().trim().startsWith("{")) {
            count = Math.max(1, arr(c.json(), "requests").size());
        }
        d.trackingRequests += count;
        c.empty(204);
    }
}
