/*
 * Reads notes.txt lines into a Notes object. Each line is split at its first '=' into a trimmed
 * key and value, and the key picks the setter. The three error counts are kept in local totals
 * during the loop and written once after it, so repeated error lines add up instead of overwriting
 * each other. A line that throws, such as a bad number or an unknown OS type, is logged and
 * skipped, and the rest of the parse goes on.
 */
package com.renvalor.ycrash.parser;

import com.renvalor.common.entity.OSType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.notes.Notes;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parses the key=value lines of notes.txt. An error count line may appear more than once (each
 * analysis appends one); the counts are added up.
 */
public class NotesParser {

	private static final Logger s_logger = LogManager.getLogger(NotesParser.class);

	public static final String TAGS = "tags";
	public static final String CPU = "cpu";
	public static final String MEMORY = "memory";
	public static final String OS_TYPE = "osType";
	public static final String IC = "IC";
	public static final String JC = "JC";
	public static final String DC = "DC";

	public enum ErrorType {
		GC_ERROR("gcError"),
		TD_ERROR("tdError"),
		HEAP_ERROR("heapError");

		private String error;

		ErrorType(String error) {
			this.error = error;
		}

		public String getError() {
			return error;
		}
	}

	public static Notes parse(List<String> content) {
		Notes notes = new Notes();
		int gcError = 0, tdError = 0, heapError = 0;
		for (String line : content) {
			try {
				// Only the first '=' splits the line, so a value may itself contain '='; e.g.
				// "tags=a=b" gives key "tags" and value "a=b".
				int index = line.indexOf('=');
				if (index < 0) {
					continue;
				}
				String key = line.substring(0, index).trim();
				String value = line.substring(index + 1).trim();
				if (TAGS.equals(key)) {
					notes.setTags(value);
				} else if (CPU.equals(key)) {
					notes.setCPU(value);
				} else if (MEMORY.equals(key)) {
					notes.setMemory(value);
				} else if (OS_TYPE.equals(key)) {
					// OSType.valueOf throws on an unrecognised name; the catch below logs it, and
					// the OS type stays unset.
					notes.setOSType(OSType.valueOf(value.toUpperCase()));
				} else if (IC.equals(key)) {
					notes.setIC(toInt(value));
				} else if (JC.equals(key)) {
					notes.setJC(toInt(value));
				} else if (DC.equals(key)) {
					notes.setDC(toInt(value));
				} else if (ErrorType.GC_ERROR.getError().equals(key)) {
					// e.g. two lines "gcError=2" and "gcError=3" give a total of 5.
					gcError += toInt(value);
				} else if (ErrorType.TD_ERROR.getError().equals(key)) {
					tdError += toInt(value);
				} else if (ErrorType.HEAP_ERROR.getError().equals(key)) {
					heapError += toInt(value);
				}
			} catch (Exception e) {
				s_logger.error("Failed to parse notes line: " + line + ", " + ExceptionUtil.getDetails(e));
			}
		}
		notes.setGcError(gcError);
		notes.setTdError(tdError);
		notes.setHeapError(heapError);
		return notes;
	}

	/**
	 * Values that StringUtil.isValid rejects count as 0; other non-numeric text throws
	 * NumberFormatException, which the caller's catch logs.
	 */
	private static int toInt(String value) {
		return StringUtil.isValid(value) ? Integer.parseInt(value) : 0;
	}
}
