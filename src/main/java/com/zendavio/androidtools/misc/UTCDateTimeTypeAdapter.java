/*
 * Gson adapter that converts Joda DateTime values to and from "yyyy-MM-dd'T'HH:mm:ss" strings in
 * UTC. Offset and milliseconds are not written, e.g. 12:30:05.250 at +02:00 is written as
 * "…T10:30:05".
 */
package com.zendavio.androidtools.misc;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class UTCDateTimeTypeAdapter implements JsonSerializer<DateTime>, JsonDeserializer<DateTime> {

    /**
     * withZoneUTC converts values to UTC when printing and reads text as UTC when parsing.
     */
    private final DateTimeFormatter dateTimeFormatter = DateTimeFormat
            .forPattern("yyyy-MM-dd'T'HH:mm:ss")
            .withZoneUTC();

    @Override
    public synchronized JsonElement serialize(DateTime date, Type type, JsonSerializationContext jsonSerializationContext) {
        return new JsonPrimitive(dateTimeFormatter.print(date));
    }

    @Override
    public synchronized DateTime deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        // Text with an offset or fractional seconds does not match the pattern, so parseDateTime
        // throws IllegalArgumentException.
        return dateTimeFormatter.parseDateTime(jsonElement.getAsString());
    }
}
