package com.zendavio.cocosoftrestapi.tools;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.JsonSyntaxException;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Serializes and deserializes dates as local wall-clock time ("yyyy-MM-dd'T'HH:mm:ss", no zone),
 * read and written in the device's default time zone. Such dates are the item's local times,
 * while the UTC instants travel as DateTime (see {@link UTCDateTimeTypeAdapter}).
 */
public class DateTypeAdapter implements JsonSerializer<Date>, JsonDeserializer<Date> {

	/**
	 * A new format per use: SimpleDateFormat is not thread-safe, and it takes the default time
	 * zone at the time of use.
	 */
	static SimpleDateFormat newFormat() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
	}

	@Override
	public JsonElement serialize(Date date, Type type, JsonSerializationContext context) {
		return new JsonPrimitive(newFormat().format(date));
	}

	@Override
	public Date deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext context) {
		try {
			return newFormat().parse(jsonElement.getAsString());
		} catch (ParseException e) {
			throw new JsonSyntaxException(jsonElement.getAsString(), e);
		}
	}
}
