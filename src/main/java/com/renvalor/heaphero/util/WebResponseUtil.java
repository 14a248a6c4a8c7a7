/*
 * Writes a WebResponse as JSON beside the local share path held in HDMetaData, recovers a heap
 * dump path from such a JSON path, and checks whether a response's timestamp falls before a fixed
 * cutoff. Dates are parsed and printed with the pattern yyyy-MM-dd-HH:mm:ss. Parse failures are
 * logged and become null, and timestampExpired treats a null or unparseable timestamp as not
 * expired.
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

    /**
     * Cutoff that timestampExpired compares against, parsed once at class load; being public and
     * non-final, any caller can replace it.
     */
    public static Calendar EXPIRATION_DATE = buildDate("2018-05-24-00:00:00");

    public static void writeToDisk(WebResponse webResponse, HDMetaData metaData) {
        try {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            String json = gson.toJson(webResponse);
            // Appending .json here is what getHeapDumpFilePath reverses by cutting the path at the
            // first .json.
            String jsonFilePath = metaData.localShareFilePath() + ".json";
            FileUtil.writeReport(jsonFilePath, json);
            // The metadata path is set only after the write succeeds; on any exception the error
            // is logged and the previous value is left in place.
            metaData.setLocalJSONFilePath(jsonFilePath);
        } catch (Exception e) {
            s_logger.error("Failed to write to disk: " + ExceptionUtil.getDetails(e));
        }
    }

    public static String getHeapDumpFilePath(String jsonFilePath) {
        try {
            // Example: /data/x.hprof.json gives /data/x.hprof in the enterprise offering and
            // /data/x.hprof-- otherwise; a path with no .json gives null, and a null path is
            // caught and also gives null.
            int endIndex = jsonFilePath.indexOf(".json");
            if (endIndex == -1) {
                return null;
            }
            String heapDumpPath = jsonFilePath.substring(0, endIndex);
            if (AppOffering.isEnterprise()) {
                return heapDumpPath;
            }
            return heapDumpPath + "--";
        } catch (Exception e) {
            s_logger.error("Failed to getHeapDumpFilePath(): " + ExceptionUtil.getDetails(e));
            return null;
        }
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
        // True only for timestamps strictly earlier than EXPIRATION_DATE; an equal timestamp
        // counts as not expired.
        return webResponseCalendar.before(EXPIRATION_DATE);
    }

    public static Calendar buildDate(String dateString) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
            // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
            // failing; text that cannot be parsed at all, or null, ends in the catch and returns
            // null.
            Date date = formatter.parse(dateString);
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            return cal;
        } catch (Exception e) {
            s_logger.error("Failed to build Date: " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

}
