package com.renvalor.util;

/**
 * Error codes passed to the index pages in their "err" parameter.
 */
public class ErrorCode {

	public static final String NO_HEAP_DUMP = "noHeapDump";
}
