/*
 * Converts Joda DateTime values to and from JSON strings of the form yyyy-MM-dd'T'HH:mm:ss, always
 * in UTC.
 */
package com.zendavio.cocosoftrestapi.tools;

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

/**
 * Serializes and deserializes Joda date-times in UTC representation.
 */
public class UTCDateTimeTypeAdapter implements JsonSerializer<DateTime>,
		JsonDeserializer<DateTime> {

	private final DateTimeFormatter dateTimeFormatter;

	public UTCDateTimeTypeAdapter() {
		// The pattern has no offset, so withZoneUTC makes printing convert to UTC and makes
		// parsing read the text as UTC. For example, 14:30:15.250 at +02:00 prints as 12:30:15,
		// and the milliseconds are dropped.
		dateTimeFormatter = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss")
				.withZoneUTC();
	}

	@Override
	public synchronized JsonElement serialize(DateTime date,
			Type type, JsonSerializationContext jsonSerializationContext) {
		return new JsonPrimitive(dateTimeFormatter.print(date));
	}

	@Override
	public synchronized DateTime deserialize(JsonElement jsonElement,
			Type type, JsonDeserializationContext jsonDeserializationContext) {

		// Text that does not match the pattern, such as text with an offset or a fraction, makes
		// parseDateTime throw an IllegalArgumentException.
		return  dateTimeFormatter.parseDateTime(jsonElement.getAsString());
	}
}
