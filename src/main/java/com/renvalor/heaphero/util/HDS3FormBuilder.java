package com.renvalor.heaphero.util;

import com.renvalor.util.S3FormBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Signed S3 upload form for heap dumps: the bucket they go to and the page S3 sends the browser on
 * to, plus the online edition's size limits in GB.
 */
public class HDS3FormBuilder extends S3FormBuilder {

	public static final String BUCKET_NAME = "renvalor-heap-dumps";

	public static final double EDITION_LIMIT = 1.0;

	public static final double EDITION_LIMIT_COMPRESSED = 0.25;

	@Override
	public String getSuccessURL(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/heap-s3-progress.jsp";
	}

	@Override
	public String getDefaultBucketName() {
		return BUCKET_NAME;
	}
}
