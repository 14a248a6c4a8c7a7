/*
 * Turns the time text of a log line into a GCEventCalendar, choosing the regular expression by
 * TimestampType: IBM timestamp attributes, unified decorations, HotSpot line prefixes or a jstat
 * first column. Dates are parsed with a new SimpleDateFormat on each call, in the line's own
 * offset or in UTC. Uptimes are turned into milliseconds and passed to relative, which anchors
 * them on the log's initial stamp when the log has one.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCEventDateFormat;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.TimestampType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the time stamp of a log line in the way its format writes it. A date gives an ABSOLUTE stamp; seconds since
 * JVM start give a RELATIVE one, or an ABSOLUTE one when the log was given the JVM's start time.
 */
public class UniversalTimestampParser {

	private static final Pattern IBM = Pattern.compile("timestamp=\"(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d(?:\\.\\d+)?)\"");
	private static final Pattern DATE = Pattern.compile("(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3})([+-]\\d{4})");
	private static final Pattern UNIFIED_UPTIME = Pattern.compile("\\[(\\d+(?:\\.\\d+)?)(s|ms)\\]");
	private static final Pattern HOTSPOT_UPTIME = Pattern.compile("^(?:\\S+: )?(\\d+\\.\\d+): ");
	private static final Pattern JSTAT = Pattern.compile("^\\s*(\\d+(?:\\.\\d+)?)\\s");

	/**
	 * Null when the line carries no stamp of the type.
	 */
	public static GCEventCalendar parse(TimestampType type, String line, GCLog gcLog) {
		if (type == null || line == null) {
			return null;
		}
		Matcher matcher;
		switch (type) {
		case IBM:
			matcher = IBM.matcher(line);
			// A text longer than 19 characters carries a fraction after the seconds, so the
			// pattern with .SSS is chosen; no zone is passed, so UTC applies.
			return matcher.find() ? absolute(matcher.group(1).length() > 19 ? "yyyy-MM-dd'T'HH:mm:ss.SSS" : "yyyy-MM-dd'T'HH:mm:ss", matcher.group(1), null) : null;
		case UNIFIED:
			// Only the decorations up to the first "] " are searched, so numbers in the message
			// cannot be taken for a stamp; without that marker the whole line is searched.
			int end = line.indexOf("] ");
			String decorations = end > 0 ? line.substring(0, end + 1) : line;
			// A date in the decorations wins over an uptime when both are present.
			matcher = DATE.matcher(decorations);
			if (matcher.find()) {
				return absolute("yyyy-MM-dd'T'HH:mm:ss.SSSZ", matcher.group(1) + matcher.group(2), matcher.group(2));
			}
			matcher = UNIFIED_UPTIME.matcher(decorations);
			if (matcher.find()) {
				double value = Double.parseDouble(matcher.group(1));
				// "[1.5s]" gives 1500 ms and "[250ms]" gives 250.
				return relative(Math.round("s".equals(matcher.group(2)) ? value * 1000 : value), gcLog);
			}
			return null;
		case HOTSPOT:
			matcher = DATE.matcher(line);
			// With lookingAt only a date at the very start of the line counts.
			if (matcher.lookingAt()) {
				return absolute("yyyy-MM-dd'T'HH:mm:ss.SSSZ", matcher.group(1) + matcher.group(2), matcher.group(2));
			}
			matcher = HOTSPOT_UPTIME.matcher(line);
			// E.g. "12.345: " gives 12345 ms.
			return matcher.find() ? relative(Math.round(Double.parseDouble(matcher.group(1)) * 1000), gcLog) : null;
		case JSTAT:
			matcher = JSTAT.matcher(line);
			return matcher.find() ? relative(Math.round(Double.parseDouble(matcher.group(1)) * 1000), gcLog) : null;
		default:
			return null;
		}
	}

	private static GCEventCalendar absolute(String pattern, String text, String zone) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// An offset such as +0100 becomes the zone GMT+0100; without an offset UTC is used.
			TimeZone timeZone = TimeZone.getTimeZone(zone == null ? "UTC" : "GMT" + zone);
			format.setTimeZone(timeZone);
			Calendar calendar = Calendar.getInstance(timeZone);
			calendar.setTime(format.parse(text));
			return new GCEventCalendar(calendar, GCEventDateFormat.ABSOLUTE, zone);
		} catch (ParseException e) {
			// Text that does not parse yields null rather than an exception.
			return null;
		}
	}

	private static GCEventCalendar relative(long uptimeMillis, GCLog gcLog) {
		GCEventCalendar initial = gcLog != null ? gcLog.getInitialTimeStamp() : null;
		if (initial != null && initial.getWhen() != null) {
			// Cloned so that the log's initial stamp itself is not moved.
			Calendar calendar = (Calendar) initial.getWhen().clone();
			calendar.setTimeInMillis(calendar.getTimeInMillis() + uptimeMillis);
			return new GCEventCalendar(calendar, GCEventDateFormat.ABSOLUTE, initial.getTimeZoneStr());
		}
		// Without a start time the uptime is stored as milliseconds from the epoch in UTC and
		// marked RELATIVE.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTimeInMillis(uptimeMillis);
		return new GCEventCalendar(calendar, GCEventDateFormat.RELATIVE, null);
	}
}
