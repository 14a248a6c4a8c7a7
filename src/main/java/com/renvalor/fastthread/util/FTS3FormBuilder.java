package com.renvalor.fastthread.util;

import com.renvalor.util.S3FormBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Signed S3 upload form for thread dumps: the bucket they go to and the page S3 sends the browser
 * back to (ft-s3-index.jsp, which has them analysed), and how several dump names share one path.
 */
public class FTS3FormBuilder extends S3FormBuilder {
	public static final String BUCKET_NAME = "renvalor-thread-dumps";

	/** Joins the files of one report in its one-line path, e.g. "dir/a.txt;;b.txt". */
	public static final String FILE_NAME_DELIMITER = ";;";

	@Override
	public String getSuccessURL(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/ft-s3-index.jsp";
	}

	@Override
	public String getDefaultBucketName() {
		return BUCKET_NAME;
	}
}
