package com.renvalor.diamondgc.util;

import com.renvalor.util.S3FormBuilder;

import javax.servlet.http.HttpServletRequest;

/**
 * Signed S3 upload form for GC logs uploaded through the web pages (API uploads go to
 * GCAPIServlet.API_BUCKET); S3 sends the browser on to the progress page.
 */
public class GCEasyS3FormBuilder extends S3FormBuilder {
	public static final String BUCKET_NAME = "gceasydumps";

	@Override
	public String getSuccessURL(HttpServletRequest request) {
		return request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort() + request.getContextPath() + "/gc-easy-s3-progress.jsp";
	}

	@Override
	public String getDefaultBucketName() {
		return BUCKET_NAME;
	}
}
