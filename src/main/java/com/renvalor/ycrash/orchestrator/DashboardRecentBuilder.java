/*
 * Finds recent incidents for the dashboard. A date range is turned into per-month storage paths,
 * and each path is loaded with its metadata and notes into a Searchable. The list is narrowed by a
 * free-text query, turned into sorted Incidents, and summed up into per-app, per-host and
 * per-month counts. The OU, the query and both dates are optional; by default the window ends now
 * and starts five months earlier.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.fastthread.search.MatchCriteria;
import com.renvalor.fastthread.search.NLPEngine;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.IncidentStatsType;
import com.renvalor.ycrash.entity.YearMonth;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.entity.search.SearchStats;
import com.renvalor.ycrash.entity.search.Searchable;
import com.renvalor.ycrash.storage.StorageMan;
import com.renvalor.ycrash.storage.StorageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DashboardRecentBuilder {

    private static final Logger s_logger = LogManager.getLogger(DashboardRecentBuilder.class);

    /**
     * Pattern for the date strings, for example 2024-03-15; SimpleDateFormat is lenient by
     * default, so an out-of-range field such as month 13 rolls over into the next year.
     */
    public static final String FORMAT = "yyyy-MM-dd";

    public static IncidentsSearchResult process() {
        // Uses the storage's default OU, no text filter, and a window from five months ago to now.
        return process(null, null, null, null);
    }

    public static List<Incident> process(String ou){
        IncidentsSearchResult searchResult = process(ou, null, null, null);
        // If the pipeline throws before incidents are set, this returns whatever an untouched
        // IncidentsSearchResult holds for its incidents.
        return searchResult.getIncidents();

    }

    public static IncidentsSearchResult process(String ou, String searchString, String startDateString,
                                                String endDateString) {

        IncidentsSearchResult searchResult = new IncidentsSearchResult();
        try {
            List<String> allStoragePaths = filterByDate(ou, startDateString, endDateString);
            List<Searchable> searchableContent = computeSearchableContent(allStoragePaths);

            List<Searchable> searchMatches = search(searchableContent, searchString);
            List<Incident> incidents = transformToIncidents(searchMatches);
            Collections.sort(incidents);

            searchResult.setIncidents(incidents);

            SearchStats stats = buildSearchStatistics(incidents);
            searchResult.setStats(stats);
        } catch (Exception e) {
            // A failure anywhere in the pipeline leaves the result partly or wholly unfilled, but
            // the caller still gets a non-null object.
            s_logger.error("Failed to build search incidents result: " + ExceptionUtil.getDetails(e));
        }
        return searchResult;
    }

    private static List<Searchable> computeSearchableContent(List<String> allStoragePaths) {

        List<Searchable> searchableContent = new ArrayList<>(allStoragePaths.size());

        for (String storagePath : allStoragePaths) {
            try {
                // The Searchable is added before its data is read, so a read failure keeps the
                // path with neither notes nor metadata, since both are set only after both reads
                // succeed.
                Searchable searchable = new Searchable(storagePath);
                searchableContent.add(searchable);
                MetaData metaData = StorageUtil.readMetaData(storagePath);
                Notes notes = StorageUtil.readNotes(storagePath);
                searchable.setNotes(notes);
                searchable.setMetaData(metaData);

            } catch (Exception e) {
                s_logger.error("Failed to build searchable content: " + ExceptionUtil.getDetails(e));
            }
        }

        return searchableContent;
    }

    public static SearchStats buildSearchStatistics(List<Incident> incidents) {
        SearchStats stats = new SearchStats();

        try {
            // buildStats catches its own errors, so one failing statistic still leaves the others
            // filled.
            stats.setAppCountStats(buildStats(incidents, IncidentStatsType.APP));
            stats.setHostCountStats(buildStats(incidents, IncidentStatsType.HOST));
            stats.setMonthCountStats(buildStats(incidents, IncidentStatsType.MONTH));

        } catch (Exception e) {
            s_logger.error("Failed to build search statistics: " + ExceptionUtil.getDetails(e));
        }
        return stats;
    }

    public static Map<String, Integer> buildStats(List<Incident> incidents, IncidentStatsType statType) {
        // The TreeMap keeps keys sorted; a null key from getData makes it throw, which ends the
        // loop and returns the counts gathered so far. For example, hosts a, b, a give {a=2, b=1}.
        Map<String, Integer> stats = new TreeMap<>();

        try {

            for (Iterator<Incident> itr = incidents.iterator(); itr.hasNext(); ) {
                Incident incident = itr.next();
                String key = incident.getData(statType);
                Integer count = stats.get(key);
                if (count == null) {
                    count = 0;
                }
                stats.put(key, ++count);

            }
        } catch (Exception e) {
            s_logger.error("Failed to build search statistics: " + ExceptionUtil.getDetails(e));
        }
        return stats;
    }

    private static List<Searchable> search(List<Searchable> searchableContents, String searchString) {
        // A null or empty list, or a blank query, is returned unchanged, so no filtering happens.
        if (searchableContents == null || searchableContents.size() == 0) {
            return searchableContents;
        }

        if (!StringUtil.isValid(searchString)) {
            return searchableContents;
        }

        List<Searchable> result = new ArrayList<>(searchableContents.size());
        // A path matches when it contains any one of the query words, so an empty word list
        // matches nothing and gives an empty result.
        List<String> words = NLPEngine.process(searchString, MatchCriteria.NONE);
        for (Searchable searchable : searchableContents) {
            // An entry equal to one already kept is skipped, so duplicates appear once; a null
            // entry never matches.
            if (result.contains(searchable)) {
                continue;
            }
            for (String word : words) {
                if (searchable == null) {
                    continue;
                }

                if (searchable.contains(word)) {
                    result.add(searchable);
                    break;
                }
            }
        }
        return result;
    }

    private static List<String> filterByDate(String ou, String startDateString, String endDateString) {
        // The end date is resolved first because the default start date is derived from it.
        Calendar endDate = computeEndDate(endDateString);
        Calendar startDate = computeStartDate(startDateString, endDate);

        YearMonth startYearMonth = YearMonth.buildYearMonth(startDate);
        YearMonth endYearMonth = YearMonth.buildYearMonth(endDate);
        List<YearMonth> searchMonths = YearMonth.getYearMonths(startDate, endDate);

        StorageMan storage = StorageUtil.getStorageMan();
        // A blank OU falls back to the storage's default OU.
        if(!StringUtil.isValid(ou)) {
            ou = storage.defaultOU();
        }

        List<String> allMonthsPaths = new ArrayList<>();
        for (YearMonth yearMonth : searchMonths) {

            String parentDir = StorageUtil.getParentDir(ou, yearMonth);
            if(parentDir == null) {
                continue;
            }

            List<String> dirPaths = new ArrayList<>();

            // Example: from 2024-03-20 to 2024-08-20, March is read after the start date, August
            // before the end date, and April to July in full. A range inside one month is read
            // with both bounds at once, and months without a parent directory are skipped.
            if (startYearMonth.equals(yearMonth) && endYearMonth.equals(yearMonth)) {
                storage.getLeafDirectoriesSameMonth(parentDir, dirPaths, startDate, endDate);
            } else if (startYearMonth.equals(yearMonth)) {
                // search till end of month
                storage.getLeafDirectoriesAfterDate(parentDir, dirPaths, startDate);
            } else if (endYearMonth.equals(yearMonth)) {
                storage.getLeafDirectoriesBeforeDate(parentDir, dirPaths, endDate);
            } else {
                storage.getLeafDirectories(parentDir, dirPaths);
            }
            allMonthsPaths.addAll(dirPaths);
        }

        return allMonthsPaths;

    }

    private static Calendar computeEndDate(String endDateString) {
        // A null or unparseable string falls back to the current moment.
        Calendar endDate = parseDateString(endDateString);
        if (endDate == null) {
            endDate = Calendar.getInstance();
        }
        return endDate;
    }

    private static Calendar computeStartDate(String startDateString, Calendar endDate) {
        Calendar startDate = parseDateString(startDateString);
        if (startDate == null) {
            // The end date is cloned so that moving back five months leaves it unchanged; for
            // example, an end of 2024-08-20 gives a start of 2024-03-20.
            startDate = (Calendar) endDate.clone();
            startDate.add(Calendar.MONTH, -5);
            // getTime makes the calendar compute its time from the adjusted fields; the returned
            // value is not used.
            startDate.getTime();
        }
        return startDate;
    }

    public static Calendar parseDateString(String dateString) {

        // Any exception, including the one caused by a null string, is logged and becomes null,
        // which the callers treat as a missing date.
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
            Calendar cal = Calendar.getInstance();
            cal.setTime(formatter.parse(dateString));
            return cal;
        } catch (Exception e) {
            s_logger.error("Failed to parse Date string: " + dateString + ", because: " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    private static List<Incident> transformToIncidents(List<Searchable> searchResults) {
        List<Incident> incidents = new ArrayList<Incident>();
        for(Searchable searchResult : searchResults) {
            // The metadata and notes read while building the searchable content are reused instead
            // of reading the storage again.
            Incident incident = StorageUtil.transformToIncident(searchResult.getStoragePath());
            incident.setMetaData(searchResult.getMetaData());
            incident.setNotes(searchResult.getNotes());
            incidents.add(incident);
        }
        return incidents;
    }

}
