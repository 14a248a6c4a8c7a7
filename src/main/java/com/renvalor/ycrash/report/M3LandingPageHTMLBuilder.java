package com.renvalor.ycrash.report;

import com.renvalor.entity.Org;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.storage.StoreMan;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The m3 landing page: the JVMs table, one JVM's chart row, the apps' average GC throughput and
 * the chart axis format.
 */
public class M3LandingPageHTMLBuilder {

	private static final Logger s_logger = LogManager.getLogger(M3LandingPageHTMLBuilder.class);

	public static final String HOURS_FORMAT = "HH:mm";
	public static final String DAYS_FORMAT = "DD MMM HH:mm";
	public static final int HOURS_IN_DAY = 24;

	/**
	 * Now, or that many hours ago; at midnight when startOfDay, as yyyy-MM-dd'T'HH-mm-ss.
	 */
	public static String getTimeStamp(int hoursAgo, Boolean startOfDay) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.HOUR_OF_DAY, -hoursAgo);
		if (startOfDay) {
			time.set(Calendar.HOUR_OF_DAY, 0);
			time.set(Calendar.MINUTE, 0);
			time.set(Calendar.SECOND, 0);
		}
		return new SimpleDateFormat(M3MetricsReader.YYYY_MM_DDTHH_MM_SS).format(time.getTime());
	}

	/**
	 * The x-axis label format: the time of day up to a day, else the date too.
	 */
	public static String getDateFormat(String noOfHours) {
		try {
			return Long.parseLong(noOfHours) <= HOURS_IN_DAY ? HOURS_FORMAT : DAYS_FORMAT;
		} catch (Exception e) {
			s_logger.error("Failed to choose the date format: " + ExceptionUtil.getDetails(e));
		}
		return HOURS_FORMAT;
	}

	/**
	 * The file name token to filter on: the search value, after the app's name when one is chosen
	 * (file names are host-port-device-app-pid).
	 */
	public static String buildFilterText(String appName, String searchValue) {
		return StringUtil.isValid(appName) ? appName + "-" + searchValue : searchValue;
	}

	/**
	 * One data point per GC metrics file: its app (file name host-port-device-app-pid-...) and average
	 * throughput in the time range.
	 */
	public static String buildTPJSON(Org org, List<String> tpFiles, String startTime, String endTime) {
		StringBuilder json = new StringBuilder();
		StoreMan storeMan = new StoreMan(org);
		for (String file : tpFiles) {
			try {
				List<String> tp = M3MetricsReader.buildGCMetrics(M3MetricsReader.filterMetrics(storeMan.readM3Metrics(file), startTime, endTime)).get("TP");
				if (tp == null || tp.isEmpty()) {
					continue;
				}
				double sum = 0;
				for (String value : tp) {
					sum += Double.parseDouble(value.split("=")[1]);
				}
				String[] nameTokens = file.substring(file.lastIndexOf(storeMan.separator()) + 1).split("-");
				json.append(json.length() > 0 ? "," : "").append("{\"label\":\"").append(SecurityUtil.forJavaScriptAttribute(nameTokens[3]))
						.append("\",\"y\":").append(Math.round(sum / tp.size() * 100) / 100.0).append("}");
			} catch (Exception e) {
				s_logger.error("Failed to build the throughput of " + file + ": " + ExceptionUtil.getDetails(e));
			}
		}
		return json.toString();
	}

	/**
	 * The page's JVMs (pageNo from 1), one row each, filled later by buildTableRow.
	 */
	public static String buildAppMetricsTable(List<String> jvms, int pageNo, int limit) {
		StringBuilder table = new StringBuilder("<table class=\"table m3-metrics\"><thead><tr><th>JVM</th><th>GC throughput</th><th>GC pause time</th><th>Object creation rate</th><th>Threads</th><th>CPU</th><th>Memory</th></tr></thead><tbody>");
		int from = Math.max(0, (pageNo - 1) * limit);
		for (int i = from; i < Math.min(jvms.size(), from + limit); i++) {
			String jvm = SecurityUtil.forHtmlContent(jvms.get(i));
			table.append("<tr id=\"").append(jvm).append("\"><td>").append(jvm).append("</td><td colspan=\"6\">Loading...</td></tr>");
		}
		return table.append("</tbody></table>").toString();
	}

	/**
	 * One JVM's row: a cell per chart, with its data points.
	 */
	public static String buildTableRow(String jvm, M3ReportResponse response, String dateFormat) {
		String[] series = {response.getGCThroughputJSON(), response.getGCPauseTimeJSON(), response.getGCCreationRateJSON(),
				response.getTDJSON(), response.getCPUJSON(), response.getMemoryJSON()};
		StringBuilder row = new StringBuilder("<td>").append(SecurityUtil.forHtmlContent(jvm)).append("</td>");
		for (String points : series) {
			row.append("<td class=\"m3-chart\" data-format=\"").append(dateFormat).append("\"><script class=\"external-data-script\">[")
					.append(StringUtil.isValid(points) ? points : "").append("]</script></td>");
		}
		return row.toString();
	}
}
