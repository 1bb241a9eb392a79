package com.zendavio.cocosoftrestapi.tools;

import android.util.Pair;

import com.android.volley.Request;
import com.zendavio.cocosoftrestapi.entities.GPSPosition;
import com.zendavio.cocosoftrestapi.entities.Reservation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers of the REST client: URL and query building, method names, and checks on entities.
 */
public class Tools {

	/**
	 * Joins base URL and name and appends the parameters as query, keys and values URL-encoded
	 * (UTF-8, a space as %20). Parameters with a null value are left out. Example: ("http://h/api/",
	 * "Customers", (query, "a b"), (limit, "20")) gives "http://h/api/Customers?query=a%20b&limit=20".
	 */
	@SafeVarargs
	public static String createURL(String baseUrl, String name, Pair<String, String>... params) {
		StringBuilder url = new StringBuilder(baseUrl).append(name);
		char separator = '?';
		if (params != null) {
			for (Pair<String, String> param : params) {
				if (param == null || param.second == null) {
					continue;
				}
				url.append(separator).append(encode(param.first)).append('=').append(encode(param.second));
				separator = '&';
			}
		}
		return url.toString();
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is supported on every platform
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Creates a query parameter. A date is written like in JSON bodies (local wall-clock time
	 * "yyyy-MM-dd'T'HH:mm:ss"), a locale as language tag ("de-DE"), every other value with
	 * String.valueOf. A null value gives a parameter that createURL leaves out.
	 */
	public static Pair<String, String> newParam(String key, Object value) {
		String string;
		if (value == null) {
			string = null;
		} else if (value instanceof Date) {
			string = DateTypeAdapter.newFormat().format((Date) value);
		} else if (value instanceof Locale) {
			string = ((Locale) value).toLanguageTag();
		} else {
			string = String.valueOf(value);
		}
		return new Pair<>(key, string);
	}

	/**
	 * The HTTP name of a Volley method (Request.Method), e.g. "GET".
	 */
	public static String getNameOfMethod(int method) {
		switch (method) {
			case Request.Method.GET:
				return "GET";
			case Request.Method.POST:
				return "POST";
			case Request.Method.PUT:
				return "PUT";
			case Request.Method.DELETE:
				return "DELETE";
			case Request.Method.HEAD:
				return "HEAD";
			case Request.Method.OPTIONS:
				return "OPTIONS";
			case Request.Method.TRACE:
				return "TRACE";
			case Request.Method.PATCH:
				return "PATCH";
			default:
				return "GET_OR_POST";
		}
	}

	/**
	 * A position is legal when it exists, lies within the latitude and longitude ranges and is not
	 * (0, 0), which stands for an unknown position.
	 */
	public static boolean isGPSPositionLegal(GPSPosition position) {
		if (position == null) {
			return false;
		}
		float latitude = position.getLatitude();
		float longitude = position.getLongitude();
		return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180
				&& !(latitude == 0 && longitude == 0);
	}

	/**
	 * Whether a reservation is shown with its item rather than its category: it must have an item,
	 * and a class booking (category booked) shows its item only once the item is fixed (the
	 * immovable timestamp is reached).
	 */
	public static boolean showItemForReservation(Reservation reservation) {
		return reservation.getItem() != null
				&& (!Boolean.TRUE.equals(reservation.getClassBooked())
				|| Boolean.TRUE.equals(reservation.getImmovableTimestampReached()));
	}

	/**
	 * Converts BBCode to HTML: [b], [i], [u], [s], [color=c], [url] and [url=link], and line breaks.
	 */
	public static String bbcode(String text) {
		if (text == null) {
			return null;
		}
		String html = text.replaceAll("\r?\n", "<br/>");
		// repeated, because a tag inside another one of a different kind stays after one pass
		String previous;
		do {
			previous = html;
			html = html.replaceAll("(?is)\\[(b|i|u|s)\\](.*?)\\[/\\1\\]", "<$1>$2</$1>");
		} while (!html.equals(previous));
		html = html.replaceAll("(?is)\\[color=\"?([^\\]\"]+)\"?\\](.*?)\\[/color\\]", "<font color=\"$1\">$2</font>");
		html = html.replaceAll("(?is)\\[url=\"?([^\\]\"]+)\"?\\](.*?)\\[/url\\]", "<a href=\"$1\">$2</a>");
		html = html.replaceAll("(?is)\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\">$1</a>");
		return html;
	}
}
