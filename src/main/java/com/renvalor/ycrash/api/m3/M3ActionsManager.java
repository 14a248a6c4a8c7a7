/*
 * Keeps a history of M3 actions in storage as one JSON line and answers whether a process had an
 * action recently. Saving reads any existing history, merges in the new actions and rewrites the
 * whole file. The recency check reads the same file and looks for an action whose text contains
 * the process id and whose timestamp is within two hours of the given time. Timestamps use the
 * yyyy-MM-dd'T'HH-mm-ss pattern in both directions.
 */
package com.renvalor.ycrash.api.m3;

import com.google.gson.Gson;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.m3.M3Action;
import com.renvalor.ycrash.entity.m3.M3ActionsHistory;
import com.renvalor.ycrash.storage.StoreMan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class M3ActionsManager {
	/**
	 * Messages from this class are logged under StoreMan's logger name.
	 */
	private static final Logger s_logger = LogManager.getLogger(StoreMan.class);
	public static final String STANDARD_DATE_FORMAT = "yyyy-MM-dd'T'HH-mm-ss";
	public static final int THRESHOLD_TIME_MINUTES = 2*60; // 2 hours
	/**
	 * 120 minutes × 60 × 1000 = 7,200,000 ms.
	 */
	public static final int THRESHOLD_TIME_MILLIS = THRESHOLD_TIME_MINUTES*60*1000;

	/**
	 * Parses in the JVM default time zone. Text that does not match the pattern throws
	 * ParseException to the caller.
	 */
	public static Calendar buildCalendar(String timestampString) throws Exception {
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat(STANDARD_DATE_FORMAT);
		calendar.setTime(formatter.parse(timestampString));
		return calendar;
	}

	public static String buildCalendarString(Calendar calendar) throws Exception {
		Date date = calendar.getTime();
		// This literal pattern is the same as STANDARD_DATE_FORMAT, so output from this method
		// parses back with buildCalendar.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH-mm-ss");
		return dateFormat.format(date);
	}

	protected static boolean isActionTakenRecently(StoreMan storeMan, String m3ActionsHistoryStoragePath, String processId, Calendar currentTime) {
		M3ActionsHistory history = readActions(storeMan, m3ActionsHistoryStoragePath);
		return isActionTakenRecently(history, processId, currentTime);
	}

	/**
	 * Matching is by substring, so process id 12 also matches an action mentioning 123. For
	 * example, with current time 10-00-00 and an action at 08-30-00, the difference is 5,400,000
	 * ms, which is at most 7,200,000, giving true. A timestamp later than currentTime gives a
	 * negative difference and also counts. If any timestamp fails to parse, the loop stops and the
	 * value found so far is returned.
	 */
	protected static boolean isActionTakenRecently(M3ActionsHistory history, String processId, Calendar currentTime) {
		boolean isActionTakenRecently = Boolean.FALSE;
		try {
			if (null == history || null == history.getActions()){
				return Boolean.FALSE;
			}
			Set<M3Action> actions = history.getActions();
			for (M3Action m3Action : actions) {
				if(m3Action.getAction().contains(processId) == Boolean.FALSE) {
					continue;
				}
				Calendar calendar = buildCalendar( m3Action.getTimestamp());
				long timeDifferenceInMillis = currentTime.getTimeInMillis() - calendar.getTimeInMillis();
				if(timeDifferenceInMillis <= THRESHOLD_TIME_MILLIS) {
					isActionTakenRecently = Boolean.TRUE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute isActionTakenRecently: " + ExceptionUtil.getDetails(e));
		}
		return isActionTakenRecently;
	}

	/**
	 * Actions are paired with timestamps by iteration order. If there are fewer timestamps than
	 * actions, next() throws, the exception is caught, and nothing is saved. Every action gets the
	 * same joined reasons string. The TreeSet drops entries that compare equal.
	 */
	public static boolean saveActions(StoreMan storeMan, String m3ActionsHistoryStoragePath, Set<String> actions, Set<String> reasons, Set<String> timeStamps) {
		try {
			if (null == actions || actions.size() == 0) {
				return Boolean.FALSE;
			}
			Set<M3Action> m3Actions = new TreeSet<M3Action>();
			Iterator<String> timeStampItr = timeStamps.iterator();
			for (String action : actions) {
				m3Actions.add(new M3Action(timeStampItr.next(), action, getReasons(reasons)));
			}
			return saveActions(storeMan, m3ActionsHistoryStoragePath, m3Actions);
		} catch (Exception e) {
			s_logger.error("Failed to save Actions: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * Every reason is followed by a comma, so {a, b} gives "a,b," in the set's iteration order; a
	 * null set gives "".
	 */
	public static String getReasons(Set<String> reasons) {
		StringBuilder builder = new StringBuilder();
		try {
			if (null == reasons) {
				return builder.toString();
			}
			for (String reason : reasons) {
				builder.append(reason).append(",");
			}
		} catch (Exception e) {
			s_logger.error("Failed to get M3 actions reasons: " + ExceptionUtil.getDetails(e));
		}
		return builder.toString();
	}

	public static boolean saveActions(StoreMan storeMan, String m3ActionsHistoryStoragePath, Set<M3Action> actions) {
		try {
			if (null == actions || actions.size() == 0) {
				return Boolean.FALSE;
			}

			// A missing or unreadable history starts a new one, so the first save creates the
			// file.
			M3ActionsHistory history = readActions(storeMan, m3ActionsHistoryStoragePath);
			if (null == history) {
				history = new M3ActionsHistory();
			}
			history.addActions(actions);
			String historyString = new Gson().toJson(history);
			List<String> content = new ArrayList<String>();
			content.add(historyString);
			// The whole history is rewritten as a single line each time, replacing the previous
			// content.
			storeMan.create(m3ActionsHistoryStoragePath, content);
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to save Actions: " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	/**
	 * Any failure, including a missing file, an empty content list or bad JSON, gives null, which
	 * both callers treat as no history.
	 */
	public static M3ActionsHistory readActions(StoreMan storeMan, String m3ActionsHistoryStoragePath) {
		try {
			List<String> content = storeMan.read(m3ActionsHistoryStoragePath);
			return (M3ActionsHistory) new Gson().fromJson(content.get(0), M3ActionsHistory.class);
		} catch (Exception e) {
			s_logger.error("Actions History doesn't exist: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
