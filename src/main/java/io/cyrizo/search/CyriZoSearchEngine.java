package io.cyrizo.search;

import com.renvalor.util.StringUtil;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.entity.LogLineElement;
import io.cyrizo.entity.MultiElementLogLine;
import io.cyrizo.entity.SingleElementLogLine;

import java.time.LocalDateTime;

/**
 * Filters the records of the given view. A record is kept when the search text occurs in it,
 * ignoring case (for the table view in any column or continuation line), and, when a time range is
 * given, when its timestamp lies in that range. With nothing to filter by, the input is returned.
 */
public class CyriZoSearchEngine {

	public static CyriZo search(CyriZo cyriZo, String searchString, LocalDateTime fromTime, LocalDateTime toTime, CyriZoView cyriZoView) {
		if (cyriZo == null || (!StringUtil.isValid(searchString) && fromTime == null && toTime == null)) {
			return cyriZo;
		}
		String text = StringUtil.isValid(searchString) ? searchString.trim().toLowerCase() : null;
		CyriZo result = cyriZo.emptyCopy();
		if (cyriZoView == CyriZoView.TEXT_VIEW) {
			result.getTableViewRecords().addAll(cyriZo.getTableViewRecords());
			for (SingleElementLogLine logLine : cyriZo.getTextViewRecords()) {
				if (contains(logLine.getContent(), text)) {
					result.addTextViewRecord(logLine);
				}
			}
			return result;
		}
		result.getTextViewRecords().addAll(cyriZo.getTextViewRecords());
		for (MultiElementLogLine logLine : cyriZo.getTableViewRecords()) {
			if (isInRange(logLine.getTimeStamp(), fromTime, toTime) && (text == null || contains(logLine, text))) {
				result.addTableViewRecord(logLine);
			}
		}
		return result;
	}

	private static boolean contains(MultiElementLogLine logLine, String text) {
		for (LogLineElement element : logLine.getElements()) {
			if (contains(element.getContent(), text)) {
				return true;
			}
			if (element.getAdditionalStatements() != null) {
				for (String statement : element.getAdditionalStatements()) {
					if (contains(statement, text)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean contains(String content, String text) {
		return text == null || (content != null && content.toLowerCase().contains(text));
	}

	private static boolean isInRange(LocalDateTime timeStamp, LocalDateTime fromTime, LocalDateTime toTime) {
		if (fromTime == null && toTime == null) {
			return true;
		}
		return timeStamp != null && (fromTime == null || !timeStamp.isBefore(fromTime)) && (toTime == null || !timeStamp.isAfter(toTime));
	}
}
