/*
 * Maps heap dump analysis failures to fixed codes and user messages. getErrorByTitle classifies a
 * raw exception message by the title it contains, getErrorByCode turns a stored code back into its
 * constant, and getErrorData packs the chosen constant into an ErrorData. The static predicates
 * sort failures by message text, by file path or by the exception cause chain.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.util.UserErrorUtil;

import java.io.EOFException;

/**
 * The errors a heap dump analysis can end with: a code, the text by which an error message is
 * recognised (its title) and the message shown to the user.
 */
public enum ErrorHandler {
	UNKNOWN_HPROF_VERSION(1, "Unknown HPROF version", "The heap dump was written in an HPROF version that is not supported."),
	/**
	 * Title and message are the same text, so the message shown to the user is also what
	 * getErrorByTitle matches on.
	 */
	INVALID_HPROF_HEADER(2, UserErrorUtil.HEAP_PARSING_FAILED, UserErrorUtil.HEAP_PARSING_FAILED),
	UNABLE_TO_READ(3, "Unable to read", "The heap dump could not be read."),
	NOT_HPROF_VERSION(4, UserErrorUtil.FILE_CORRUPTED, UserErrorUtil.FILE_CORRUPTED),
	NOT_HPROF_VERSION_CHANGED_EXTN_PHD(5, "Not a HPROF heap dump, not a PHD heap dump either", "The file is neither an HPROF nor an IBM PHD heap dump."),
	HEAPDUMP_NOT_FOUND(6, "Heap dump not found", "The heap dump was not found. Please upload it again."),
	ERROR_PARSING_JAVACORE(7, "Error parsing javacore", "The IBM javacore file could not be parsed."),
	NOT_JAVACORE(8, "Not a javacore", "The file is not an IBM javacore file."),
	ERROR_OPENING_HEAPDUMP(9, "Error opening heap dump", "The heap dump could not be opened."),
	ERROR_PARSING_ANDROID_DUMP(10, "Error parsing Android heap dump", "The Android heap dump could not be converted and parsed."),
	ERROR_PARSING_IBM_DUMP(11, "Error parsing IBM heap dump", "The IBM heap dump could not be parsed."),
	ERROR_PARSING_PHD_DUMP(12, "Error parsing PHD heap dump", "The IBM PHD heap dump could not be parsed."),
	/**
	 * Its title is contained in BAD_HEADER_NEW's title, so declaration order matters for matching.
	 */
	BAD_HEADER(13, "Bad header", "The heap dump has a bad header."),
	BAD_HEADER_NEW(14, "Bad header in the new format", "The heap dump has a bad header."),
	GENERIC_PARSING_ERROR(15, "Failed to parse", "Sorry! Failed to parse the heap dump."),
	IBM_DUMP_NOT_SUPPORTED(16, UserErrorUtil.IBM_NOT_SUPPORTED, UserErrorUtil.IBM_NOT_SUPPORTED);

	private final int code;
	private final String title;
	private final String message;

	private ErrorHandler(int code, String title, String message) {
		this.code = code;
		this.title = title;
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	/** The error whose title the message contains; GENERIC_PARSING_ERROR when none does. */
	public static ErrorHandler getErrorByTitle(String errorMessage) {
		// BAD_HEADER's title "Bad header" appears inside BAD_HEADER_NEW's title, and BAD_HEADER is
		// declared first; without this check, a new-format message would be classed as BAD_HEADER.
		if (errorMessage != null && errorMessage.contains(BAD_HEADER_NEW.title)) {
			return BAD_HEADER_NEW;
		}
		// When several titles match, the first in declaration order wins; a null message matches
		// none and falls through to GENERIC_PARSING_ERROR.
		for (ErrorHandler error : values()) {
			if (errorMessage != null && errorMessage.contains(error.title)) {
				return error;
			}
		}
		return GENERIC_PARSING_ERROR;
	}

	/** GENERIC_PARSING_ERROR for an unknown code. */
	public static ErrorHandler getErrorByCode(int code) {
		// Codes 1 to 16 are each used once, so at most one constant matches.
		for (ErrorHandler error : values()) {
			if (error.code == code) {
				return error;
			}
		}
		return GENERIC_PARSING_ERROR;
	}

	public static ErrorData getErrorData(ErrorHandler error, Throwable e, HDMetaData metaData) {
		// Only the constant's code and user message are returned, not the exception text.
		return new ErrorData(error.code, error.message);
	}

	/** Android dumps are HPROF 1.0.3. */
	public static boolean isAndroidDump(Exception e, String errorMessage) {
		return errorMessage != null && (errorMessage.contains("JAVA PROFILE 1.0.3") || errorMessage.toLowerCase().contains("android"));
	}

	public static boolean isInvalidHPROF(Exception e, String errorMessage) {
		ErrorHandler error = getErrorByTitle(errorMessage);
		// For example, "Bad header in the new format" maps to BAD_HEADER_NEW and gives true, while
		// null maps to GENERIC_PARSING_ERROR and gives false.
		return error == INVALID_HPROF_HEADER || error == UNKNOWN_HPROF_VERSION || error == BAD_HEADER || error == BAD_HEADER_NEW;
	}

	/** IBM heap dumps are PHD files or javacores. */
	public static boolean isIBMDump(String filePath) {
		// Lower-casing first makes "/dumps/App.PHD" match ".phd"; a null path becomes empty and
		// gives false.
		String path = filePath == null ? "" : filePath.toLowerCase();
		return path.endsWith(".phd") || path.contains("javacore");
	}

	public static boolean isIBMDumpNotSupported(String errorMessage) {
		return errorMessage != null && errorMessage.contains(UserErrorUtil.IBM_NOT_SUPPORTED);
	}

	/** The dump ends too early or is otherwise damaged. */
	public static boolean isDumpCorrupted(Throwable e) {
		// Follows getCause links from the given Throwable, so an EOFException wrapped inside
		// another exception still counts.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof EOFException || (t.getMessage() != null && t.getMessage().contains(UserErrorUtil.FILE_CORRUPTED))) {
				return true;
			}
		}
		return false;
	}
}
