/*
 * Names four application settings, each of which resolves its value for a request through
 * AppSettingsUtil into an AppSettingsProperty.
 */
package com.renvalor.yccloud.entity;

import com.renvalor.yccloud.util.AppSettingsUtil;

import javax.servlet.http.HttpServletRequest;

public enum AppSettings {
	
	MASK_DATA, 
	DOWNLOAD_DUMPS,
	HEAD_LINE,
	DELETE_REPORT;
		
	/**
	 * Only DOWNLOAD_DUMPS wraps a plain boolean with empty text; default is reached only by a
	 * constant added without a case.
	 */
	public AppSettingsProperty get(HttpServletRequest request) {
		
		switch (this) {
		case DOWNLOAD_DUMPS:
			boolean downloadDumpStatus = AppSettingsUtil.getDownloadDumpStatus(request);
			return new AppSettingsProperty(downloadDumpStatus, "");

		case MASK_DATA:
			return AppSettingsUtil.getMaskProperty(request);
		case HEAD_LINE:
			return AppSettingsUtil.getHeadlineProperty(request);
		case DELETE_REPORT:
			return AppSettingsUtil.getDeleteReportProperty(request);
		default:
			return new AppSettingsProperty();
		}
	}
}
