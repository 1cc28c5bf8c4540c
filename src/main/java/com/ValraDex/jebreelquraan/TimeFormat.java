package com.ValraDex.jebreelquraan;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Clock texts for the player ("m:ss", or "h:mm:ss" from an hour) and byte sizes for the download
 * status line.
 */
public final class TimeFormat {

	private TimeFormat() {

	}

	public static String formatMillis(int millis) {

		// Integer division drops the sub-second part, so 3,599,999 ms shows as 59:59, not 1:00:00.
		return (formatSeconds(millis / 1000));

	}

	public static String formatSeconds(int seconds) {

		int hours = seconds / 3600;
		// Minutes wrap within the hour. 3,605 s gives 1 h, 0 min and 5 s, which shows as
		// "1:00:05".
		int minutes = (seconds / 60) % 60;

		// Locale.US keeps the digits ASCII whatever the device locale is.
		if (hours > 0)
			return (String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60));

		return (String.format(Locale.US, "%d:%02d", minutes, seconds % 60));

	}

	/**
	 * Fills a format with two %s places, such as "Downloading %1$s of %2$s", with the short sizes.
	 */
	public static String formatProgress(Context context, long bytes, long totalBytes, String format) {

		return (String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes)));

	}

	/**
	 * Fills a format with one %s place, such as "Downloading %1$s", with the short size.
	 */
	public static String formatSize(Context context, long bytes, String format) {

		return (String.format(format, Formatter.formatShortFileSize(context, bytes)));

	}

	/**
	 * A byte count as a progress bar value, in kilobytes, so sizes up to 2 TB fit an int.
	 */
	public static int toProgressValue(long bytes) {

		// Truncates, so 1,023 bytes gives 0. 2 TB is 2^41 bytes, which becomes 2^31 KB, the first
		// value past Integer.MAX_VALUE.
		return ((int) (bytes / 1024));

	}

}
