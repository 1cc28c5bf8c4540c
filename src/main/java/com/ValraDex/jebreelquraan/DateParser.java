package com.ValraDex.jebreelquraan;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates found in feeds: RFC 822 ("Mon, 02 Nov 2026 08:00:00 GMT", with or without the
 * day name and seconds, named zones or +hhmm) and ISO 8601 ("2026-11-02T08:00:00Z", with or
 * without fractions of a second, or a plain date).
 */
public final class DateParser {

	/**
	 * Month and day names are English; the Locale.US format below reads them whatever the device
	 * language.
	 */
	private static final String[] PATTERNS = {
			"EEE, d MMM yyyy HH:mm:ss z",
			"EEE, d MMM yyyy HH:mm z",
			"d MMM yyyy HH:mm:ss z",
			"d MMM yyyy HH:mm z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mmXXX",
			"yyyy-MM-dd"
	};

	private DateParser() {

	}

	/**
	 * Returns null when no pattern matches the whole string.
	 */
	public static Date parse(String text) {

		if (text == null)
			return (null);

		// Surrounding whitespace is ignored, and an empty string matches no pattern, so it gives
		// null.
		String trimmed = text.trim();
		for (String pattern : PATTERNS) {
			// SimpleDateFormat is not thread-safe, so each call makes its own.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(trimmed, position);
			// The whole trimmed string must be consumed, so yyyy-MM-dd cannot accept just the
			// start of a full timestamp.
			if (date != null && position.getIndex() == trimmed.length())
				return (date);
		}

		return (null);

	}

}
