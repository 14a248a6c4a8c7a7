package io.cyrizo.util;

/** Durations for the log views. */
public class DataFormatter {

	/** e.g. 3723000 ms gives "1 hr 2 min 3 sec"; the milliseconds are added only when asked for. */
	public static String prettyTime(long millis, boolean showMillis) {
		long hours = millis / 3_600_000;
		long minutes = millis / 60_000 % 60;
		long seconds = millis / 1000 % 60;
		StringBuilder builder = new StringBuilder();
		if (hours > 0) {
			builder.append(hours).append(hours == 1 ? " hr " : " hrs ");
		}
		if (minutes > 0) {
			builder.append(minutes).append(" min ");
		}
		if (seconds > 0 || builder.length() == 0) {
			builder.append(seconds).append(" sec ");
		}
		if (showMillis) {
			builder.append(millis % 1000).append(" ms");
		}
		return builder.toString().trim();
	}
}
