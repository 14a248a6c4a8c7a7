/*
 * Builds the data behind a user's GC report dashboard. The constructor runs process, which loads
 * the user's reports of one ReportType through GCReportDAO and writes one HTML table row per
 * active report. In the same pass it fills counters for status, log type, problem type, upload
 * date, origin, throughput and pause time. The page then reads the results through getters and
 * through methods that turn the counters into HTML snippets and Chartist/JavaScript fragments.
 * Those chart methods rely on process having run, and the two graph-point lists are computed once
 * and then cached.
 */
package com.renvalor.diamondgc.reporter.dashboard;

import com.renvalor.common.entity.User;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.GCLogType;
import com.renvalor.diamondgc.entity.GCProblemType;
import com.renvalor.diamondgc.entity.GCReport;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.diamondgc.ui.MyGCReportURLGeneratorServlet;
import com.renvalor.framework.entity.ReportStatus;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCReportHTMLBuilder {
	public static final String WEB_REPORTS_TEXT = "One view of all the GC logs";
	public static final String API_REPORTS_TEXT = "One view of all the API calls";
	/**
	 * Suffix on a stored file path that marks a report as secured; the link builders strip it
	 * before making the share URL and append "&s=t" instead.
	 */
	public static final String ALL_PRIVILEAGES = "-ALL_PRIVILEAGES";
	public static final Logger s_logger = LogManager.getLogger(GCReportHTMLBuilder.class);
	private User user;
	private HttpServletRequest request;
	private ReportType reportType;
	/**
	 * Stays the empty string unless process gets through the loop over active reports.
	 */
	private String reportTable = new String();
	private int goodReportCount;
	private int errorReportCount;
	/**
	 * Best and poor throughput are stored as rounded whole percentages, and 0 means no report with
	 * a non-zero throughput has been seen yet.
	 */
	private int bestThroughput;
	private int poorThroughput;
	private float totalThroughput;
	private int totalReportCount;
	private int totalProblemCount;
	/**
	 * Set to true only when the user has no reports of this type at all, soft-deleted ones
	 * included; having only soft-deleted reports leaves it false with an empty table.
	 */
	private boolean isEmptyReports = Boolean.FALSE;
	private List<Pair<String,Integer>> pcGraphDataPoints;
	private List<Pair<String,Integer>> originGraphDataPoints;
	private int gcProblemTypeChartistMax;
	/**
	 * Highest per-date upload count, used to size the upload chart's y axis.
	 */
	private int gcUploadCountChartistMax;
	private float maxPauseTime;
	/**
	 * Reports whose throughput is exactly zero; they are left out of the average throughput.
	 */
	private int invalidReportCount;
	private Map<GCLogType,AtomicInteger> gcLogTypeCount = new HashMap<GCLogType,AtomicInteger>();
	private Map<GCProblemType,AtomicInteger> gcProblemTypeCount = new HashMap<GCProblemType,AtomicInteger>();
	/**
	 * A LinkedHashMap so dates keep the order in which reports arrive from the DAO, which is the
	 * order the upload chart points are emitted in.
	 */
	private Map<String,AtomicInteger> reportCountByDate = new LinkedHashMap<String,AtomicInteger>();
	private Map<String,AtomicInteger> originCount = new HashMap<String,AtomicInteger>();
	
	
	/**
	 * All results are computed here, so every getter and chart method sees finished counters once
	 * construction returns.
	 */
	public GCReportHTMLBuilder(User user, ReportType reportType, HttpServletRequest request) {
		this.user = user;
		this.request = request;
		this.reportType = reportType;
		process();
	}

	public void process() {

		// A missing user or a non-positive id leaves every field at its default, so the page gets
		// an empty table and zero counts.
		if (user == null || user.getUserId() <= 0)
			return;
		GCReportDAO gCReportDAO = new GCReportDAO();
		// The first query includes soft-deleted reports and only decides whether the user has any
		// reports at all.
		List<GCReport> gcReportSoftDelete = gCReportDAO.selectAllReportsByType(user.getUserId(),
				reportType);

		if (gcReportSoftDelete == null || gcReportSoftDelete.size() == 0) {
			isEmptyReports = Boolean.TRUE;
			return;
		}
		
		// The second query returns only active reports, and those are the ones counted and shown.
		List<GCReport> gcReports = gCReportDAO.selectAllReportsByType_Active(user.getUserId(),
				reportType);

		if (gcReports == null || gcReports.size() == 0) 
			return;

		try {
			// Shared by every row; used for the upload date cell.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			StringBuilder builder = new StringBuilder();
			
			// Taken from the list size, so null entries and rows that later fail still count
			// toward the total used for averages and origin percentages.
			totalReportCount = gcReports.size();
			
			int id=0;
			// Running count of non-null reports, passed to countByDate as the starting value for a
			// date seen for the first time.
			AtomicInteger reportCount = new AtomicInteger(0);

			for (GCReport gcReport : gcReports) {
				try {
					if (gcReport == null)
						continue;
					
					reportCount.incrementAndGet();

					// The counters run before the row markup is built, so a report still counts
					// even if building its row throws afterwards.
					countReportStatus(gcReport);

					countGCLogTypes(gcReport);
					
					countGCProblemTypes(gcReport);
					
					countByDate(gcReport, reportCount);
					
					countOrigins(gcReport);
					
					countThroughput(gcReport);
					
					countPauseTime(gcReport);
					
					// The checkbox value carries the report id so the page can act on the selected
					// rows.
					builder.append("<tr>")
						.append("<td> <div class=\"checkbox m-25\">\r\n" + 
								"\t\t\t<label>\r\n" + 
								"\t\t<input type=\"checkbox\" name=\"optionsCheckboxes\" id=\"checkAll\" class=\"check\" value=\"" + String.valueOf(gcReport.getId()) + "\">\r\n" + 
								"\t\t</label>\r\n" + 
								"\t\t</div></td>")
						.append("<td>" + computeDate(gcReport,formatter) + "</td>");
					
					// Column layout depends on the type: API tables get an origin column after the
					// date, WEB tables get an average pause column after throughput.
					if(reportType == ReportType.API)
						builder.append("<td>" + computeOrigin(gcReport) + "</td>");
							
					builder.append("<td>" + computeReportLink(gcReport,request) + "</td>")	
						.append("<td>" + computeThroughput(gcReport) + "</td>");
					
					if(reportType == ReportType.WEB)
						builder.append("<td>" + computeAvgPauseTime(gcReport) + "</td>");
					
					builder.append("<td>" + computeMaxPauseTime(gcReport) + "</td>")
						.append("<td>" + computeStatus(gcReport,request) + "</td>")							
						.append("<td><a href=\"#\" data-toggle=\"modal\" data-target=\"#deleteReportModal\" id=\"gc_delete_report" + id + "\" data-report-id=\""+ String.valueOf(gcReport.getId()) +"\" onclick=\"setReportId('"+ String.valueOf(gcReport.getId()) +"')\"><span class=\"btn btn-simple btn-danger btn-icon remove\" data-toggle=\"tooltip\" title=\"Delete Report\"><i class=\"fa fa-trash\" aria-hidden=\"true\"></i></span></a>")
						.append("</tr>");
					
					id++;
				} catch (Exception e) {
					s_logger.error("Failed to build row: " + ExceptionUtil.getDetails(e));
					continue;
				}
			}
			
			// Sums the per-type problem counts into totalProblemCount, which the problem
			// percentages need as their divisor.
			computeProblemCount();
			reportTable = builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build Report Table: " + ExceptionUtil.getDetails(e));
		}

	}


	/**
	 * Counts reports per log type, creating a counter the first time a type is seen; reports with
	 * no log type are not counted.
	 */
	private void countGCLogTypes(GCReport gcReport) {
		try {
			GCLogType gcLogType = gcReport.getGCLogType();			
			
			if(gcLogType == null)
				return;
			
			AtomicInteger logTypeCount = gcLogTypeCount.get(gcLogType);
			
			if(logTypeCount == null) {
				logTypeCount = new AtomicInteger(0);
				gcLogTypeCount.put(gcLogType, logTypeCount);
			}
			
			logTypeCount.incrementAndGet();
			
		} catch (Exception e) {
			s_logger.error("Failed to countGCLogTypes: " + ExceptionUtil.getDetails(e));
		}
	}
		
	/**
	 * Each problem listed on a report adds one to its type's counter, and gcProblemTypeChartistMax
	 * follows the largest counter. For example, two reports that both list the same type leave
	 * that counter, and the max, at 2.
	 */
	private void countGCProblemTypes(GCReport gcReport) {
		try {
			List<GCProblemType> gcProblems = gcReport.getProblems();			
			
			if(gcProblems == null || gcProblems.size() == 0)
				return;
			
			for(GCProblemType gcProblemType : gcProblems) {
				AtomicInteger count = gcProblemTypeCount.get(gcProblemType);
				
				if(count == null) {
					count = new AtomicInteger(0);
					gcProblemTypeCount.put(gcProblemType, count);
				}
					
				count.incrementAndGet();
				
				if(count.get() > gcProblemTypeChartistMax)
					gcProblemTypeChartistMax = count.get();
			}
		} catch (Exception e) {
			s_logger.error("Failed to countGCProblemTypes: " + ExceptionUtil.getDetails(e));
		}
	}

	private void countOrigins(GCReport gcReport) {
		try {
			// Reports without a valid origin are grouped under "n/a", so every report processed
			// here lands in some origin bucket.
			String origin = gcReport.getOrigin();
			if(StringUtil.isValid(origin) == false)
				origin = "n/a";
			
			AtomicInteger count = originCount.get(origin);
			
			if(count == null) {
				count = new AtomicInteger(0);
				originCount.put(origin, count);
			}
				
			count.incrementAndGet();
			
		} catch (Exception e) {
			s_logger.error("Failed to countOrigns: " + ExceptionUtil.getDetails(e));
		}		
	}

	private void countThroughput(GCReport gcReport) {
		try {
			// A throughput of exactly zero counts as invalid and is kept out of the total, best
			// and poor values.
			if(gcReport.getThroughput() == 0.0f) {
				invalidReportCount++;
				return;
			}
			
			totalThroughput += gcReport.getThroughput();
			
			// Zero serves as "unset", so the first valid report seeds both best and poor. The
			// comparison uses the raw float while the stored value is rounded; for example, 97.6
			// stores 98, and a later 97.9 is not higher than 98, so it is not taken.
			if(bestThroughput == 0)
				bestThroughput = Math.round(gcReport.getThroughput());
			else if(bestThroughput < gcReport.getThroughput()) 
				bestThroughput = Math.round(gcReport.getThroughput());
			
			if(poorThroughput == 0)
				poorThroughput = Math.round(gcReport.getThroughput());
			else if(poorThroughput > gcReport.getThroughput()) 
				poorThroughput = Math.round(gcReport.getThroughput());
			
		} catch (Exception e) {
			s_logger.error("Failed to countGCProblemTypes: " + ExceptionUtil.getDetails(e));
		}	
	}

	private void countPauseTime(GCReport gcReport) {
		try {
			// Reports without a max pause are skipped; maxPauseTime holds the largest value seen,
			// starting from 0.
			if(gcReport.getMaxPauseTime() == null)
				return;
			
			if(maxPauseTime < gcReport.getMaxPauseTime())
				maxPauseTime = gcReport.getMaxPauseTime();
			
		} catch (Exception e) {
			s_logger.error("Failed to countPauseTime: " + ExceptionUtil.getDetails(e));
		}		
	}
	
	/**
	 * A date seen for the first time starts at the running report count passed in, not at 1, and
	 * later reports on the same date add one. With reports 1 and 2 on one day and report 3 on
	 * another, the first day ends at 2 and the second day starts at 3.
	 */
	private void countByDate(GCReport gcReport, AtomicInteger reportCount) {
		try {
			Date uploadedDate = gcReport.getUploadedDate();
			
			if(uploadedDate == null)
				return;
			
			String uploadedDateString = buildDateString(uploadedDate);
			
			
			AtomicInteger reportCountThisDate = reportCountByDate.get(uploadedDateString);
			
			if(reportCountThisDate == null) {
				reportCountThisDate = new AtomicInteger(reportCount.get());				
				reportCountByDate.put(uploadedDateString, reportCountThisDate);
			}
			else	
				reportCountThisDate.incrementAndGet();
			
			// Tracks the highest per-date value for sizing the chart's y axis.
			if(reportCountThisDate.get() > gcUploadCountChartistMax)
				gcUploadCountChartistMax = reportCountThisDate.get();
			
		} catch (Exception e) {
			s_logger.error("Failed to countByDate: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Builds the "year,month,day" key. Calendar.MONTH is zero-based and is not padded, while the
	 * day is padded to two digits; for example, the fifth day of the third month gives year,2,05.
	 * The same string is pasted into JavaScript's new Date(...) call, which also takes zero-based
	 * months.
	 */
	private String buildDateString(Date uploadedDate) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(uploadedDate);
		
		int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
		String dayOfMonthString = String.valueOf(dayOfMonth);
		
		if(dayOfMonth < 10)
			dayOfMonthString = "0" +  String.valueOf(dayOfMonth);
		
		return cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + "," + dayOfMonthString;
	}
	
	/**
	 * Any status other than GOOD, including null, counts as an error.
	 */
	private void countReportStatus(GCReport gcReport) {
		try {
			if (gcReport.getStatus() == ReportStatus.GOOD)
				goodReportCount++;
			else
				errorReportCount++;
		} catch (Exception e) {
			s_logger.error("Failed to countReports: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Averages only the reports with non-zero throughput, dividing the summed float by
	 * totalReportCount minus invalidReportCount and truncating. For example, throughputs 90, 95
	 * and 0 give 185 / (3 - 1) = 92.
	 */
	public int computeAvgThroughput() {
		
		try {
			if(totalReportCount == 0)
				return 0;
			
			return (int)(totalThroughput / (totalReportCount - invalidReportCount));
		} catch (Exception e) {
			s_logger.error("Failed to compute Avg Throughput: " + ExceptionUtil.getDetails(e));
			return 0;
		}
	}
	
	/**
	 * Adds each type's count onto the current totalProblemCount instead of starting from zero, so
	 * the value is right after the single call that process makes.
	 */
	public int computeProblemCount() {
		try {
			if(gcProblemTypeCount == null || gcProblemTypeCount.size() == 0)
				return 0;
		
			Iterator<GCProblemType> iterator = gcProblemTypeCount.keySet().iterator();
			
			while(iterator.hasNext()) {
				GCProblemType problemType = iterator.next();
				totalProblemCount += gcProblemTypeCount.get(problemType).get();
			}			
			
		} catch (Exception e) {
			s_logger.error("Failed to computeTotalProblemCount: " + ExceptionUtil.getDetails(e));
		}
		
		return totalProblemCount;
	}
	
	/**
	 * WEB gets the GC log text; every other type, including null, gets the API text.
	 */
	public String getReportTypeText() {
		try {
			return reportType == ReportType.WEB ? WEB_REPORTS_TEXT : API_REPORTS_TEXT;
		} catch (Exception e) {
			s_logger.error("Failed to getReportTypeText: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	public ReportType getReportType() {
		return reportType;
	}

	public String getReportTable() {
		return reportTable;
	}

	public int getGoodReportCount() {
		return goodReportCount;
	}

	public int getErrorReportCount() {
		return errorReportCount;
	}

	public Map<GCLogType,AtomicInteger> getGCLogTypeCount() {
		return gcLogTypeCount;
	}

	public Map<GCProblemType, AtomicInteger> getGCProblemTypeCount() {
		return gcProblemTypeCount;
	}
	

	public int getBestThroughput() {
		return bestThroughput;
	}

	public int getPoorThroughput() {
		return poorThroughput;
	}
	
	public int getTotalProblemCount() {
		return totalProblemCount;
	}

	public boolean isEmptyReports() {
		return isEmptyReports;
	}
	
	public int getTotalReportCount() {
		return totalReportCount;
	}

	/**
	 * Any failure, such as a null upload date, yields an empty cell instead of an exception.
	 */
	public static String computeDate(GCReport gcReport, SimpleDateFormat formatter) {
		try {
			return formatter.format(gcReport.getUploadedDate());
		} catch (Exception e) {
			s_logger.error("Failed to computeDate: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Builds a link to the report's share URL with the HTML-escaped original file name as text.
	 * Secured paths lose the marker suffix and gain "&s=t", and API reports also pass through
	 * GCAPIServlet.shareURLSuffix. An invalid file name gives "n/a".
	 */
	public static String computeReportLink(GCReport gcReport, HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		String filePath = null;
		boolean isSecure = false;
		
		try {
			if(StringUtil.isValid(gcReport.getoFileName()) == false)
				return "n/a";
			
			filePath = gcReport.getFilePath();
			
			//Request was secured with AllPrivlieges
			if(filePath.endsWith(ALL_PRIVILEAGES)) {
				isSecure = true;
				filePath = filePath.replace(ALL_PRIVILEAGES, "");
			}
			else
				filePath = gcReport.getFilePath();

			String shareURL = MyGCReportURLGeneratorServlet.generateArchivedDirShareableLink(request, filePath);

			if(gcReport.getReportType() == ReportType.API) 
				shareURL = GCAPIServlet.shareURLSuffix(null, shareURL);
			
			if(isSecure) 
				shareURL = shareURL + "&s=t";
			
			builder.append("<a href=\"")
				.append(shareURL)
				.append("\" target=\"_blank\"><u>")
				.append(StringEscapeUtils.escapeHtml4(gcReport.getoFileName()))
				.append("</u></a>");
			
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to computeReportLink: " + ExceptionUtil.getDetails(e));
			// When the link cannot be built, such as when the file path is null, the escaped file
			// name is still shown, just without a link.
			return StringUtil.isValid(gcReport.getoFileName()) ? StringEscapeUtils.escapeHtml4(gcReport.getoFileName()) : "n/a";
		}
	}

	/**
	 * A null max pause gives "n/a"; otherwise DataFormatter.prettyTime renders the value.
	 */
	public static String computeMaxPauseTime(GCReport gcReport) {
		try {
			Float maxPauseTime = gcReport.getMaxPauseTime();
			if(maxPauseTime == null)
				return "n/a";
			
			return DataFormatter.prettyTime(maxPauseTime);
		} catch (Exception e) {
			s_logger.error("Failed to computeMaxPauseTime: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}
	
	public static String computeAvgPauseTime(GCReport gcReport) {
		try {
			Float avgPauseTime = gcReport.getAvgPauseTime();
			if(avgPauseTime == null)
				return "n/a";
			
			return DataFormatter.prettyTime(avgPauseTime);
		} catch (Exception e) {
			s_logger.error("Failed to computeAvgPauseTime: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}
	
	/**
	 * Appends a percent sign to the raw float text, so 97.5 shows as "97.5%".
	 */
	public static String computeThroughput(GCReport gcReport) {
		try {
			Float throughput = gcReport.getThroughput();
			if(throughput == null)
				return "n/a";
			
			return throughput + "%";
		} catch (Exception e) {
			s_logger.error("Failed to computeThroughput: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}
	
	/**
	 * Escapes the origin for HTML because it is placed straight into a table cell.
	 */
	public static String computeOrigin(GCReport gcReport) {
		try {
			String origin = gcReport.getOrigin();
			if(StringUtil.isValid(origin))
				return StringEscapeUtils.escapeHtml4(origin);
			else
				return "n/a";
		} catch (Exception e) {
			s_logger.error("Failed to computeOrigin: " + ExceptionUtil.getDetails(e));
			return "n/a";
		}
	}


	/**
	 * Builds the same share URL as computeReportLink, then picks an icon and tooltip by status. A
	 * DETECTED_PROBLEMS tooltip shows the number of problems listed on the report.
	 */
	public static String computeStatus(GCReport gcReport, HttpServletRequest request) {
		try {
			ReportStatus status = gcReport.getStatus();
			String filePath = null;
			boolean isSecure = false;
			
			filePath = gcReport.getFilePath();
			
			//Request was secured with AllPrivlieges
			if(filePath.endsWith(ALL_PRIVILEAGES)) {
				isSecure = true;
				filePath = filePath.replace(ALL_PRIVILEAGES, "");
			}
			else
				filePath = gcReport.getFilePath();

			String shareURL = MyGCReportURLGeneratorServlet.generateArchivedDirShareableLink(request, filePath);

			if(gcReport.getReportType() == ReportType.API) 
				shareURL = GCAPIServlet.shareURLSuffix(null, shareURL);
			
			if(isSecure) 
				shareURL = shareURL + "&s=t";
				
			// A null status makes this enum switch throw a NullPointerException, which the catch
			// below turns into the generic "unable to certify" button, the same as a null file
			// path does.
			switch (status) {
			case GOOD:
				return "<a href=\"" +  shareURL + "\" target=\"_blank\"><span class=\"btn btn-simple btn-info btn-icon\"  data-toggle=\"tooltip\" title=\"No Problems detected\"><i class=\"material-icons\">favorite</i></span></a>";
			case DETECTED_PROBLEMS:
				int count = gcReport.getProblems() != null ? gcReport.getProblems().size() : 0;
				return "<a href=\"" +  shareURL + "\" target=\"_blank\"><span class=\"btn btn-simple btn-danger btn-icon\"  data-toggle=\"tooltip\" title=\"" + count +" GC problems Detected\"><i class=\"material-icons\">error</i></span></a>";
			case SHORT_DURATION:
				return "<a href=\"" +  shareURL + "\" target=\"_blank\"><span class=\"btn btn-simple btn-danger btn-icon\"  data-toggle=\"tooltip\" title=\"Too Short Duration, unable to certify\"><i class=\"material-icons\">remove</i></span></a>";
			case FAILED_TO_PARSE:
				return "<a href=\"" +  shareURL + "\" target=\"_blank\"><span class=\"btn btn-simple btn-danger btn-icon\"  data-toggle=\"tooltip\" title=\"Failed to parse\"><i class=\"material-icons\">close</i></span></a>";
			default:
				return "<a href=\"#\" class=\"btn btn-simple btn-danger btn-icon remove\"  data-toggle=\"tooltip\" title=\"unable to certify\"><i class=\"material-icons\">remove</i></a>";
			}
		} catch (Exception e) {
			s_logger.error("Failed to computeStatus: " + ExceptionUtil.getDetails(e));
			return "<a href=\"#\" class=\"btn btn-simple btn-danger btn-icon remove\"  data-toggle=\"tooltip\" title=\"unable to certify\"><i class=\"material-icons\">remove</i></a>";
		}
	}
	
	/**
	 * Reads the report_type parameter and falls back to WEB whenever ReportType.isValid rejects
	 * it.
	 */
	public static ReportType getReportType(HttpServletRequest request) {
		String reportTypeString = request.getParameter("report_type");
		
		if(ReportType.isValid(reportTypeString) == false)
			return ReportType.WEB;
		else
			return ReportType.lineantValueOf(reportTypeString);
	}

	/**
	 * Picks the heading size from the length of the formatted text so long values fit the card:
	 * under 6 characters use h3, under 10 use h4, longer ones use a paragraph.
	 */
	public String getMaxPauseText() {
		try {
			String pauseText = DataFormatter.prettyTime(getMaxPauseTime());
			if(pauseText == null)
				return "<h3 class=\"card-title\"></h3>";
			else if (pauseText.length() < 6)
				return "<h3 class=\"card-title\">"+ pauseText +"</h3>";
			else if (pauseText.length() < 10)
				return "<h4 class=\"card-title\">"+ pauseText +"</h4>";
			else
				return "<p class=\"card-title\">"+ pauseText +"</p>";
		} catch (Exception e) {
			s_logger.error("Failed to build getMaxPauseText(): " + ExceptionUtil.getDetails(e));
			return "<h3 class=\"card-title\"></h3>";
		}
	}
	
	/**
	 * Number of upload chart points aimed for once there are many dates.
	 */
	public static int DATA_POINTS_COUNT = 8;
	public static String CHARTIST_DATE_FORMAT = "MMM d";
	/**
	 * Y-axis max used when a counter is still zero; otherwise the axis gets DEFAULT_INCREMENT of
	 * headroom above the largest count.
	 */
	public static final int DEFAULT_CHARTIS_MAX = 10;
	public static final int DEFAULT_INCREMENT = 2;
	/**
	 * Maximum number of entries kept for the problem and origin charts, matching the six entries
	 * of each legend array.
	 */
	public static final int PROBLEM_COUNT_DATA_POINTS = 6;
	
	/**
	 * Turns a key built by buildDateString back into a label such as "Mar 5". The month index goes
	 * straight back into Calendar.MONTH, so the zero-based value round-trips, and any malformed
	 * key returns an empty string.
	 */
	public static String chartistFriendlyDate(String rawString) {
		try {
		 //expects year,month,day as built by buildDateString
			String[] tokens = rawString.split(",");
			Calendar calendar = Calendar.getInstance();
			
			calendar.set(Calendar.YEAR, Integer.valueOf(tokens[0]));
			calendar.set(Calendar.MONTH, Integer.valueOf(tokens[1]));
			calendar.set(Calendar.DAY_OF_MONTH, Integer.valueOf(tokens[2]));
			SimpleDateFormat formatter = new SimpleDateFormat(CHARTIST_DATE_FORMAT);
			return formatter.format(calendar.getTime());
			
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Emits one JavaScript object per date, each followed by a comma. The AtomicInteger's text
	 * form gives the count and the raw key becomes new Date(year,month,day) arguments.
	 */
	public String buildUploadCountGraphChartistJSON() { 
		try {
			Set<String> dateSet = reportCountByDate.keySet();
			StringBuilder builder = new StringBuilder();
			
			// With fewer than DATA_POINTS_COUNT dates every date is emitted.
			if(dateSet.size() < DATA_POINTS_COUNT) {
				for(String pair : dateSet) 
					builder.append("{y:" + reportCountByDate.get(pair) + ", markerColor: 'white', x: new Date("+ pair +")},");
				
			} else {
				// Otherwise it samples with stride round(size / 8), which is at least 1 here
				// because the size is at least 8. For example, 20 dates give round(2.5) = 3, so
				// indexes 0, 3, 6 and so on up to 18 are emitted, plus the last index 19 so the
				// line reaches the newest date.
				int midPoint = Math.round((float)dateSet.size() / (float)DATA_POINTS_COUNT); 
				int counter = 0;
				for(String pair : dateSet) {
					if(counter % midPoint == 0 || counter == (dateSet.size()) -1 || counter == 0) 
						builder.append("{y:" + reportCountByDate.get(pair) + ", markerColor: 'white', x: new Date("+ pair +")},");
					
					counter++;
				}
			}
			
			return builder.toString();
			
		} catch (Exception e) {
			s_logger.error("Failed to buildUploadCountGraphChartistJSON: " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Zero means no problem was counted, so the default axis max of 10 is used; otherwise the
	 * largest per-type count plus 2. For example, 7 gives 9.
	 */
	public int computeGCProblemTypeChartistMax() { 
		try {
			if(gcProblemTypeChartistMax == 0)
				return DEFAULT_CHARTIS_MAX;
			else
				return gcProblemTypeChartistMax + DEFAULT_INCREMENT;
		} catch (Exception e) {
			return DEFAULT_CHARTIS_MAX;
		}
	}

	/**
	 * Same rule for the upload chart, based on the largest per-date value.
	 */
	public int computeGCUploadCountChartistMax() { 
		try {
			if(gcUploadCountChartistMax == 0)
				return DEFAULT_CHARTIS_MAX;
			else
				return gcUploadCountChartistMax + DEFAULT_INCREMENT;
		} catch (Exception e) {
			return DEFAULT_CHARTIS_MAX;
		}
	}

	/**
	 * Legend markers used by index order, one per chart entry.
	 */
	public static final String[] LEGENDS = new String[] {
		"<i class=\"fa fa-circle text-info\"></i> ",
		"<i class=\"fa fa-circle text-danger\"></i> ",
		"<i class=\"fa fa-circle text-warning\"></i> ",
		"<i class=\"fa fa-circle text-primary\"></i> ",
		"<i class=\"fa fa-circle text-success\"></i> ",
		"<i class=\"fa fa-circle text-gray\"></i> "
		
	};
		
	public static final String[] ORIGIN_LEGENDS = new String[] {
		"<i class=\"fa fa-circle text-yellow\"></i> ",
		"<i class=\"fa fa-circle text-danger\"></i> ",
		"<i class=\"fa fa-circle text-warning\"></i> ",
		"<i class=\"fa fa-circle text-primary\"></i> ",
		"<i class=\"fa fa-circle text-success\"></i> ",
		"<i class=\"fa fa-circle text-gray\"></i> "
	};
		
	/**
	 * Turns each problem type's count into a rounded share of totalProblemCount. For example,
	 * counts 3 and 1 out of 4 give 75 and 25. The list is sorted by share in descending order, cut
	 * to the top six, and cached, so later changes to the map do not affect it.
	 */
	public List<Pair<String,Integer>> computeProblemCountGraphDataPoints() {
		try {
			if(gcProblemTypeCount == null || gcProblemTypeCount.size() == 0)
				return null;
		
			if(pcGraphDataPoints != null) 
				return pcGraphDataPoints;
			
			pcGraphDataPoints = new ArrayList<Pair<String,Integer>>();
			Set<GCProblemType> keySet = gcProblemTypeCount.keySet();
			
			for(GCProblemType gcProblemType : keySet) {
				int percentage = Math.round((float)gcProblemTypeCount.get(gcProblemType).get() / (float)totalProblemCount * 100);
				pcGraphDataPoints.add(Pair.of(gcProblemType.getDisplayText(), percentage));
			}			

			Collections.sort(pcGraphDataPoints, new Comparator<Pair<String,Integer>>() {
				@Override
				public int compare(Pair<String,Integer> p1, 	Pair<String,Integer> p2) {
					return  p1.getValue() > p2.getValue() ? -1 : 1;
				}
			});
			
			if(pcGraphDataPoints.size() > PROBLEM_COUNT_DATA_POINTS) 
				pcGraphDataPoints = pcGraphDataPoints.subList(0, PROBLEM_COUNT_DATA_POINTS);
			 
			return pcGraphDataPoints;
			
		} catch (Exception e) {
			s_logger.error("Failed to problemCountGraphDataPoints(): " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Runs the point computation first so the cache is filled. With shares 75 and 25 it returns
	 * labels: ['75%','25%',],series: [75, 25, ]. The labels hold the percentages, not the type
	 * names; the names go into the legend.
	 */
	public String problemCountChartistJson() {		
		try {
			computeProblemCountGraphDataPoints();
			
			if(pcGraphDataPoints == null || pcGraphDataPoints.size() == 0)
				return "";
			
			 StringBuilder builder = new StringBuilder();
			 StringBuilder labelsBuilder = new StringBuilder("labels: [");
			 StringBuilder seriesBuilder = new StringBuilder("series: [");
			 
			 for(Pair<String,Integer> pcGraphDataPoint : pcGraphDataPoints) {
				 labelsBuilder.append("'" + pcGraphDataPoint.getValue() +"%',"); 
				 seriesBuilder.append(pcGraphDataPoint.getValue() +", ");
			 }
			 
			 labelsBuilder.append("],");
			 seriesBuilder.append("]");
			 return builder.append(labelsBuilder).append(seriesBuilder).toString();
		
		} catch (Exception e) {
			s_logger.error("Failed to generate gcLogTypeJson(): " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Uses the cached problem points so the legend order matches the chart series.
	 */
	public String problemCountChartistLegends() {		
		try {
			computeProblemCountGraphDataPoints();
			return buildChartistLegends(pcGraphDataPoints);
		} catch (Exception e) {
			s_logger.error("Failed to generate problemCountChartistLegends(): " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	/**
	 * Emits one object per origin with its raw count and the origin name escaped for a JavaScript
	 * string, separated by commas. For example, two reports with no origin give { y: 2,
	 * legendText: "n/a", label: "n/a"}.
	 */
	public String originJson() {	
		try {
			if(originCount == null || originCount.size() == 0)
				return "";
		
			StringBuilder builder = new StringBuilder();
			 Set<String> origins = originCount.keySet();
			 boolean isFirstElement = Boolean.TRUE;
			 
			 for(String origin : origins) {
				 if(isFirstElement == false)
					 builder.append(",");
				 
				 int count = originCount.get(origin) != null ? originCount.get(origin).get() : 0;
				 
				 builder.append("{ y: " + (count) + ", ")
				 	.append(" legendText: \"" + StringEscapeUtils.escapeEcmaScript(origin) + "\", label: \""+ StringEscapeUtils.escapeEcmaScript(origin) +"\"}");
				 
				 isFirstElement = Boolean.FALSE;
			 }
			 
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to generate gcLogTypeJson(): " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	/**
	 * Same scheme as the problem points, but each origin's share is taken of totalReportCount. For
	 * example, 3 of 4 reports from one origin give 75. The result is cached in
	 * originGraphDataPoints after the first call.
	 */
	public List<Pair<String,Integer>> computeOriginCountGraphDataPoints() {
		try {
			if(originCount == null || originCount.size() == 0)
				return null;
		
			if(originGraphDataPoints != null) 
				return originGraphDataPoints;
			
			originGraphDataPoints = new ArrayList<Pair<String,Integer>>();
			Set<String> keySet = originCount.keySet();
			
			for(String origin : keySet) {
				int percentage = Math.round((float)originCount.get(origin).get() / (float)totalReportCount * 100);
				originGraphDataPoints.add(Pair.of(origin, percentage));
			}			

			Collections.sort(originGraphDataPoints, new Comparator<Pair<String,Integer>>() {
				@Override
				public int compare(Pair<String,Integer> p1, 	Pair<String,Integer> p2) {
					return  p1.getValue() > p2.getValue() ? -1 : 1;
				}
			});
			
			if(originGraphDataPoints.size() > PROBLEM_COUNT_DATA_POINTS) 
				originGraphDataPoints = originGraphDataPoints.subList(0, PROBLEM_COUNT_DATA_POINTS);
			 
			return originGraphDataPoints;
			
		} catch (Exception e) {
			s_logger.error("Failed to problemCountGraphDataPoints(): " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	
	/**
	 * Builds the labels and series text from the cached origin shares in the same format as
	 * problemCountChartistJson.
	 */
	public String originCountChartistJson() {		
		try {
			computeOriginCountGraphDataPoints();
			
			if(originGraphDataPoints == null || originGraphDataPoints.size() == 0)
				return "";
			
			 StringBuilder builder = new StringBuilder();
			 StringBuilder labelsBuilder = new StringBuilder("labels: [");
			 StringBuilder seriesBuilder = new StringBuilder("series: [");
			 
			 for(Pair<String,Integer> originGraphDataPoint : originGraphDataPoints) {
				 labelsBuilder.append("'" + originGraphDataPoint.getValue() +"%',"); 
				 seriesBuilder.append(originGraphDataPoint.getValue() +", ");
			 }
			 
			 labelsBuilder.append("],");
			 seriesBuilder.append("]");
			 return builder.append(labelsBuilder).append(seriesBuilder).toString();
		
		} catch (Exception e) {
			s_logger.error("Failed to generate originCountChartistJson(): " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	/**
	 * Uses ORIGIN_LEGENDS so the origin chart's first marker colour differs from the problem
	 * chart's.
	 */
	public String originCountChartistLegends() {		
		try {
			computeOriginCountGraphDataPoints();
			return buildChartistLegends(originGraphDataPoints, ORIGIN_LEGENDS);
		} catch (Exception e) {
			s_logger.error("Failed to generate originCountChartistLegends(): " + ExceptionUtil.getDetails(e));
			return "";
		}
	}
	
	/**
	 * Uses the default LEGENDS markers.
	 */
	public static String  buildChartistLegends(List<Pair<String,Integer>> graphDataPoints) {
		return buildChartistLegends(graphDataPoints, LEGENDS);
	}

	/**
	 * Pairs the marker at each position with the escaped entry name. The lists built in this class
	 * hold at most six entries, so the index stays within the six-entry legend arrays.
	 */
	public static String  buildChartistLegends(List<Pair<String,Integer>> graphDataPoints, String[] legends) {
		if(graphDataPoints == null || graphDataPoints.size() == 0)
			return "";
		
		int counter = 0;
		
		StringBuilder builder = new StringBuilder();
		
		for(Pair<String,Integer> graphDataPoint : graphDataPoints) {
			builder.append(legends[counter] + StringEscapeUtils.escapeHtml4(graphDataPoint.getKey()) + " ");
			
			if(counter > DATA_POINTS_COUNT)
				counter = DATA_POINTS_COUNT;
			else
				counter++;
		}
		
		return builder.toString();
	}

	/**
	 * Returns CodecUtil.base64Encode of a valid id, and null for an invalid one.
	 */
	private String getEncodedId(String reportId) {
		if(StringUtil.isValid(reportId))
			return CodecUtil.base64Encode(reportId);
		else
			return null;
	}

	public Map<String, AtomicInteger> getReportCountByDate() {
		return reportCountByDate;
	}

	/**
	 * Raw largest per-type problem count, without the axis headroom that
	 * computeGCProblemTypeChartistMax adds.
	 */
	public int getGCroblemTypeChartistMax() {
		return gcProblemTypeChartistMax;
	}

	/**
	 * The setters below replace values that process computed. Because the graph points are cached
	 * after their first computation, a map set afterwards does not change points that are already
	 * built.
	 */
	public void setTotalReportCount(int totalReportCount) {
		this.totalReportCount = totalReportCount;
	}

	public void setTotalProblemCount(int totalProblemCount) {
		this.totalProblemCount = totalProblemCount;
	}

	public void setOriginCount(Map<String, AtomicInteger> originCount) {
		this.originCount = originCount;
	}

	public void setReportCountByDate(Map<String, AtomicInteger> reportCountByDate) {
		this.reportCountByDate = reportCountByDate;
	}

	public void setProblemTypeCount(Map<GCProblemType, AtomicInteger> gcProblemTypeCount) {
		this.gcProblemTypeCount = gcProblemTypeCount;
	}

	/**
	 * Largest max pause across the counted reports, or 0 when none had one; getMaxPauseText
	 * formats it.
	 */
	public float getMaxPauseTime() {
		return maxPauseTime;
	}

	
}
