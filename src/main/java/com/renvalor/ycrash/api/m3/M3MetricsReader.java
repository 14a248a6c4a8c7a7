/*
 * Loads m3 metric files through StoreMan, groups them by application or JVM key, trims their
 * records to a start/end time window, and turns them into chart-ready strings stored on
 * M3ReportResponse. Paths are grouped first (getThroughPutByApp, getAllFilePaths), then build
 * loads each file into date-keyed maps (buildMetrics, buildM3ReportResponse), and
 * setAllMetricsJSON filters those maps by time before parsing GC, top and thread-dump records into
 * series. Each record is a string shaped "yyyy-MM-ddTHH-mm-ss=payload", and a payload of "null" is
 * skipped. All methods are static and share no state. Most catch their own exceptions, log them,
 * and return empty or partial results.
 */
package com.renvalor.ycrash.api.m3;

import com.renvalor.common.entity.OSType;
import com.renvalor.diamondgc.reporter.BytesFormatter.Format;
import com.renvalor.diamondgc.util.GraphDataFormatter;
import com.renvalor.entity.Org;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.storage.StoreMan;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

import static com.renvalor.diamondgc.reporter.BytesFormatter.convertTo;
import static com.renvalor.diamondgc.reporter.BytesFormatter.preferedFormat;
import static com.renvalor.diamondgc.reporter.DataFormatter.decimalFormat;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.time.temporal.ChronoUnit.DAYS;

/**
 * Reads the m3 metrics and formats them to POJO
 *
 */
public class M3MetricsReader {

    private static final Logger s_logger = LogManager.getLogger(M3MetricsReader.class);

    public static final String M3 = "m3";
    public static final String COLON = ":";
    public static final String YYYY_MM_DD_HH_MM_SS = "yyyy-MM-dd HH-mm-ss";
    /**
     * Pattern for the timestamp before "=" in every record; the time part uses dashes, so
     * "14-07-18" is parsed as 14:07:18.
     */
    public static final String YYYY_MM_DDTHH_MM_SS = "yyyy-MM-dd'T'HH-mm-ss";
    /**
     * Milliseconds in one hour (3,600,000), used to turn a millisecond difference into whole
     * hours.
     */
    public static final int MILLI_TO_HOUR = 60 * 60 * 1000;

    /**
     * To get all the file names between given start time & end time for a given organization
     * @param org
     * @return Map<String, List<String>> key is app name & values are file names
     */
    public static Map<String, List<String>> getThroughPutByApp(Org org, String startTime, String endTime) {
        // Paths are grouped by application name, and each list keeps the order in which the store
        // returned the files.
        Map<String, List<String>> throughPutMetrics = new HashMap<>();
        try {
            StoreMan storeMan = new StoreMan(org);
            // Searches under the m3 root joined with the organization's default OU, limited to the
            // given time range; only files whose names match "-m3-gc.txt" are collected below.
            List<String> allStoragePaths = storeMan.filterFiles(storeMan.m3RootDir() + storeMan.getStorageHandler().separator() +
                    storeMan.defaultOU(org), startTime, endTime);
            for (String storagePath : allStoragePaths) {
                List<String> filePaths = storeMan.filterFilesByPrefix(storagePath, "-m3-gc.txt");
                for (String filePath : filePaths) {
                    // \Q and \E quote the separator so it is split on literally, even when it is a
                    // regex metacharacter such as a backslash.
                    String[] filePathTokens = filePath.split(
                            "\\Q" + storeMan.getStorageHandler().separator() + "\\E");
                    // Takes the fourth dash-separated token of the file name, so a name with
                    // tokens a-b-c-d-... is grouped under d; a name with fewer than four tokens
                    // throws and ends the whole scan.
                    String appName = filePathTokens[filePathTokens.length-1].split("-")[3];
                    // A new list is created the first time an application is seen; later files for
                    // it are appended.
                    if (throughPutMetrics.get(appName) == null) {
                        throughPutMetrics.put(appName, new ArrayList<>());
                    }
                    throughPutMetrics.get(appName).add(filePath);
                }
            }
        } catch (Exception e) {
            // On any failure the map built so far is returned, so callers can get a partial
            // grouping instead of an exception.
            s_logger.error("Failed to getThroughPutByApp: " + ExceptionUtil.getBriefDetails(e));
        }
        return throughPutMetrics;
    }

    /**
     * Build M3 metrics POJO from data collected from files
     * @param storeMan, Storage dir (local | s3)
     * @param allFiles, File paths
     * @param JVM, Name of jvm
     * @param pageNo, page number to display thread states
     * @param limit, number of records to display in a page
     * @return Map<String, M3ReportResponse>, POJO with formatted contents
     */
    public static Map<String, M3ReportResponse> build(StoreMan storeMan, Map<String, List<String>> allFiles,
                                                      String startTime, String endTime, String JVM, int pageNo, int limit) {
        Map<String, M3ReportResponse> filteredMetrics = new HashMap<>();
        try {
            // Loads only the page of JVM keys chosen by pageNo and limit; JSON is then built for
            // those entries alone.
            filteredMetrics = buildMetrics(storeMan, allFiles, JVM, pageNo, limit);

            // Must run after loading, because it reads the raw maps stored in each response and
            // writes the filtered chart strings back onto the same objects.
            setAllMetricsJSON(filteredMetrics, startTime, endTime);
        } catch (Exception e) {
            s_logger.error("Failed to build M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
        }
        return filteredMetrics;
    }

    /**
     * Build M3 metrics POJO from data collected from files
     * @param storeMan, Storage dir (local | s3)
     * @param allFiles, File paths
     * @return M3ReportResponse, POJO with formatted contents
     */
    public static M3ReportResponse build(StoreMan storeMan, List<String> allFiles, String startTime, String endTime) {
        try {
            // Only GC files are loaded on this path, so the response gets throughput, pause time
            // and creation-rate series but no top or thread data.
            M3ReportResponse filteredMetrics = buildM3ReportResponse(storeMan, allFiles);

            setAllMetricsJSON(filteredMetrics, startTime, endTime);
            return filteredMetrics;
        } catch (Exception e) {
            s_logger.error("Failed to build M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
        }
        // Unlike the map overload, this one returns null on failure, so callers must check for
        // null.
        return null;
    }

    /**
     * Convert contents to JSON which will be consumed in UI
     * @param filteredMetrics, POJO
     */
    public static void setAllMetricsJSON(Map<String, M3ReportResponse> filteredMetrics, String startTime, String endTime) {
        try {
            // Each JVM entry is handled on its own; an exception stops the loop, and later entries
            // keep no JSON.
            for (Map.Entry<String, M3ReportResponse> metrics : filteredMetrics.entrySet()) {
                List<String> filteredGCContents = filterMetrics(metrics.getValue().getGcMetrics(), startTime, endTime);
                // GC charts are built for every entry, including one whose GC map is empty, in
                // which case the strings come back empty.
                setGCJSON(filteredGCContents, metrics);

                // Thread-dump and top charts are built only when top metrics were loaded, which
                // happens only when a JVM name was passed to buildMetrics; thread-dump data alone
                // is not charted.
                if (metrics.getValue().getTopMetrics() != null) {
                    List<String> filteredTDContents = filterMetrics(metrics.getValue().getTdMetrics(), startTime, endTime);
                    List<String> filteredTopContents = filterMetrics(metrics.getValue().getTopMetrics(), startTime, endTime);
                    metrics.getValue().setTDJSON(buildTDJSON(filteredTDContents));
                    setTopJSON(filteredTopContents, metrics);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to Set M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Convert contents to JSON which will be consumed in UI
     * @param filteredMetrics, POJO
     */
    public static void setAllMetricsJSON(M3ReportResponse filteredMetrics, String startTime, String endTime) {
        try {
            // Same GC steps as setGCJSON, but applied to a single response that is not held in a
            // map entry.
            List<String> filteredContents = filterMetrics(filteredMetrics.getGcMetrics(), startTime, endTime);
            Map<String, List<String>> gcMetrics = buildGCMetrics(filteredContents);
            // Throughput and pause time are plain numbers; only the OCR series carries units and
            // needs unit conversion, hence TRUE there.
            filteredMetrics.setGCThroughputJSON(buildJSON(gcMetrics.get("TP"), FALSE));
            filteredMetrics.setGCPauseTimeJSON(buildJSON(gcMetrics.get("PT"), FALSE));
            filteredMetrics.setGCCreationRateJSON(buildJSON(gcMetrics.get("OCR"), TRUE));
        } catch (Exception e) {
            s_logger.error("Failed to Set M3 mertics JSON: " + ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Get no of hours between start time & end time
     * @param startTime yyyy-MM-dd'T'HH-mm-ss
     * @param endTime yyyy-MM-dd'T'HH-mm-ss
     * @return String, no of hours between start time & end time
     */
    public static String getNoofHrsSelected(String startTime, String endTime) {
        // Returned unchanged when either timestamp fails to parse.
        String noOfHrs = "0";
        try {
            // yyyy-MM-dd'T'HH-mm-ss
            SimpleDateFormat formatter = new SimpleDateFormat(YYYY_MM_DDTHH_MM_SS);
            Date startDateTime = formatter.parse(startTime);
            Date endDateTime = formatter.parse(endTime);
            // Integer division truncates, so 10-00-00 to 13-45-00 on the same day gives "3"; an
            // end before the start gives a negative count.
            return String.valueOf((endDateTime.getTime() - startDateTime.getTime())/MILLI_TO_HOUR);
        } catch (Exception e) {
            s_logger.error("Failed to find no of hours between start time & end time: " + ExceptionUtil.getBriefDetails(e));
        }
        return noOfHrs;
    }

    /**
     * To filter metrics based on start time & end time
     * @param metrics
     * @param startTime
     * @param endTime
     * @return Filtered metrics by time.
     */
    public static List<String> filterMetrics(Map<String, List<String>> metrics, String startTime, String endTime) {
        List<String> filteredContents = new ArrayList<>();
        try {
            // Inputs look like "yyyy-MM-ddTHH-mm-ss": index 0 is the date key used to look up the
            // map, and index 1 is the dashed time.
            String[] startDateTime = startTime.split("T");
            String[] endDateTime = endTime.split("T");

            LocalDate startDate = LocalDate.parse(startDateTime[0]);
            LocalDate endDate = LocalDate.parse(endDateTime[0]);

            // On a single day both bounds apply to one list; if that day has no entry the helper
            // throws, and the catch below logs it and returns the empty list.
            if (startDate.isEqual(endDate)) {
                return filterRecordsBySameDayTime(metrics.get(startDateTime[0]), startDateTime[1], endDateTime[1]);
            }

            // Walks every day from the start date to the end date inclusive: the first day is cut
            // by start time, the last by end time, and each day in between is taken whole.
            long daysBetween = DAYS.between(startDate, endDate);

            // For a three-day range daysBetween is 2, so day 0 is filtered by start time, day 1 is
            // added in full, and day 2 is filtered by end time.
            for (int days = 0; days <= daysBetween; days++) {

                if(days == 0) {
                    if (metrics.get(startDateTime[0]) != null) {
                        filteredContents.addAll(filterRecordsByStartTime(metrics.get(startDateTime[0]), startDateTime[1]));
                    }
                } else if (days == daysBetween) {
                    if (metrics.get(endDateTime[0]) != null) {
                        filteredContents.addAll(filterRecordsByEndTime(metrics.get(endDateTime[0]), endDateTime[1]));
                    }
                } else {
                    // Keep adding one day until it reaches end date
                    startDate = startDate.plusDays(1);
                    // startDate is advanced only in this branch, so on iteration n it equals the
                    // original start plus n days; days missing from the map are skipped.
                    if (metrics.keySet().contains(startDate.toString())) {
                        filteredContents.addAll(metrics.get(startDate.toString()));
                    }
                }
            }
        } catch (Exception e) {
            // A failure part-way leaves the records gathered so far in the returned list.
            s_logger.error("Failed to filter the M3 metrics: " + ExceptionUtil.getDetails(e));
        }
        return filteredContents;
    }

    /**
     * Build M3 Metrics JSON from List
     * @param allMetrics, List of M3 records from file
     * @return
     */
    public static JSONArray buildJSONArray(List<String> allMetrics) {
        JSONArray array = new JSONArray();
        try {
            // A null or empty input yields an empty array, not null.
            if (allMetrics == null || allMetrics.isEmpty()) {
                return array;
            }
            // 2022-06-30T14-07-18=2.34
            for (String metric : allMetrics) {
                // Splitting on "T" separates the date from "HH-mm-ss=value"; the second split
                // gives the time and the value.
                String[] dateTimeMetric = metric.split("T");
                String[] metrics = dateTimeMetric[1].split("=");

                // Samples recorded as "null" produce no point; for example "14-07-18=2.34" becomes
                // y 2.34, legendText "14-07-18" and label "14:07:18".
                if (!metrics[1].equals("null")) {
                    array.put(new JSONObject().put("y", decimalFormat(Double.valueOf(metrics[1]))).
                            put("legendText", metrics[0]).put("label", metrics[0].replaceAll("-", COLON)));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to build M3 metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
        }
        return array;
    }

    /**
     * Build M3 Metrics JSON from List
     * @param allMetrics, List of M3 records from file
     * @return String
     */
    public static String buildJSON(List<String> allMetrics, Boolean isOCR) {
        // With a null OS type, values are never treated as kilobyte memory figures.
        return buildJSON(allMetrics, isOCR, null);
    }
    /**
     * Build M3 Metrics JSON from List
     * @param allMetrics, List of M3 records from file
     * @param isOCR, Is metrics for old gen creation rate?
     * @param osType, OS of application
     * @return String
     */
    public static String buildJSON(List<String> allMetrics, Boolean isOCR, OSType osType) {
        StringBuilder builder = new StringBuilder();
        try {
            // Output is a run of object literals, each ending with a comma, shaped "{y:value,x:
            // date},"; empty input gives an empty string.
            if (allMetrics == null || allMetrics.isEmpty()) {
                return builder.toString();
            }

            // 2022-08-19T15-34-21=370,474 kb/sec
            Format preferredFormat = null;
            // For OCR the unit of the first non-null sample becomes the target unit, so every
            // point in the series is drawn in the same unit.
            if (isOCR) {
                preferredFormat = preferredFormat(allMetrics);
            }

            // For non-Linux memory the target unit is chosen from the first record's raw value; if
            // both flags apply, this choice replaces the OCR one.
            if (osType != null && osType != OSType.LINUX) {
                // Non-Linux OS
                preferredFormat = preferedFormat(Float.valueOf(allMetrics.get(0).split("=")[1]));
            }

            // One parser and one Calendar are reused across the loop; each record's timestamp is
            // parsed from the untouched text before "=".
            SimpleDateFormat dateParser = new SimpleDateFormat(YYYY_MM_DDTHH_MM_SS);
            Calendar cal = Calendar.getInstance();

            for (String metric : allMetrics) {
                // The x value comes from GraphDataFormatter for the parsed time; a timestamp that
                // fails to parse ends the loop and returns only the points built so far.
                cal.setTime(dateParser.parse(metric.split("=")[0]));

                String dateString = new GraphDataFormatter().buildDateString(cal, null);
                // 2022-07-08T17-35-47=26.01
                String[] dateTimeMetric = metric.replace("-", ",").split("T");
                // dateTimeMetric: [2022,07,08, 17,35,47=26.01]
                String[] metrics = dateTimeMetric[1].split("=");

                // After dashes become commas, index 1 holds the value text, for example "9.7
                // kb/sec" or "26.01".
                if (!metrics[1].equals("null")) {
                    // metrics: [17,35,47, 9.7 kb/sec]
                    float value = 0;
                    // OCR values carry their own unit: "370,474 kb/sec" gives 370474 with unit kb,
                    // which is then converted to the preferred unit.
                    if (isOCR) {
                        // The thousands comma is stripped before parsing, and the unit is the
                        // token between the space and "/".
                        value = decimalFormat(convertTo(Float.valueOf(metrics[1].split(" ")[0].replace(",", "")),
                                Format.valueOf(metrics[1].split(" ")[1].split("/")[0]), preferredFormat));
                    } else if (osType != null && osType != OSType.LINUX) {
                        // Non-Linux OS: values are in kb
                        value = decimalFormat(
                                convertTo(Float.valueOf(metrics[1]) , Format.kb, preferredFormat));
                    } else {
                        // Linux memory, CPU, throughput and pause values are plain numbers and are
                        // only rounded.
                        value = decimalFormat(Double.valueOf(metrics[1]));
                    }

                    // Keys are unquoted and a trailing comma is left after the last object, so the
                    // string is a fragment for a chart's data points rather than strict JSON.
                    builder.append("{y:").append(value).append(",x: ").append(dateString).append("},");
                }
            }
        } catch (Exception e) {
            // The catch keeps whatever points were appended before the failure.
            s_logger.error("Failed to build M3 metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Build GC metrics for given metrics
     * @param allMetrics, allGC metrics
     */
    public static void setGCJSON(List<String> allMetrics, Map.Entry<String, M3ReportResponse> metrics) {
        try {
            // Any series missing from the map comes back as null, which buildJSON turns into an
            // empty string; exceptions here are swallowed without logging.
            Map<String, List<String>> gcMetrics = buildGCMetrics(allMetrics);
            metrics.getValue().setGCThroughputJSON(buildJSON(gcMetrics.get("TP"), FALSE));
            metrics.getValue().setGCPauseTimeJSON(buildJSON(gcMetrics.get("PT"), FALSE));
            metrics.getValue().setGCCreationRateJSON(buildJSON(gcMetrics.get("OCR"), TRUE));
        } catch (Exception e) {
            // No need to handle
        }
    }

    /**
     * Build GC metrics like Throughput, Pause time and OCR
     * @param allMetrics, GC metrics
     * @return Map<String, List<String>>
     */
    public static Map<String, List<String>> buildGCMetrics(List<String> allMetrics) {
        // Splits each GC record into one list per metric code, each element keeping the record's
        // timestamp.
        Map<String, List<String>> gcMetrics = new HashMap<>();
        if (allMetrics == null || allMetrics.isEmpty()) {
            return gcMetrics;
        }
        try {
            // 2022-08-19T14-12-34=TP:99.4;PT:0.61;OCR:1.2 MB/sec
            for (String gcMetric : allMetrics) {
                // Index 0 is the timestamp; index 1 is the semicolon-separated payload.
                String[] metrics = gcMetric.split("=");
                // Samples recorded as "null" add nothing to any list.
                if (!metrics[1].equals("null")) {
                    String[] gc = metrics[1].split(";");
                    for (String tpPtOcr : gc) {
                        // "ts=TP:99.4;PT:0.61;OCR:1.2 MB/sec" adds "ts=99.4" under TP, "ts=0.61"
                        // under PT and "ts=1.2 MB/sec" under OCR; any code found is kept, not just
                        // these three.
                        String[] tpPtOcrValue = tpPtOcr.split(":");
                        if (gcMetrics.get(tpPtOcrValue[0]) == null) {
                            gcMetrics.put(tpPtOcrValue[0], new ArrayList<>());
                        }
                        gcMetrics.get(tpPtOcrValue[0]).add(metrics[0] + "=" + tpPtOcrValue[1]);
                    }
                }
            }
        } catch (Exception e) { }
        // A parse failure is swallowed and the lists built so far are returned.
        return gcMetrics;
    }

    /**
     * Build top metrics for given metrics
     * @param allMetrics, top metrics
     */
    public static void setTopJSON(List<String> allMetrics, Map.Entry<String, M3ReportResponse> metrics) {
        try {
            // The OS type must be read before buildCPUMem, which drops OSType lines.
            OSType osType = getOSType(allMetrics);
            Map<String, List<String>> topMetrics = buildCPUMem(allMetrics);
            metrics.getValue().setCPUJSON(buildJSON(topMetrics.get("CPU"), FALSE));
            // CPU is plotted as is, while memory gets the OS type so non-Linux kilobyte values can
            // be rescaled.
            metrics.getValue().setMemoryJSON(buildJSON(topMetrics.get("MEM"), FALSE, osType));
        } catch (Exception e) {
            // No need to handle
        }
    }

    private static OSType getOSType(List<String> allMetrics) {
        // Defaults to LINUX when no OSType line exists; a one-element array lets the lambda write
        // the result.
        final OSType[] osTypeContainer = {OSType.LINUX};
        try {
            // anyMatch stops at the first record containing "OSType:", so only the first marker
            // counts.
            allMetrics.stream().anyMatch(metric -> {
                if (metric.contains("OSType:")) {
                    // Takes the text after the marker as the enum constant name; an unknown name
                    // throws before the assignment, so LINUX stays.
                    osTypeContainer[0] = OSType.valueOf(metric.split("OSType:")[1]);
                    return true;
                }
                return false;
            });
        } catch (Exception e) {
            // Failures are logged, and the default or found value is still returned.
            s_logger.error("Failed to getOSType: " + ExceptionUtil.getDetails(e));
        }
        return osTypeContainer[0];
    }

    /**
     * Build cpu/mem metrics
     * @param allMetrics, top metrics
     * @return Map<String, List<String>>
     */
    public static Map<String, List<String>> buildCPUMem(List<String> allMetrics) {
        Map<String, List<String>> topMetrics = new HashMap<>();
        if (allMetrics == null || allMetrics.isEmpty()) {
            return topMetrics;
        }
        try {
            // 2022-08-19T14-12-34=CPU:99.4;MEM:0.61;
            for (String topMetric : allMetrics) {
                // OSType marker lines carry no timestamp and are skipped here; getOSType reads
                // them.
                if (topMetric.startsWith("OSType:")) {
                    continue;
                }
                String[] metrics = topMetric.split("=");
                if (!metrics[1].equals("null")) {
                    // "ts=CPU:99.4;MEM:0.61;" gives CPU "ts=99.4" and MEM "ts=0.61"; String.split
                    // drops the trailing empty token after the last semicolon.
                    String[] top = metrics[1].split(";");
                    for (String cpuMem : top) {
                        String[] cpuMemValue = cpuMem.split(":");
                        if (topMetrics.get(cpuMemValue[0]) == null) {
                            topMetrics.put(cpuMemValue[0], new ArrayList<>());
                        }
                        topMetrics.get(cpuMemValue[0]).add(metrics[0] + "=" + cpuMemValue[1]);
                    }
                }
            }
        } catch (Exception e) { }
        // As with GC parsing, errors are swallowed and partial lists are returned.
        return topMetrics;
    }

    /**
     * Build JSON for each thread state
     * @param allMetrics
     * @return String
     */
    public static String buildTDJSON(List<String> allMetrics) {
        StringBuilder builder = new StringBuilder();
        try {
            if (allMetrics == null || allMetrics.isEmpty()) {
                return builder.toString();
            }
            // Counts are grouped per ThreadState; the series order follows the HashMap's iteration
            // over those keys.
            Map<ThreadState, List<String>> threadStates = buildThreadCount(allMetrics);
            SimpleDateFormat dateParser = new SimpleDateFormat(YYYY_MM_DDTHH_MM_SS);
            Calendar cal = Calendar.getInstance();

            // Each state becomes one line-chart series object, listing its points in record order.
            for (Map.Entry<ThreadState, List<String>> metric : threadStates.entrySet()) {
                StringBuilder dataSet = new StringBuilder();
                // The state's enum name is quoted as the series name, so the legend shows
                // RUNNABLE, WAITING and so on.
                dataSet.append("{type:\"line\",").append("name: \"" + metric.getKey() + "\",").
                        append("showInLegend: true,").
                        append("markerSize: 0,").
                        append("dataPoints: [");
                for (String stateCount : metric.getValue()) {
                    String[] stateAndCount = stateCount.split("=");
                    cal.setTime(dateParser.parse(stateAndCount[0]));
                    String dateString = new GraphDataFormatter().buildDateString(cal, null);
                    // y is copied as the raw count text from the record, not parsed, so a
                    // non-numeric count passes straight into the output.
                    dataSet.append("{ x: " + dateString  + ", y: " + stateAndCount[1] + " },");
                }
                // Closes the point list and the series, again leaving a trailing comma for the
                // caller's surrounding array.
                dataSet.append("]},");
                builder.append(dataSet);
            }
        } catch (Exception e) {
            s_logger.error("Failed to build M3 metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Build ThreadState metrics
     * @param allMetrics, TD metrics
     * @return Map<ThreadState, List<String>>
     */
    public static Map<ThreadState, List<String>> buildThreadCount(List<String> allMetrics) {
        // Maps short state codes to ThreadState values, keeping "timestamp=count" for each
        // occurrence.
        Map<ThreadState, List<String>> threadStatesCount = new HashMap<>();

        try {
            // Example
            // 2022-08-19T10-37-45=R:4;W:10;TW:66;B:4;
            // 2022-08-19T10-38-35=R:4;W:10;TW:66;B:4;N:3;IN:9;T:6;UD:2;
            for (String metrics : allMetrics) {
                // Index 0 is the timestamp reused in every entry; a payload of "null" adds
                // nothing.
                String[] threadStates = metrics.split("=");
                if (!threadStates[1].equals("null")) {
                    String[] threadCountByStates = threadStates[1].split(";");
                    for (String threadCountByState :threadCountByStates) {
                        String[] stateCount = threadCountByState.split(":");
                        // Tokens without a colon, such as an empty token between two semicolons,
                        // are skipped.
                        if (stateCount.length == 1) {
                            continue;
                        }
                        // "ts=R:4;W:10;" adds "ts=4" under RUNNABLE and "ts=10" under WAITING;
                        // codes not listed below are ignored.
                        switch (stateCount[0]) {
                            case "R":
                                if (threadStatesCount.get(ThreadState.RUNNABLE) == null) {
                                    threadStatesCount.put(ThreadState.RUNNABLE, new ArrayList<>());
                                }
                                threadStatesCount.get(ThreadState.RUNNABLE).add(threadStates[0] + "=" + stateCount[1]);
                                break;
                            case "TW":
                                if (threadStatesCount.get(ThreadState.TIMED_WAITING) == null) {
                                    threadStatesCount.put(ThreadState.TIMED_WAITING, new ArrayList<>());
                                }
                                threadStatesCount.get(ThreadState.TIMED_WAITING).add(threadStates[0] + "=" + stateCount[1]);
                                break;
                            case "W":
                                if (threadStatesCount.get(ThreadState.WAITING) == null) {
                                    threadStatesCount.put(ThreadState.WAITING, new ArrayList<>());
                                }
                                threadStatesCount.get(ThreadState.WAITING).add(threadStates[0] + "=" + stateCount[1]);
                                break;
                            case "B":
                                if (threadStatesCount.get(ThreadState.BLOCKED) == null) {
                                    threadStatesCount.put(ThreadState.BLOCKED, new ArrayList<>());
                                }
                                threadStatesCount.get(ThreadState.BLOCKED).add(threadStates[0] + "=" + stateCount[1]);
                                break;
                            case "N":
                                if (threadStatesCount.get(ThreadState.NEW) == null) {
                                    threadStatesCount.put(ThreadState.NEW, new ArrayList<>());
                                }
                                threadStatesCount.get(ThreadState.NEW).add(threadStates[0] + "=" + stateCount[1]);
                                break;
                            case "IN":
                                if (threadStatesCount.get(ThreadState.IN_NATIVE) == null) {
                                    threadStatesCount.put(ThreadState.IN_NATIVE, new ArrayList<>());
                                }
                                threadStatesCount.get(ThreadState.IN_NATIVE).add(threadStates[0] + "=" + stateCount[1]);
                                break;
                            case "T":
                                if (threadStatesCount.get(ThreadState.TERMINATED) == null) {
                                    threadStatesCount.put(ThreadState.TERMINATED, new ArrayList<>());
                                }
                                threadStatesCount.get(ThreadState.TERMINATED).add(threadStates[0] + "=" + stateCount[1]);
                                break;
                            case "UD":
                                if (threadStatesCount.get(ThreadState.UNABLE_DETERMINE) == null) {
                                    threadStatesCount.put(ThreadState.UNABLE_DETERMINE, new ArrayList<>());
                                }
                                threadStatesCount.get(ThreadState.UNABLE_DETERMINE).add(threadStates[0] + "=" + stateCount[1]);
                                break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to build M3 TD metrics JSON Array Object : " + ExceptionUtil.getDetails(e));
        }

        // A null input list throws inside the try, so the result is then empty rather than an
        // exception.
        return  threadStatesCount;
    }

    public static Format preferredFormat(List<String> allMetrics) {
        // Returns the unit of the first sample whose value does not contain "null"; "2,227 gb/sec"
        // gives gb.
        for (String metric : allMetrics) {
            // 2022-07-08T17-35-47=2,227 gb/sec
            String[] metrics = metric.split("=");
            // Null samples are passed over so that a leading gap does not decide the unit.
            if (metrics[1].contains("null")) {
                continue;
            }
            // metrics: [2022-08-19T14-12-34, 370,474 kb/sec]
            return Format.valueOf(metrics[1].split(" ")[1].split("/")[0]);
        }
        // Reached only when the list is empty or every sample is null; exceptions from an unknown
        // unit go to the caller.
        return null;
    }

    /**
     * Returns list of metrics based on start & end time
     * @param allMetrics, All M3 metrics read
     * @param startTime
     * @param endTime
     * @return List of M3 records in the given time interval
     */
    public static List<String> filterRecordsBySameDayTime(List<String> allMetrics, String startTime, String endTime) {
        List<String> filteredContents = new ArrayList<>();
        // Dashed times become colon times for LocalTime, so "09-23-21" is read as 09:23:21; a null
        // list throws to the caller.
        LocalTime start = LocalTime.parse(startTime.replace("-", ":"));
        LocalTime end = LocalTime.parse(endTime.replace("-", ":"));
        for (String metric : allMetrics) {
            // OSType marker lines are always kept, whatever the time bounds, so the OS type
            // survives filtering.
            if (metric.startsWith("OSType:")) {
                filteredContents.add(metric);
                continue;
            }
            // 2022-08-30T09-23-21=10.0
            String[] dateTimeMetric = metric.split("T");
            String[] metrics = dateTimeMetric[1].split("=");

            LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));
            // Both bounds are inclusive: a record exactly at the start or end time is kept.
            if(metricTime.isBefore(start) || metricTime.isAfter(end)) {
                continue;
            }
            filteredContents.add(metric);
        }
        return filteredContents;
    }

    /**
     * Returns list of metrics based on start time
     * @param allMetrics, All M3 metrics read
     * @param startTime
     * @return List of M3 records from the given start time
     */
    public static List<String> filterRecordsByStartTime(List<String> allMetrics, String startTime) {
        List<String> filteredContents = new ArrayList<>();
        // Keeps records at or after the start time on the first day of a multi-day range.
        LocalTime start = LocalTime.parse(startTime.replace("-", ":"));

        for (String metric : allMetrics) {
            if (metric.startsWith("OSType:")) {
                filteredContents.add(metric);
                continue;
            }
            // 2022-08-30T09-23-21=10.0
            String[] dateTimeMetric = metric.split("T");
            String[] metrics = dateTimeMetric[1].split("=");

            LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));
            // A record exactly at the start time is kept.
            if(metricTime.isBefore(start)) {
                continue;
            }
            filteredContents.add(metric);
        }
        return filteredContents;
    }

    /**
     * Returns list of metrics based on end time
     * @param allMetrics, All M3 metrics read
     * @param endTime
     * @return List of M3 records till the given end time
     */
    public static List<String> filterRecordsByEndTime(List<String> allMetrics, String endTime) {
        List<String> filteredContents = new ArrayList<>();
        // Keeps records at or before the end time on the last day of a multi-day range.
        LocalTime end = LocalTime.parse(endTime.replace("-", ":"));
        for (String metric : allMetrics) {
            if (metric.startsWith("OSType:")) {
                filteredContents.add(metric);
                continue;
            }
            // 2022-08-30T09-23-21=10.0
            String[] dateTimeMetric = metric.split("T");
            String[] metrics = dateTimeMetric[1].split("=");

            LocalTime metricTime = LocalTime.parse(metrics[0].replace("-", ":"));

            // A record exactly at the end time is kept.
            if(metricTime.isAfter(end)) {
                continue;
            }
            filteredContents.add(metric);
        }
        return filteredContents;
    }

    /**
     * Get all the metrics file presented in the given storage location
     * @param storeMan
     * @param allFiles
     * @param JVM
     * @param pageNo
     * @param limit
     * @return
     */
    public static Map<String, M3ReportResponse> buildMetrics(StoreMan storeMan, Map<String, List<String>> allFiles,
                                        String JVM, int pageNo, int limit) {

        // Entries appear only for keys on the requested page that had at least one matching file.
        Map<String, M3ReportResponse> response = new HashMap<>();
        try {
            // The page follows the HashMap's key iteration order, so which JVMs fall on a page
            // depends on that order.
            List<String> JVMs = new ArrayList<>(allFiles.keySet());
            // The start index is (pageNo - 1) * limit; page 3 with limit 10 covers keys 20 to 29,
            // cut short at the key count.
            int start = pageNo == 1 ? 0 : (pageNo * limit) - limit;
            int end = Math.min(start + limit, JVMs.size());

            for (int index = start; index < end; index++) {
                String key = JVMs.get(index);
                // A file is classified by the marker in its name; files with none of the three
                // markers are ignored.
                for (String file : allFiles.get(key)) {
                    // readM3Metrics returns date-keyed maps, and putAll replaces any date already
                    // loaded from an earlier file.
                    if (file.contains("-m3-gc.txt")) {
                        if (response.get(key) == null) {
                            response.put(key, new M3ReportResponse(new HashMap<>(), null, null));
                        }
                        response.get(key).getGcMetrics().putAll(storeMan.readM3Metrics(file));
                    } else if (JVM != null && file.contains("-macro-top.txt")) {
                        if (response.get(key) == null) {
                            response.put(key, new M3ReportResponse(new HashMap<>(), new HashMap<>(), new HashMap<>()));
                        }
                        // The null checks cover a response that was created earlier for this key
                        // without this map.
                        if (response.get(key).getTopMetrics() == null) {
                            response.get(key).setTopMetrics(new HashMap<>());
                        }
                        response.get(key).getTopMetrics().putAll(storeMan.readM3Metrics(file));
                    } else if (JVM != null && file.contains("-m3-thread-dump.txt")) {
                        // Thread-dump data is kept here, but setAllMetricsJSON charts it only when
                        // top metrics are also present.
                        if (response.get(key) == null) {
                            M3ReportResponse m3ReportResponse = new M3ReportResponse();
                            response.put(key, m3ReportResponse);
                        }
                        if (response.get(key).getTdMetrics() == null) {
                            response.get(key).setTdMetrics(new HashMap<>());
                        }
                        response.get(key).getTdMetrics().putAll(storeMan.readM3Metrics(file));
                    }
                }
            }
        } catch (Exception e) {
            // A read failure stops loading and returns responses for the keys handled so far.
            s_logger.error("Failed to read m3 mertics: " + ExceptionUtil.getDetails(e));
        }
        return response;
    }

    /**
     * Get all the metrics file presented in the given storage location
     * @param storeMan
     * @param allFiles
     * @return
     */
    public static M3ReportResponse buildM3ReportResponse(StoreMan storeMan, List<String> allFiles) {
        // Only GC files are read; other files in the list are ignored.
        M3ReportResponse response = new M3ReportResponse(new HashMap<>(),null, null);
        try {
            for (String file : allFiles) {
                if (file.contains("-m3-gc.txt")) {
                    // A date key shared by several files keeps the entries from the file read
                    // last.
                    response.getGcMetrics().putAll(storeMan.readM3Metrics(file));
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to read m3 mertics: " + ExceptionUtil.getDetails(e));
        }
        return response;
    }

    /**
     * Return all the paths of the files that match the filter token
     * @param storeMan, Storage dir (local | s3)
     * @param allStoragePaths
     * @param filterToken
     * @return
     */
    public static Map<String, List<String>> getAllFilePaths(StoreMan storeMan, List<String> allStoragePaths, String filterToken) {
        // Groups file paths by a JVM key built from the file name, without reading the files.
        Map<String, List<String>> allFiles = new HashMap<>();
        for (String storagePath : allStoragePaths) {
            List<String> files = storeMan.filterFilesByPrefix(storagePath, filterToken);
            if (files == null || files.size() == 0) {
                continue;
            }

            for (String file : files) {
                // The separator is quoted so it is split on literally; the last token is the bare
                // file name.
                String[] fileNameTokens = file.split("\\Q" + storeMan.getStorageHandler().separator() + "\\E");
                // File name tokens separated by "-"
                String[] fileTokens = fileNameTokens[fileNameTokens.length-1].
                        split("-");
                // The key joins the third and fifth dash-separated tokens, so tokens a-b-c-d-e
                // give "c-e"; a name with fewer than five tokens throws to the caller.
                String JVM = fileTokens[2] + "-" + fileTokens[4];
                // Files are appended in the order the store lists them within each storage path.
                if (allFiles.get(JVM) == null) {
                    allFiles.put(JVM, new ArrayList<>());
                }
                allFiles.get(JVM).add(file);
            }
        }
        return  allFiles;
    }

    /**
     * Return all the paths of the files that match the filter token
     * @param storeMan, Storage dir (local | s3)
     * @param allStoragePaths
     * @param filterToken
     * @return
     */
    public static Map<String, List<String>> getAllFilePaths(StoreMan storeMan, List<String> allStoragePaths, String filterToken,
                                                             String startTime, String endTime) {
        // Like the overload above, but a key is admitted only when its first file has records
        // within the time window.
        Map<String, List<String>> allFiles = new HashMap<>();
        for (String storagePath : allStoragePaths) {
            List<String> files = storeMan.filterFilesByPrefix(storagePath, filterToken);
            if (files == null || files.size() == 0) {
                continue;
            }

            for (String file : files) {
                String[] fileNameTokens = file.split(
                        "\\Q" + storeMan.getStorageHandler().separator() + "\\E");
                // File name tokens separated by "-"
                String[] fileTokens = fileNameTokens[fileNameTokens.length-1].
                        split("-");
                String JVM = fileTokens[2] + "-" + fileTokens[4];
                // Only the first file seen for a key is read and filtered; once the key exists,
                // later files are added without a time check.
                if (allFiles.get(JVM) == null) {
                    // filterMetrics returns an empty list rather than null on failure, so a file
                    // that cannot be filtered keeps its key out.
                    List<String> filteredMetrics = filterMetrics(storeMan.readM3Metrics(file), startTime, endTime);
                    if (filteredMetrics != null && filteredMetrics.size() != 0) {
                        allFiles.put(JVM, new ArrayList<>());
                        allFiles.get(JVM).add(file);
                    }
                    continue;
                }
                // Reached only for keys already admitted by an earlier file.
                allFiles.get(JVM).add(file);
            }
        }
        return  allFiles;
    }
    /**
     * Build M3 metrics from all the filePaths
     * @param storeMan, local | s3 dir
     * @param allStoragePaths, m3 file paths
     * @return List<Map<String, List<String>>>, list of read metrics (contents of the file)
     */
    public static List<Map<String, List<String>>> buildMetrics(StoreMan storeMan, List<String> allStoragePaths) {
        // Returns one date-keyed map per path, in the same order as the input.
        List<Map<String, List<String>>> metricsList = new ArrayList<>();
        try {
           // Every path is read, whatever its file type.
           for (String storagePath : allStoragePaths) {
               Map<String, List<String>> metrics = storeMan.readM3Metrics(storagePath);
               metricsList.add(metrics);
            }
       } catch (Exception e) {
           // A read failure ends the loop, and the maps read before it are still returned.
           s_logger.error("Failed to m3 mertics: " + ExceptionUtil.getDetails(e));
       }
       return metricsList;
    }
}
