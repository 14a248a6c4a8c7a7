/*
 * Lists one organizational unit's incidents for one month, keyed by day, for a calendar view.
 * process fills in defaults, asks the storage for the month's parent directory and its leaf
 * directories, and hands those paths to buildCrashReportURLs. That method turns each path into an
 * Incident with its metadata and notes, and groups it under a day key.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.entity.Org;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.storage.StorageMan;
import com.renvalor.ycrash.storage.StorageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardCalendarBuilder {
    private static final Logger s_logger = LogManager
            .getLogger(DashboardCalendarBuilder.class);

    public static final String YEAR_MONTH = "ym";

    public static Map<String, List<Incident>> process(String ou, YearMonth ym) {
        StorageMan storage = StorageUtil.getStorageMan();
        // A blank OU falls back to the storage's default OU and a null month to the current one,
        // so process(null, null) lists this month for the default OU.
        if(!StringUtil.isValid(ou)) {
            ou = storage.defaultOU();
        }

        // ym = year & month
        if (ym == null) {
            ym = YearMonth.buildCurrentYearMonth();
        }

        String parentDir = StorageUtil.getParentDir(ou, ym);
        // When there is no parent directory for this OU and month, the result is an empty map, not
        // null.
        if(parentDir == null) {
            return new HashMap<>(1);
        }

        List<String> allDirectories = new ArrayList<>();
        storage.getLeafDirectories(parentDir, allDirectories);

        Map<String, List<Incident>> result = buildCrashReportURLs(allDirectories);

        return result;

    }

    /**
     * The calendar view of the org's incidents of one OU and month: the unfiltered listing of
     * process(ou, ym), the only one the storage offers.
     */
    public static Map<String, List<Incident>> process(Org org, String ou, YearMonth ym, String filter, String view) {
        return process(ou, ym);
    }

    /**
     * Transform from location to URLs, grouped by day
     */
    public static Map<String, List<Incident>> buildCrashReportURLs(List<String> dirPaths) {
        Map<String, List<Incident>> result = new HashMap<>();
        for(String dirPath : dirPaths) {
            try {
                Incident incident = StorageUtil.transformToIncident(dirPath);
                // The day key joins the incident's year, month and day fields with hyphens, as
                // they are, with no padding added; incidents of one day share one list.
                String yyyymmdd = incident.getwww().yy + "-" + incident.getwww().mm + "-" + incident.getwww().dd;
                List<Incident> incidents = result.get(yyyymmdd);
                if(incidents == null) {
                    incidents = new ArrayList<>();
                    result.put(yyyymmdd, incidents);
                }
                // The day's list is registered before metadata and notes are read, so a failure
                // while reading can leave that day mapped to an empty list.
                incident.setMetaData(StorageUtil.readMetaData(dirPath));
                incident.setNotes(StorageUtil.readNotes(dirPath));
                incidents.add(incident);
            } catch (Exception e) {
                // A failing directory is logged and skipped, and the remaining paths are still
                // processed.
                s_logger.error("Failed to build CrashReport URL: " + dirPath + ", exception: " + ExceptionUtil.getDetails(e));
            }
        }
        return result;
    }

}
