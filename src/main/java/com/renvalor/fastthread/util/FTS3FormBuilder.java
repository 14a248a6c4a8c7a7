package com.renvalor.fastthread.util;

/** Where uploaded thread dumps are kept in S3, and how several dump names share one path. */
public class FTS3FormBuilder {
	public static final String BUCKET_NAME = "renvalor-thread-dumps";

	/** Joins the files of one report in its one-line path, e.g. "dir/a.txt;;b.txt". */
	public static final String FILE_NAME_DELIMITER = ";;";
}
