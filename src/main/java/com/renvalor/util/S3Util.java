/*
 * Builds S3 object keys for server-side uploads from the current date and a file name, replacing
 * the "${filename}" placeholder itself, and recognizes stored paths that are S3 keys by their
 * leading directory.
 */
package com.renvalor.util;

import java.io.File;
import java.util.Calendar;

public class S3Util {

	/**
	 * Uses only the file's name part with no time suffix: "/tmp/gc.log" gives
	 * "archived/<year>/<MM>/<day>/--gc.log--". An invalid path returns null.
	 */
	public static String buildS3FilePath(String filePath) {
		
		if ( !StringUtil.isValid(filePath) ) { return null; }
		
		File file = new File(filePath);
		String s3FilePath = S3FormBuilder.getUploadFilePath(Calendar.getInstance(), null);
		return s3FilePath.replace(S3FormBuilder.FILE_NAME_STR, file.getName());
	}
	
	public static String buildS3FilePathWithName(String fileName) {
		
		if ( !StringUtil.isValid(fileName) ) { return null; }
		
		String s3FilePath = S3FormBuilder.getUploadFilePath(Calendar.getInstance(), null);
		return s3FilePath.replace(S3FormBuilder.FILE_NAME_STR, fileName);
	}
	
	/**
	 * Only the prefixes "archived" and "shared" count; any other or invalid path gives false.
	 */
	public static boolean isS3FilePath(String filePath) {
		if ( !StringUtil.isValid(filePath) ) { return Boolean.FALSE; }
		
		try {
			if ( filePath.startsWith(S3FormBuilder.S3_ARCHIVED_DIR) ) { return Boolean.TRUE; }
			if ( filePath.startsWith(S3FormBuilder.S3_SHARED_DIR) ) { return Boolean.TRUE; }	
			return Boolean.FALSE;
		} catch (Exception e) {
			S3Reader.s_logger.error("S3Reader failed to compute isS3FilePath: " + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
}
