/*
 * Serializes a WebResponse to a JSON file beside the dump's share path, maps such a JSON path back
 * to a dump path, and compares a response's timestamp text with the fixed EXPIRATION_DATE.
 * Timestamps and EXPIRATION_DATE both go through buildDate, so both must use the
 * yyyy-MM-dd-HH:mm:ss form.
 */
package com.renvalor.heaphero.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.WebResponseBuilder;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebResponseUtil {
	private static final Logger s_logger = LogManager.getLogger(WebResponseBuilder.class);

	public static Calendar EXPIRATION_DATE = buildDate("2020-06-30-00:00:00"); // year, month, date_hour_minute_second

	public static void writeToDisk(WebResponse webResponse, HDMetaData metaData) {
		try {
			Gson gson = new GsonBuilder().disableHtmlEscaping().create();
			String json = gson.toJson(webResponse);
			String jsonFilePath = metaData.localShareFilePath() + ".json";
			FileUtil.writeReport(jsonFilePath, json);
			metaData.setLocalJSONFilePath(jsonFilePath);
		} catch (Exception e) {
			s_logger.error("Failed to write to disk: " + ExceptionUtil.getDetails(e));
		}
	}

	public static String getHeapDumpFilePath(String jsonFilePath) {
		try {			
			// Cuts at the first ".json", so "/d/x.hprof.json" gives "/d/x.hprof" for enterprise
			// and "/d/x.hprof--" otherwise. A null path throws, is logged and yields null.
			int endIndex = jsonFilePath.indexOf(".json");
			if (endIndex == -1) {
				return null;
			}
			
			String heapDumpPath = jsonFilePath.substring(0, endIndex);
			if(AppOffering.isEnterprise()) {
				return heapDumpPath;
			}else {
				return heapDumpPath + "--";
			}
		} catch (Exception e) {
			s_logger.error("Failed to getHeapDumpFilePath(): " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	
	public static boolean timestampExpired(WebResponse webResponse) {
		if (webResponse.timestamp == null) {
			return Boolean.FALSE;
		}

		Calendar webResponseCalendar = buildDate(webResponse.timestamp);
		if (webResponseCalendar == null) {
			return Boolean.FALSE;
		}
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
		s_logger.info("WebResponse: " + dateFormat.format(webResponseCalendar.getTime()) + ", EXPIRATION_DATE: " + dateFormat.format(EXPIRATION_DATE.getTime()));
		
		// True when the response timestamp falls strictly before EXPIRATION_DATE. A missing or
		// unparsable timestamp gives false.
		return (webResponseCalendar.before(EXPIRATION_DATE));
	}

	public static Calendar buildDate(String dateText) {
		try {
			// Parses in the JVM's default time zone. Null or malformed text is logged and returns
			// null instead of throwing.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
			Date date = formatter.parse(dateText);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return cal;
		} catch (Exception e) {
			s_logger.error("Failed to build Date: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

}
