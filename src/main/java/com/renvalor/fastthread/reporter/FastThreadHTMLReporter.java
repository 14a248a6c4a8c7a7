/*
 * Builds the HTML fragments, chart data snippets and d3 tree scripts for the thread dump report
 * pages. Each analysed dump is stored as an AnalysisResult in the HTTP session under a key made
 * from its numeric id. Most public methods that take an int id fetch that result through getResult
 * and then pass it to a static builder, or to an overload that takes the result directly so other
 * callers can render without a session. Findings are registered through
 * ProblemPrinter.addProblemCount, using descriptions from PCDescriptionFactory, and the returned
 * markup is placed inside the fragment. Many builders catch any exception, log it and return
 * fallback text, so a single broken section does not stop the page from rendering.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.DataFormatter;
import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.GCThreadType;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.StackSize;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.fastthread.util.ThreadUtilFinalize;
import com.renvalor.framework.entity.Severity;
import com.renvalor.framework.tree.DepthFirstBranchTraverser;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The report methods at the end of the class produce no file output. Rendering is driven by page
 * code that calls the per-section methods one by one, each with a dump id.
 */
public class FastThreadHTMLReporter extends BaseFastThreadReporter {
	private static final Logger s_logger = LogManager.getLogger(FastThreadHTMLReporter.class);

	/**
	 * Set only by the one-argument constructor. Every instance method that takes an int dump id
	 * reads from this session, so an instance built with the no-argument constructor can use only
	 * the overloads that take an AnalysisResult or plain lists.
	 */
	private HttpSession session;

	public static final String NO_CONTENT = "";
	public static final Object SPACE = " ";
	public static final String LOB = "<hr/>";
	public static final String DELIMITER = " - ";
	public static final String COMMA = ", ";
	/**
	 * Returned by newLine(). Because newLine() is static, the string constants further down can
	 * append it inside their own initializers.
	 */
	public static final String NEW_LINE = "<br/>";
	public static final String ARROW = " <--- ";
	public static final String HTML_END = "</body></html>";

	/**
	 * Default target passed on by report(AnalysisResult).
	 */
	public static final String REPORT_PATH = "c:/workspace/tmp/threadDump-report.html";
	public static final String TRANSITIVE_REPORT_PATH = "c:/workspace/tmp/transitive";
	public static final String TRANSITIVE_JSON_PATH = "C:/servers/apache-tomcat-7.0.55/webapps/docs/tree";
	public static final String TRANSITIVE_URL_PATH = "http://localhost:8080/docs/tree";

	/**
	 * Value of the state query parameter in the single summary row that toAthleteContent adds for
	 * JVM threads that are really running.
	 */
	public static final String REAL_RUNNABLE_JVM_THREADS = "rrjvmthreads";

	public static final String DUMP = "Dump ";
	/**
	 * These three values drive getDisplayCount: show 80 percent of the groups, but at least 6 (or
	 * every group when there are fewer) and at most 10.
	 */
	public static final float DISPLAY_PERCENTAGE = 80f;
	public static final float MIN_COUNT = 6f;
	public static final float MAX_COUNT = 10f;
	/**
	 * computeSeverity needs more than this many threads in a group, so 6 or more, for the DANGER
	 * verdict on BLOCKED threads in a dump that was not forced and for the socket-read warning.
	 */
	public static final int BLOCKED_THREAD_COUNT_THRESHOLD = 5;

	/**
	 * These four are static but not final. Assigning to one anywhere changes every later call to
	 * computeSeverity, where they act as percentages of the dump's total thread count and as the
	 * minimum total size.
	 */
	public static int MIN_THREADS_THRESHOLD_PERCENTAGE = 10; // do not alter these values.
	public static int MAX_THREADS_THRESHOLD_PERCENTAGE = 80; // do not alter these values.
	public static int PERCENTAGE_70_THRESHOLD = 70; // do not alter these values.
	/**
	 * When a dump has fewer threads than this, computeSeverity returns NONE before any of the
	 * RUNNABLE, WAITING or TIMED_WAITING checks.
	 */
	public static int TOTAL_THREADS_THRESHOLD = 200; // do not alter these values.
	/**
	 * Passed as the constructor argument of DepthFirstBranchTraverser in toTransitiveLocksContent.
	 */
	public static final int LIMIT = 2; // do not alter these values. 

	public static final String NO_CIRCULAR_DEADLOCKS = "<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>No Complex Deadlocks found" + newLine();
	/**
	 * The three prefixes differ only in the panel colour class. Each ends with an open 'huge' div,
	 * which buildGCBox fills with the thread count and then closes with GC_BOX_SUFFIX.
	 */
	public static final String GC_BOX_GREEN_PREFIX = "<div class='col-sm-3'><div class='panel panel-green'><div class='panel-heading'><div class='row'><div class='col-xs-3'><i class='fa fa-trash-o fa-4x'></i></div><div class='col-xs-9 text-right'><div class='huge'>";
	public static final String GC_BOX_YELLOW_PREFIX = "<div class='col-sm-3'><div class='panel panel-yellow'><div class='panel-heading'><div class='row'><div class='col-xs-3'><i class='fa fa-trash-o fa-4x'></i></div><div class='col-xs-9 text-right'><div class='huge'>";
	public static final String GC_BOX_RED_PREFIX = "<div class='col-sm-3'><div class='panel panel-red'><div class='panel-heading'><div class='row'><div class='col-xs-3'><i class='fa fa-trash-o fa-4x'></i></div><div class='col-xs-9 text-right'><div class='huge'>";

	public static final String GC_BOX_SUFFIX = "</div><div>GC threads</div></div></div></div>";
	public static final String GC_BOX_FOOTER = "<div class='panel-footer'><span class='pull-left'></span><span class='pull-right'></span><div class='clearfix'></div></div></div></div>";
	public static final String GC = "gc";
	public static final String NO_DEADLOCK_FOUND = "<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>No Deadlock found" + newLine();
	public static final String ONLY_SUBSET_RUNNING = " threads </span> in RUNNABLE state. But only <span class='alert_text'>";

	/**
	 * These are shared StringBuilder instances, and toAthleteContent returns them as they are. A
	 * caller that appends to the returned builder changes the constant for every later report.
	 */
	public static final StringBuilder NO_CPU_CONSUMING_METHODS = new StringBuilder("<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>None");
	public static final StringBuilder NOT_REPORTED = new StringBuilder("Not Reported");

	/**
	 * Stylesheet for tree nodes and links, plus the d3 script include, placed ahead of the tree
	 * scripts.
	 */
	public static final String TRANSITIVE_HTML_START = "<style> \n \n"
			+ ".node circle { \n"
			+ "  fill: #fff; \n"
			+ "  stroke: steelblue; \n"
			+ "  stroke-width: 1.5px; \n"
			+ "} \n \n"
			+ ".node { \n"
			+ "  font: 10px sans-serif; \n"
			+ "} \n \n"
			+ ".link { \n"
			+ "  fill: none; \n"
			+ "  stroke: #ccc; \n"
			+ "  stroke-width: 1.5px; \n"
			+ "} \n \n"
			+ "</style> \n"
			+ "<script src=\"C:/eclipse-workspace/renvalor/webroot/assets/d3/d3.min.js\"></script> \n";

	/**
	 * Ends inside the opening quote of a d3.json call, so the JSON URL has to be written between
	 * this and TRANSITIVE_HTML_NODE_END. The $HEIGHT$ placeholder still needs replacing, as
	 * buildTransitiveNodeString does for its own copy of this script.
	 */
	public static final String TRANSITIVE_HTML_NODE_START = "<script> \n \n"
			+ "var width = 960, \n" 
			+ "    height = $HEIGHT$; \n \n"
			+ "var tree = d3.layout.tree() \n"
			+ "    .size([height, width - 160]); \n \n"
			+ "var diagonal = d3.svg.diagonal() \n"
			+ "    .projection(function(d) { return [d.y, d.x]; }); \n \n"
			+ "var chart1 = d3.select(\"body\").append(\"svg\") \n"
			+ "    .attr(\"width\", width) \n"
			+ "    .attr(\"height\", height) \n"
			+ "  .append(\"g\") \n"
			+ "    .attr(\"transform\", \"translate(40,0)\"); \n \n" 
			+"d3.json(\"";
    
	/**
	 * Closes the d3.json URL string and lays out the loaded tree. Nodes that have children get
	 * their label on the left, with end anchoring, and leaves get it on the right.
	 */
	public static final String TRANSITIVE_HTML_NODE_END = "\", function(error, json) { \n"
			 + "  var nodes = tree.nodes(json), \n"
			 + "      links = tree.links(nodes); \n \n"
			 + "  var link = chart1.selectAll(\"path.link\") \n"
			 + "      .data(links) \n"
			 + "    .enter().append(\"path\") \n"
			 + "      .attr(\"class\", \"link\") \n"
			 + "      .attr(\"d\", diagonal); \n \n"
			 + "  var node = chart1.selectAll(\"g.node\") \n"
			 + "      .data(nodes) \n"
			 + "    .enter().append(\"g\") \n"
			 + "      .attr(\"class\", \"node\") \n"
			 + "      .attr(\"transform\", function(d) { return \"translate(\" + d.y + \",\" + d.x + \")\"; }) \n \n"
			 + "  node.append(\"circle\") \n"
			 + "      .attr(\"r\", 4.5); \n \n"
			 + "  node.append(\"text\") \n"
			 + "      .attr(\"dx\", function(d) { return d.children ? -8 : 8; }) \n"
			 + "      .attr(\"dy\", 3) \n"
			 + "      .attr(\"text-anchor\", function(d) { return d.children ? \"end\" : \"start\"; }) \n"
			 + "      .text(function(d) { return d.name; }); \n"
			 + "}); \n \n"
			 + "d3.select(self.frameElement).style(\"height\", height + \"px\"); \n \n"
			 + "</script>\n";

	public static final String NO_TRANSITIVE_BLOCKS_FOUND = "<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>No transitive blocks found";

	/**
	 * Closes the data array, the series and the chart configuration object, all opened by markup
	 * emitted elsewhere. It then calls render() and adds the 500px container div that the chart
	 * draws into.
	 */
	public static final String THREAD_STATES_HTML_END = "\t\t\t]" + 
			"\t}" + 
			"\t]" + 
			"\t});" + 
			"\tchart.render();" + 
			"}" + 
			"</script><div id=\"threadStatesChartContainer\" style=\"height: 500px; width: 100%;\"></div>";

	public static final String SERIOUS_PROBLEM = "Serious problem discovered. ";
	public static final String EXAMINE_ST = "Examine stack trace.";
	public static final String SUSPECT_PROBLEM = "May or may not be a problem. ";

	public FastThreadHTMLReporter() {

	}

	/**
	 * Use this constructor whenever the int-id methods are needed, because they read the per-dump
	 * results from this session.
	 */
	public FastThreadHTMLReporter(HttpSession session) {
		this.session = session;
	}

	public AnalysisResult getResult(int threadDumpId) {
		return getResult(session, threadDumpId);
	}

	/**
	 * Reads the session attribute "fastThreadAnalysisResult" followed by the id, so dump 3 uses
	 * the key "fastThreadAnalysisResult3". It returns null when nothing is stored under that key.
	 * Callers in this class mostly call methods on the result straight away, so they assume it
	 * exists.
	 */
	public static AnalysisResult getResult(HttpSession session, int threadDumpId) {
		Object obj = session.getAttribute("fastThreadAnalysisResult" + threadDumpId);

		return (AnalysisResult) obj;
	}

	public boolean priorityExist(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadPriorityHTMLBuilder.priorityExist(result);
	}

	public StringBuilder toPriorityContent(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadPriorityHTMLBuilder.toPriorityContent(result);
	}

	/**
	 * Builds a dump label such as "Dump 2 @ " followed by the short timestamp. It falls back to
	 * "Dump 2" when the timestamp is null, or when reading it throws, for example because the
	 * result has no thread dump.
	 */
	public static String tdName(AnalysisResult result, int counter) {
		try {
			String timestamp = result.getThreadDump().getTimestampShortString();

			if (timestamp == null) {
				return DUMP + counter;
			}

			return new StringBuilder(DUMP).append(counter).append(" @ ").append(timestamp).toString();
		} catch(Exception e) {
			return DUMP + counter;
		}
	}

	/**
	 * Renders one problem description picked by the "pc" request parameter, which is parsed as an
	 * integer problem number. The description comes from the pattern builder of a single-dump
	 * result, or else from the comparative builder of a multi-dump result. A missing parameter
	 * returns NO_CONTENT. Any other failure, such as a non-numeric token or neither result being
	 * given, is logged and also yields NO_CONTENT.
	 */
	public static String getProblemStatement(AnalysisResult result, MultiDumpAnalysisResult multiDumpAnalysisresult, HttpServletRequest request) {
		try {
			String tokenNumber = request.getParameter("pc");

			if (!StringUtil.isValid(tokenNumber)) {
				return NO_CONTENT;
			}

			ProblemCountDescription pcDescription = null;

			// When both results are supplied, the single-dump result takes precedence.
			if (result != null) {
				PatternsHTMLBuilder patternsHTMLBuilder = result.getHtmlContent();
				pcDescription = patternsHTMLBuilder.pc.getProblemDescription(Integer.valueOf(tokenNumber));
			} else if (multiDumpAnalysisresult != null) {
				PatternsComparativeHTMLBuilder patternsHTMLBuilder = multiDumpAnalysisresult.getComparativeHtmlContent();
				pcDescription = patternsHTMLBuilder.pc.getProblemDescription(Integer.valueOf(tokenNumber));
			}

			// DANGER selects the red bg-danger template. Every other severity, WARNING included,
			// gets the amber bg-warning template.
			String content = (pcDescription.getSeverity() == Severity.DANGER)
					? "<div id=\"REF_TOKEN\"><p class=\"bg-danger\"><i class=\"fa fa-times-circle fa-2x\" style=\"color:red\" data-target=\"#REF_TOKEN\"></i> PROBLEM_TEXT</p></div>"
					: "<div id=\"REF_TOKEN\"><p class=\"bg-warning\"><i class=\"fa fa-exclamation-triangle fa-2x\" style=\"color:#EEA236\" data-target=\"#WARNING_REF_TOKEN\"></i> PROBLEM_TEXT</p></div>";

			// Only PROBLEM_TEXT is substituted. The REF_TOKEN markers stay in the markup
			// literally, and the description text is inserted without escaping.
			return content.replace("PROBLEM_TEXT", pcDescription.getDetailedDescription());
		} catch(Exception e) {
			s_logger.error("Failed to getProblemStatement: " + ExceptionUtil.getDetails(e));
			return NO_CONTENT;
		}
	}

	public boolean daemonStatusExist(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadDaemonHTMLBuilder.daemonStatusExist(result);
	}

	public StringBuilder toDaemonStatusContent(int threadDumpId, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadDaemonHTMLBuilder.toDaemonStatusContent(result, threadDumpId, request);
	}

	/**
	 * Like the other int-id delegates below, these call methods on the stored result directly, so
	 * a dump id with no session entry ends in an exception rather than empty output.
	 */
	public String threadDaemonJSON(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadDaemonHTMLBuilder.threadDaemonJSON(result.getThreadsDaemonStatus());
	}

	public String threadDaemonColorset(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadDaemonHTMLBuilder.threadDaemonColorset(result.getThreadsDaemonStatus());
	}

	public boolean threadGroupExist(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadGroupHTMLBuilder.threadGroupExist(result);
	}

	public StringBuilder toThreadGroupContent(int threadDumpId, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadGroupHTMLBuilder.toThreadGroupContent(result, threadDumpId, request);
	}

	public String threadGroupJSON(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadGroupHTMLBuilder.threadGroupJSON(result.getThreadGroups());
	}

	public String threadGroup3DJSON(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadGroupHTMLBuilder.threadGroup3DJSON(result.getThreadGroups());
	}

	public String threadGroup3DLegends(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadGroupHTMLBuilder.threadGroup3DLegends(result.getThreadGroups());
	}

	// heap stats
	public Boolean heapStatsExists(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		// False when either the thread dump or its heap stats are missing. getHeapStats and
		// toHeapStatsContent below assume this returned true.
		return result.getThreadDump() == null || result.getThreadDump().getHeapStats() == null ? false : true;
	}

	public JVMHeapStats getHeapStats(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return result.getThreadDump().getHeapStats();
	}

	public String toHeapStatsContent(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return HeapStatsHTMLBuilder.toHeapStatsContent(result.getThreadDump().getHeapStats());
	}

	public Boolean weblogicThreadStatesExist(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		// True only when the state list is non-null and has at least one entry.
		return result.getWeblogicThreadStates() == null || result.getWeblogicThreadStates().size() <= 0 ? false : true;
	}

	public StringBuilder toWeblogicThreadStatesContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		String dumpId = String.valueOf(threadDumpId);

		return ThreadCountHTMLBuilder.toWeblogicThreadStatesContent(result.getWeblogicThreadStates(), dumpId, pc, request);
	}

	public StringBuilder buildLengthyContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);

		return buildLengthyContent(result, String.valueOf(threadDumpId), pc, request);
	}

	/**
	 * Renders only the lengthy thread groups of the result. The dump id is passed as text so the
	 * group links can carry it.
	 */
	public StringBuilder buildLengthyContent(AnalysisResult result, String threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return LengthyHTMLBuilder.toLengthyThreadsContent(result.getLengthyThreads(), threadDumpId, pc, request);
	}

	public String lengthyThreadsJSON(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		// Reuses the thread-state pie data format, so each group's y value is its percentage of
		// all threads in the lengthy groups, not an absolute count.
		return threadStatesJSON(result.getLengthyThreads(), false);
	}

	public String lengthyThreadsColorset(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return lengthyThreadsColorset(result.getLengthyThreads());
	}

	/**
	 * Emits a chart colour set registered as "colorset-portfolio", with one colour per group in
	 * list order. A group whose type does not map to one of the four stack-size bands adds no
	 * colour, so later colours shift onto earlier data points. Null or empty input returns an
	 * empty string, so no colour set is registered.
	 */
	public static String lengthyThreadsColorset(List<SameTypeThreads> lengthyThreads) {
		StringBuilder builder = new StringBuilder();

		if (lengthyThreads == null || lengthyThreads.size() == 0) {
			return builder.toString();
		}

		builder.append("CanvasJS.addColorSet(\"colorset-portfolio\", [");

		for (SameTypeThreads sameTypeThreads : lengthyThreads) {
			List<FThread> threads = sameTypeThreads.getThreads();
			String stackSizeString = sameTypeThreads.getType();

			// Bands range from red for stacks over two hundred frames down to blue for fewer than
			// ten. Each entry keeps a trailing comma, and the array literal is closed right after
			// the loop.
			switch (StackSize.fromString(stackSizeString)) {
			case MORE_THAN_TWO_HUNDRED:
				builder.append("\"#D9534F\",");
				break;
			case BETWEEN_HUNDRED_TWO_HUNDRED:
				builder.append("\"#1AA89C\",");
				break;
			case BETWEEN_TEN_HUNDRED:
				builder.append("\"#E28E41\",");
				break;
			case LESS_THAN_TEN:
				builder.append("\"#337AB7\",");
				break;
			default:
				break;
			}
		}

		builder.append("]); ");

		return builder.toString();
	}

	public StringBuilder buildResourceConsumptionContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);

		return buildResourceConsumptionContent(result, threadDumpId, pc, request);
	}

	public StringBuilder buildResourceConsumptionContent(AnalysisResult result, int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		return ThreadResourcesConsumptionHTMLBuilder.toTableContent(result, threadDumpId, pc, request);
	}

	public String toResourceConsumptionCPUJson(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadResourcesConsumptionHTMLBuilder.cpuGraphJson(result);
	}

	public String toResourceConsumptionMemJson(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadResourcesConsumptionHTMLBuilder.memGraphJson(result);
	}

	public StringBuilder toThreadCount(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadCountHTMLBuilder.toThreadCount(result.getThreadDump());
	}

	public StringBuilder toThreadCountConent(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return ThreadCountHTMLBuilder.toThreadCountConent(result.getThreadDump());
	}

	/**
	 * Works out how many groups to list. Examples: 5 groups give round(4.0) = 4, which is raised
	 * to min(5, 6) = 5. 9 groups give round(7.2) = 7. 20 groups give 16, which is capped to 10. 0
	 * groups give 0. The result is a float, and loops compare an int counter against it.
	 */
	public static float getDisplayCount(int threadCount) {
		// DISPLAY_PERCENTAGE / 100 is float division, giving 0.8. Math.round then returns an int,
		// which is widened back to float.
		float displayCount = Math.round(threadCount * (DISPLAY_PERCENTAGE / 100));
		// at least six should be printed
		if (displayCount < MIN_COUNT) {
			displayCount = Math.min(threadCount, MIN_COUNT);
		}

		// at the most ten should be printed
		if (displayCount > MAX_COUNT) {
			displayCount = MAX_COUNT;
		}

		return displayCount;
	}

	/**
	 * Builds a table of method groups, each with its thread count, method name and share of all
	 * threads in the dump. Rows cover the first getDisplayCount entries in list order, so the
	 * caller's ordering decides which methods appear. Null or empty input returns an empty
	 * builder. Any exception is logged, and an empty builder is returned in place of a partial
	 * table.
	 */
	public StringBuilder toTopMethodsContent(ThreadDump threadDump, List<SameTypeThreads> sameMethodThreads, String dumpId, ProblemPrinter pc, HttpServletRequest request) {
		try {
			if (sameMethodThreads == null || sameMethodThreads.size() == 0) {
				return new StringBuilder();
			}

			StringBuilder builder = new StringBuilder("<table id='customers'><tr><th width='15%'>Thread Count</th><th width='70%'>Method</th><th width='15%'>Percentage</th></tr>");

			float displayCount = getDisplayCount(sameMethodThreads.size());

			for (int counter = 0; counter < displayCount; counter++) {
				builder.append("<tr>");

				SameTypeThreads sameMethodThreadsObj = sameMethodThreads.get(counter);
				List<FThread> threads = sameMethodThreadsObj.getThreads();
				String methodName = sameMethodThreadsObj.getType();
				// The percentage is relative to every thread in the dump, not to the threads
				// inside these groups. For example, 12 threads out of 150 gives round(8.0) = 8.
				int percentage = getPercentage(threads.size(), threadDump.getThreads().size());

				// A missing or blank method type is shown as the word "method" so the cell is
				// never empty.
				if (!StringUtil.isValid(methodName)) {
					methodName = "method";
				}

				builder.append("<td>" + threads.size() + " threads ");
				String percentageString = "" + percentage;

				// Values under 10 are padded with a non-breaking space, so one-digit and two-digit
				// percentages line up in the column.
				if (percentage < 10) {
					percentageString = "&nbsp;" + percentage;
				}

				builder.append("</td><td>" + escapeHtml(methodName) + ".<br/><span style='underline;font-size: 70%;'>"
						+ " To see stack trace <a href=\"threads.jsp?" + "traceId" + "=" + sameMethodThreadsObj.getId() + "&" + "dumpId=" + dumpId +"&type=tm"+ ReportURL.ycParam(request)+"\" target=\"_blank\">" + " <u>click here.</u></a></span>"
						+ "</td>");

				// The spacer image width is set to the percentage, so the bar is as many pixels
				// wide as the share. For example, 45% draws a 45-pixel bar.
				builder.append("<td>" + percentageString + "% <img src=\"assets\\images\\spacer.gif\" width=\""
						+ percentage + "\" height=\"18\" alt=\"" + percentage + "%\" style=\"background:#E28E41;\" data-toggle=\"tooltip\" title=\"" + percentage + "%\">" + "</td>")
						.append("</tr>");
			}

			builder.append("</table>");

			return builder;
		} catch(Exception e) {
			s_logger.error("Failed to build toTopMethodsContent: " + ExceptionUtil.getDetails(e));
			return  new StringBuilder();
		}
	}

	public StringBuilder toTopMethodsContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);

		ThreadDump threadDump = result.getThreadDump();
		List<SameTypeThreads> sameMethodThreads = result.getSameMethodThreads();

		String dumpId = String.valueOf(threadDumpId);

		return toTopMethodsContent(threadDump, sameMethodThreads, dumpId, pc, request);
	}

	public StringBuilder toTopMethodsContent(AnalysisResult result, ThreadDump threadDump, ProblemPrinter pc, HttpServletRequest request) {
		List<SameTypeThreads> sameMethodThreads = result.getSameMethodThreads();
		// No dump id is available here, so null is passed and the stack trace links are built
		// without a real dump id.
		return toTopMethodsContent(threadDump, sameMethodThreads, null, pc, request);
	}
	

	/**
	 * Classifies a group of threads that share a stack trace, judging by the state of its first
	 * thread. When a rule matches, it appends that rule's problem description to the builder and
	 * returns the severity. The branches are checked in order and the first match wins. The first
	 * thread is read with get(0), so the list must not be empty. A null first thread returns NONE.
	 */
	public Severity computeSeverity(List<FThread> rsiThreads, int totalThreadsCount, StringBuilder builder, ProblemPrinter pc, ThreadDump threadDump, String anchor) {
		FThread aThread = rsiThreads.get(0);

		if (aThread == null) {
			return Severity.NONE;
		}

		// The multiply and divide are int arithmetic done before the float assignment, so
		// fractions are truncated. For example, 250 threads give 25, 200 and 175, and 199 threads
		// give 19, 159 and 139.
		float minthresholdCount = totalThreadsCount * MIN_THREADS_THRESHOLD_PERCENTAGE/100;
		float maxthresholdCount = totalThreadsCount * MAX_THREADS_THRESHOLD_PERCENTAGE/100;
		float percent70Count = totalThreadsCount * PERCENTAGE_70_THRESHOLD/100;
		
		// BLOCKED groups of 6 or more in a dump that was not forced are DANGER. This check and the
		// two after it come before the TOTAL_THREADS_THRESHOLD guard, so they also apply to small
		// dumps.
		if (rsiThreads.get(0).getState() == ThreadState.BLOCKED && rsiThreads.size() > BLOCKED_THREAD_COUNT_THRESHOLD && !threadDump.isForcedThreadDump()) {
			ProblemCountDescription pcDescription = PCDescriptionFactory.buildBlockedRSIDescription(Severity.DANGER, rsiThreads, anchor, pc);

			builder.append(newLine()).append(pc.addProblemCount(pcDescription));

			return Severity.DANGER;
		} else if (rsiThreads.get(0).getState() == ThreadState.BLOCKED && rsiThreads.size() >= minthresholdCount && threadDump.isForcedThreadDump()) {
			ProblemCountDescription pcDescription = PCDescriptionFactory.buildBlockedRSIDescription(Severity.WARNING, rsiThreads, anchor, pc);

			builder.append(newLine()).append(pc.addProblemCount(pcDescription));

			return Severity.WARNING;
		} else if (aThread.getState() == ThreadState.RUNNABLE && rsiThreads.size() > BLOCKED_THREAD_COUNT_THRESHOLD && ThreadUtil.isSocketReadThread(aThread)) {
			ProblemCountDescription pcDescription = PCDescriptionFactory.buildSocketReadRSIDescription(Severity.WARNING, rsiThreads, anchor, pc);
			builder.append(newLine()).append(pc.addProblemCount(pcDescription));
			return Severity.WARNING;
		} else if ( totalThreadsCount < TOTAL_THREADS_THRESHOLD) {
			return Severity.NONE;
		} else if (aThread.getState() == ThreadState.RUNNABLE && rsiThreads.size() >= MIN_COUNT && !ThreadUtil.isMisleadingRunnableThread(aThread) && !ThreadUtil.isJVMThread(aThread)) { 
			ProblemCountDescription pcDescription = PCDescriptionFactory.buildRunnableRSIDescription(rsiThreads, anchor, pc);

			builder.append(newLine()).append(pc.addProblemCount(pcDescription));

			return Severity.WARNING;
		} else if (aThread.getState() == ThreadState.RUNNABLE && rsiThreads.size() >= percent70Count && !ThreadUtil.isJVMThread(aThread)) {
			ProblemCountDescription pcDescription = PCDescriptionFactory.buildRunnableRSIDescription(rsiThreads, anchor, pc);

			builder.append(newLine()).append(pc.addProblemCount(pcDescription));

			return Severity.WARNING;
		} else if ((aThread.getState() == ThreadState.WAITING || aThread.getState() == ThreadState.TIMED_WAITING) && (rsiThreads.size() >= maxthresholdCount)) {
			ProblemCountDescription pcDescription = PCDescriptionFactory.buildWaitingRSIDescription(Severity.WARNING, rsiThreads, anchor, pc);

			builder.append(newLine()).append(pc.addProblemCount(pcDescription));

			return Severity.WARNING;
		}

		return Severity.NONE;
	}

	public StringBuilder toRepeatingStackTraceContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);

		return toRepeatingStackTraceContent(result.getThreadDump(), result.getSameStackTraceObjects(), String.valueOf(threadDumpId), pc, request);
	}

	/**
	 * Builds the table of identical stack traces. Each row holds the group size, the thread state
	 * when known, the shortened first stack trace, a link to the full trace and any severity note
	 * from computeSeverity. A null list returns the table header alone. Any exception is logged
	 * and an empty builder is returned.
	 */
	public StringBuilder toRepeatingStackTraceContent(ThreadDump threadDump, List<RepeatingStackTraceThreads> sameStackTraceObjects, String dumpId, ProblemPrinter pc, HttpServletRequest request) {
		try {
			StringBuilder builder = new StringBuilder("<table id='customers'><tr><th width='15%'>Thread Count</th><th width='85%'>Identical Stack trace</th></tr>");

			if (sameStackTraceObjects == null) {
				return builder;
			}

			int totalThreadCount = threadDump.getThreads().size();
			float displayCount = getDisplayCount(sameStackTraceObjects.size());

			for (int counter = 0; counter < displayCount; counter++) {
				builder.append("<tr>");

				RepeatingStackTraceThreads sameStackTraceThreadsObj = sameStackTraceObjects.get(counter);
				List<FThread> threads = sameStackTraceThreadsObj.getThreads();
				// Every thread in a group shares its stack trace, and the first thread's state
				// stands for the whole group.
				ThreadState state = threads.get(0).getState();

				// When the state is null or cannot be determined, the label is left out and the
				// row shows only "N threads".
				String stateString = (state == null || state == ThreadState.UNABLE_DETERMINE) ? "" : (" " + state + "<br/>");

				builder.append("<td>" + threads.size() + stateString + " threads ");
				// The anchor is left open on purpose. The text after it closes the underline and
				// the link. The same open anchor is passed to computeSeverity so the problem
				// description can link to the same trace. The y=t parameter is added only when
				// AppOffering flags the request.
				String anchor = AppOffering.isYCrashReport(request) ? "<a href=\"threads.jsp?traceId=" + sameStackTraceThreadsObj.getId() + "&pc&dumpId=" + dumpId + "&type=rs" + "&y=t" + "\" target=\"_blank\">" + "<u>"
						: "<a href=\"threads.jsp?traceId=" + sameStackTraceThreadsObj.getId() + "&pc&dumpId=" + dumpId + "&type=rs" + "\" target=\"_blank\">" + "<u>";
				builder.append("</span></td> <td>" + Beautician.shortVersion(threads.get(0).getStackTrace()) + "<br/><span style='underline;font-size: 70%;'>"
						+ "See complete " + anchor + "stacktrace.</u></a></span>");

				// computeSeverity writes its problem markup into the open stack trace cell, which
				// is closed only after it returns. Its returned severity is not used here.
				computeSeverity(threads, totalThreadCount, builder, pc, threadDump, anchor);

				builder.append("</td></tr>");
			}

			builder.append("</table>");

			return builder;
		} catch(Exception e) {
			s_logger.error("Failed to build rsi contents: " + ExceptionUtil.getDetails(e));
			return  new StringBuilder();
		}
	}

	/**
	 * For each transitive lock root, it runs a depth-first branch traversal bounded by LIMIT and
	 * appends the resulting text inside pre tags. Null or empty input produces a "No Transitive
	 * blocks found" message.
	 */
	public StringBuilder toTransitiveLocksContent(List<Node<FThread>> transitiveLocks) {
		StringBuilder builder = new StringBuilder();

		if (transitiveLocks == null || transitiveLocks.size() == 0) {
			builder.append("No Transitive blocks found" + newLine());
			builder.append(newLine());

			return builder;
		}

		for (Node<FThread> node : transitiveLocks) {
			DepthFirstBranchTraverser<FThread> traverser = new DepthFirstBranchTraverser<FThread>(LIMIT);

			traverser.traverse(node);

			builder.append(startStrong()).append(traverser.toText()).append(endStrong());
		}

		return builder;
	}

	public StringBuilder toNoMadContent(int threadDumpId, Map<String, List<String>> leprechaunContent, ProblemPrinter pc) {
		AnalysisResult myAnalysisResult = getResult(threadDumpId);

		return  toNoMadContent(myAnalysisResult, leprechaunContent, pc, threadDumpId);
	}

	/**
	 * Reports a finalizer thread stored as the nomad finalizer in the result. It returns null, so
	 * no section is shown, when the blocked-finalizer content is non-empty or when no such thread
	 * was recorded. Callers therefore have to build the map from toLeprechaunTrapContent first and
	 * pass it in.
	 */
	public StringBuilder toNoMadContent(AnalysisResult myAnalysisResult, Map<String, List<String>> leprechaunContent, ProblemPrinter pc, int threadDumpId) {
		if (leprechaunContent != null && leprechaunContent.size() > 0) {
			return null;
		}

		FThread noMadThread = myAnalysisResult.getNomadFinalizer();

		if (noMadThread == null) {
			return null;
		}

		String finalizeClassName = ThreadUtilFinalize.getFinalizeClass(noMadThread);
		ProblemCountDescription pcDescription = PCDescriptionFactory.buildNoMadFinalizerDesc(finalizeClassName, pc, threadDumpId);
		
		// Output is the registered problem description followed by the pretty-printed thread, with
		// the finalize class name from ThreadUtilFinalize passed into the description.
		return new StringBuilder().append(pc.addProblemCount(pcDescription)).append(newLine()).append(Beautician.pretty(noMadThread, false));
	}

	public Map<String, List<String>> toLeprechaunTrapContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult myAnalysisResult = getResult(threadDumpId);

		return  toLeprechaunTrapContent(myAnalysisResult, threadDumpId, pc, request);
	}

	/**
	 * Builds one entry per root node that blocks the finalizer, keyed by the URL of its graph
	 * page. Each value holds the summary text first and the problem-count markup second. A null or
	 * empty root list returns an empty map. The map is a HashMap, so entries come back in no set
	 * order, and roots that produce the same URL leave only the last entry.
	 */
	public Map<String, List<String>> toLeprechaunTrapContent(AnalysisResult myAnalysisResult, Integer dumpId, ProblemPrinter pc, HttpServletRequest request) {
		Map<String, List<String>> content = new HashMap<String, List<String>>();

		// The finalizer thread's id is placed in every graph URL as tId, linking each graph to the
		// finalizer rather than to the blocking root.
		FThread finalizerThread = ThreadUtilFinalize.getFinalizerThread(myAnalysisResult.getThreadDump());
		List<Node<FThread>> finalizerBlockingNodes = myAnalysisResult.getBlockedFinalizerRootNodes();

		if (finalizerBlockingNodes == null || finalizerBlockingNodes.size() <=0) {
			return content;
		}

		for (Node<FThread> node : myAnalysisResult.getBlockedFinalizerRootNodes()) {
			Integer nodeId = node.getId();
			// This count and blockedThreadCount below come from the same ThreadUtil.totalNodeCount
			// call on the same node, so both hold the same number.
			int childNodesCount = ThreadUtil.totalNodeCount(node);
			String pageURL = "transitive-graph-body.jsp?nId=" + nodeId + "&tId=" + finalizerThread.getThreadId() +  "&dumpId=" + dumpId + "&threadCount=" + childNodesCount;

			Lock lock = getContendingLock(node);
			int blockedThreadCount = ThreadUtil.totalNodeCount(node);
			String threadString = " threads";

			// Singular wording applies only when the count is exactly 1, giving "is blocking 1
			// thread." instead of "is blocking 3 threads.".
			if (blockedThreadCount == 1) {
				threadString = " thread";
			}

			// The contending lock is found by getContendingLock, which needs the root to have at
			// least one child and a shared lock.
			StringBuilder mainText = new StringBuilder("<b>" + lock.getLockDetails() + "</b>" + " is blocking " + blockedThreadCount + threadString +  "." );

			FThread blockingThread = node.getEntity();
			String hyperlink = "<a href=\"thread.jsp?tId=" + escapeHtml(blockingThread.getThreadId()) + "&pc&dumpId=" + dumpId + "&graph=true"+ ReportURL.ycParam(request) + "\" target=\"_blank\" title=\"" + escapeHtml(blockingThread.getName()) + "\">" + "<u>";
		
			ProblemCountDescription pcDesc = PCDescriptionFactory.buildLeprechaunDesc(blockingThread, hyperlink, lock.getLockDetails(), pc);

			StringBuilder brillianceButton = new StringBuilder();

			brillianceButton.append(pc.addProblemCount(pcDesc));

			List<String> texts = new ArrayList<String>(3);

			texts.add(mainText.toString());
			texts.add(brillianceButton.toString());

			content.put(pageURL, texts);
		}

		return content;
	}

	/**
	 * Lists each circular deadlock as a chain of thread names, followed by the pretty-printed
	 * stack trace of every thread in the chain. Null or empty input gives NO_CIRCULAR_DEADLOCKS.
	 * One problem description is registered for the whole dump, however many cycles there are.
	 */
	public StringBuilder toCircularDeadLocksContent(List<List<FThread>> circularDeadLocks, int threadDumpId, ProblemPrinter pc) {
		try {
			StringBuilder builder = new StringBuilder();

			if (circularDeadLocks == null || circularDeadLocks.size() == 0) {
				builder.append(NO_CIRCULAR_DEADLOCKS);

				return builder;
			}

			ProblemCountDescription pcDesc = PCDescriptionFactory.buildCircularDeadlockDescription(pc, threadDumpId);
			
			builder.append(pc.addProblemCount(pcDesc));
			builder.append("<ul>");

			for (List<FThread> circularDeadLock : circularDeadLocks) {
				builder.append("<li> Threads causing circular deadlock: ");

				StringBuilder threadStackTraceBuilder = new StringBuilder(); 

				for (int counter = 0; counter < circularDeadLock.size(); counter++) {
					builder.append("<b>" + escapeHtml(circularDeadLock.get(counter).getName()) + "</b>");

					// The arrow is skipped after the last name, so three threads render as A --> B
					// --> C.
					if (counter + 1 != circularDeadLock.size()) {
						builder.append(" --> ");
					}

					// Stack traces are collected separately and appended after the full name
					// chain, so they do not break up the chain.
					threadStackTraceBuilder.append(newLine()  + Beautician.pretty(circularDeadLock.get(counter), false)).append(newLine());
				}

				builder.append(newLine() + threadStackTraceBuilder);

				builder.append("</li>");
			}

			builder.append("</ul>");

			return builder;
		} catch(Exception e) {
			s_logger.error("Failed to compute toCircularDeadLocksContent" + ExceptionUtil.getDetails(e));

			// On failure it falls back to the same "No Complex Deadlocks found" message as the
			// empty case.
			return  new StringBuilder(NO_CIRCULAR_DEADLOCKS);
		}
	}

	public StringBuilder toGCThreadsContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);

		return toGCThreadsContent(result, threadDumpId, pc, request);
	}

	/**
	 * Adds a table of GC thread counts by GC thread type, with links to the GC thread listing. The
	 * table appears only when more than one type was counted. With zero or one type, only an empty
	 * spacer column is emitted. The Total row uses the size of the GC thread list rather than the
	 * sum of the type counts.
	 */
	public static StringBuilder buildGCThreadTypeCount(AnalysisResult result, int dumpId, HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();
		
		Map<GCThreadType, AtomicInteger> gcThreadTypeCount = result.getGcThreadTypeCount();

		if (gcThreadTypeCount != null && gcThreadTypeCount.size() > 1) {
			builder.append("</div><div class='col-sm-6'><table id='customers'><tr><th><center>GC Thread type</center></th><th><center>Count</center></th></tr>");
			// The y=t parameter is added only when AppOffering flags the request. buildGCBox uses
			// ReportURL.ycParam for the same purpose.
			String anchorTag = AppOffering.isYCrashReport(request) ? "<a href='same-state-threads.jsp?state=" + GC + "&dumpId=" + dumpId + "&y=t" + "' target='_blank'>" : "<a href='same-state-threads.jsp?state=" + GC + "&dumpId=" + dumpId + "' target='_blank'>";

			for (Iterator<GCThreadType> iterator = gcThreadTypeCount.keySet().iterator(); iterator.hasNext();) {
				GCThreadType key = iterator.next();
				AtomicInteger count = gcThreadTypeCount.get(key);
				builder.append("<tr><td><u>" + anchorTag + key.getDisplayText() + " </a></u></td><td align=\"center\">" + count.intValue() + "</td></tr>");
			}

			builder.append("<tr><td>Total</td><td align=\"center\">" + result.getGCThreads().size() + "</td></tr>").append("</table></div>");
		} else {
			builder.append("</div><div class='col-sm-4'></div>");
		}
		
		return builder;
	}

	/**
	 * Fills a coloured panel with the GC thread count and adds a "View Details" footer linking to
	 * the GC thread listing. The prefix chooses the panel colour.
	 */
	public static StringBuilder buildGCBox(String gcBoxPrefix, List<FThread> gcThreads, Integer dumpId, HttpServletRequest request) {
		return new StringBuilder().append(gcBoxPrefix + gcThreads.size() + GC_BOX_SUFFIX)
				.append("<a href='same-state-threads.jsp?state=" + GC + "&dumpId=" + dumpId + ReportURL.ycParam(request) + "' target='_blank'>")
				.append("<span =\'float:right;\'><div class='panel-footer'><span class='pull-left'>View Details</span><span class='pull-right'><i class='fa fa-arrow-circle-right'></i></span><div class='clearfix'></div></div></span></a>")
				.append("</div>");
	}

	/**
	 * Chooses one of three bands by GC thread count, using the limits in
	 * ThreadDumpAnalysisOrchestrator. Up to GC_THREAD_LIMIT it draws a green box with a "normal"
	 * note. Up to GC_THREAD_LIMIT_WARNING it registers a WARNING and draws a yellow box. Above
	 * that it registers a DANGER and draws a red box. A null or empty list gives "Not reported in
	 * the thread dump", and any exception gives "Failed to compute".
	 */
	public StringBuilder toGCThreadsContent(AnalysisResult result, Integer dumpId, ProblemPrinter pc, HttpServletRequest request) {
		StringBuilder builder = new StringBuilder();

		try {
			List<FThread> gcThreads = result.getGCThreads();
			
			if (gcThreads != null && gcThreads.size() != 0) {
				if (gcThreads.size() <= ThreadDumpAnalysisOrchestrator.GC_THREAD_LIMIT) {
					builder.append(buildGCBox(GC_BOX_GREEN_PREFIX, gcThreads, dumpId, request)).append(buildGCThreadTypeCount(result, dumpId, request)).append("<div class='col-sm-5'></div><div class='col-sm-12'>").append("<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>").append(" GC thread count is normal</div>");
				} else if (gcThreads.size() <= ThreadDumpAnalysisOrchestrator.GC_THREAD_LIMIT_WARNING) {
					ProblemCountDescription pcDescription = PCDescriptionFactory.buildScavengerDescription(Severity.WARNING ,gcThreads, pc, dumpId);

					builder.append( "<div class='col-sm-5'></div><div class='col-sm-12'>" + pc.addProblemCount(pcDescription)).append("<br/>")
							.append("</div>").append(buildGCBox(GC_BOX_YELLOW_PREFIX, gcThreads, dumpId, request)).append(buildGCThreadTypeCount(result, dumpId, request));
				} else {
					ProblemCountDescription pcDescription = PCDescriptionFactory.buildScavengerDescription(Severity.DANGER, gcThreads, pc, dumpId);

					builder.append( "<div class='col-sm-5'></div><div class='col-sm-12'>" + pc.addProblemCount(pcDescription)).append("<br/>")
							.append("</div>").append(buildGCBox(GC_BOX_RED_PREFIX, gcThreads, dumpId, request)).append(buildGCThreadTypeCount(result, dumpId, request));
				}
			} else {
				builder.append("Not reported in the thread dump<br/>");
			}
			
			return builder;
		} catch(Exception e) {
			s_logger.error("Failed to build toGCThreadsContent: " + ExceptionUtil.getDetails(e));

			return new StringBuilder("Failed to compute");
		}
	}

	/**
	 * A null branch means the finalizer is not blocked. Otherwise the branch is rendered as text
	 * by DepthFirstBranchTraverser, after the danger icon.
	 */
	public StringBuilder toBlockedFinalizerContent(List<FThread> blockedFinalizerBranch) {
		StringBuilder builder = new StringBuilder();

		if (blockedFinalizerBranch == null) {
			builder.append("Finalizer Thread is not blocked");
		} else {
			builder.append(danger()).append(newLine()).append("Finalizer Thread is blocked!!").append(newLine()).append(new DepthFirstBranchTraverser<FThread>().toBranchText(blockedFinalizerBranch));
		}

		return builder;
	}

	/**
	 * Registers one deadlock problem for the dump. Then, for each blocker/blocked pair, it names
	 * both threads and prints both stack traces. Only the first blocked thread of each pair is
	 * shown. Null or empty input, or any exception, gives NO_DEADLOCK_FOUND.
	 */
	public StringBuilder toDeadLocksContent(List<BlockerBlocked> deadLocks, int threadDumpId, ProblemPrinter pc) {
		try {
			StringBuilder builder = new StringBuilder();

			if (deadLocks == null || deadLocks.size() == 0) {
				builder.append(NO_DEADLOCK_FOUND);

				return builder;
			}

			ProblemCountDescription pcDesc = PCDescriptionFactory.buildDeadlockDescription(pc, threadDumpId);

			builder.append(pc.addProblemCount(pcDesc));
			builder.append(newLine());

			for (Iterator<BlockerBlocked> iterator = deadLocks.iterator(); iterator.hasNext();) {
				BlockerBlocked deadLock = iterator.next();

				builder.append("Thread ").append(startEmphasis() + "<font color=\"#cc3300\">" + escapeHtml(deadLock.getBlocker().getName()) + "</font>" + endEmphasis()).append(" is in deadlock with thread ").append(
						startEmphasis() + "<font color=\"#cc3300\">" + escapeHtml(deadLock.getBlockeds().get(0).getName()) + "</font>" + endEmphasis()).append(newLine()).append(newLine());
				builder.append(Beautician.pretty(deadLock.getBlocker(), false)).append(newLine());
				builder.append(Beautician.pretty(deadLock.getBlockeds().get(0), false)).append(newLine());
			}

			return builder;
		} catch(Exception e) {
			s_logger.error("Failed to compute toDeadLocksContent: " + ExceptionUtil.getDetails(e));
			return new StringBuilder(NO_DEADLOCK_FOUND);
		}
	}

	/**
	 * Lists, for each contended lock, the blocking thread's name, how many threads it blocks and
	 * their names. Entries follow the map's own iteration order, and each name is followed by a
	 * comma, the last one included. Null or empty input gives "No Blocks found".
	 */
	public StringBuilder toBlockedThreadsContent(Map<Lock, BlockerBlocked> blockerMap) {
		StringBuilder builder = new StringBuilder();

		if (blockerMap == null || blockerMap.size() == 0) {
			builder.append("No Blocks found" + newLine());

			return builder;
		}

		builder.append(warning() + newLine());

		for (Iterator<Lock> iterator = blockerMap.keySet().iterator(); iterator.hasNext();) {
			Lock lock = iterator.next();
			BlockerBlocked blockerBlocked = blockerMap.get(lock);

			builder.append(startEmphasis()).append(escapeHtml(blockerBlocked.getBlocker().getName())).append(" is blocking: ").append(blockerBlocked.getBlockeds().size()).append(" thread(s) - ").append(
					endEmphasis());

			for (FThread blockedThread : blockerBlocked.getBlockeds()) {
				builder.append(escapeHtml(blockedThread.getName())).append(COMMA);
			}

			builder.append(newLine());
			builder.append(newLine());
		}

		return builder;
	}

	public StringBuilder toThreadStatesContent(int threadDumpId, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);
		String dumpId = String.valueOf(threadDumpId);

		return ThreadCountHTMLBuilder.toThreadStatesContent(result.getThreadStates(), dumpId, request);
	}

	/**
	 * Despite taking a ProblemPrinter, it only renders the runnable summary and registers no
	 * problem.
	 */
	public StringBuilder toPokerContent(int threadDumpId, ProblemPrinter pc) {
		AnalysisResult result = getResult(threadDumpId);
		String dumpId = String.valueOf(threadDumpId);

		return toRealRunnableContent(result.getThreadStates(), result.getRealRunnableAppThreads(), dumpId);
	}

	/**
	 * Compares the number of threads the JVM lists as RUNNABLE with the number that are really
	 * running. With no RUNNABLE threads it says so. When the two counts match it gives one linked
	 * count. Otherwise it shows both, for example "JVM has classified 40 threads in RUNNABLE
	 * state. But only 12 threads are really running". Any exception, including a null
	 * realRunnableThreads list once there are runnable threads, gives "Failed to compute".
	 */
	public StringBuilder toRealRunnableContent(List<SameTypeThreads> threadStates, List<FThread> realRunnableThreads, String dumpId) {
		try {
			StringBuilder builder = new StringBuilder();

			int runnableThreadCount = 0;
			List<FThread> runnableThreads = ThreadUtil.getRunnableThreads(threadStates);

			if (runnableThreads != null) {
				runnableThreadCount = runnableThreads.size();
			}

			if (runnableThreadCount == 0) {
				builder.append("There are no threads in RUNNABLE state");
			} else if (runnableThreadCount == realRunnableThreads.size()) {
				builder.append("<span class='alert_text'>" + realRunnableThreads.size() + " threads </span>").append("<a").append(" href=\"same-state-threads.jsp?state=real_runnable&dumpId=" + dumpId + "\">").append(
						"are in RUNNABLE state</a>").append(newLine());
			} else {
				builder.append("JVM has classified <span class='alert_text'>" + runnableThreadCount + ONLY_SUBSET_RUNNING + realRunnableThreads.size() + " threads </span>").append("<a")
						.append(" href=\"same-state-threads.jsp?state=real_runnable&dumpId=" + dumpId + "\">").append("are really running</a>").append(newLine());
			}

			return builder;
		} catch(Exception e) {
			s_logger.error("Failed to compute: " + ExceptionUtil.getDetails(e));

			return new StringBuilder("Failed to compute");
		}
	}

	public StringBuilder toAthleteContent(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);

		return toAthleteContent(result, threadDumpId, pc, request);
	}

	/**
	 * Builds the table of CPU-consuming threads. Each real runnable application thread gets its
	 * own row with id, resource figures and shortened stack trace. All real runnable JVM threads
	 * are folded into one linked row. When the dump has top stats it returns NOT_REPORTED, and
	 * when both lists are empty it returns NO_CPU_CONSUMING_METHODS. Both of these are shared
	 * builders.
	 */
	public StringBuilder toAthleteContent(AnalysisResult result, Integer threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
	  try {
		List<String> selectedThreads = new ArrayList<String>();

		List<FThread> realRunnableAppThreads = result.getRealRunnableAppThreads();
		List<FThread> realRunnableJVMThreads = result.getRealRunnableJVMThreads();
		
		// This check comes before the empty-list check, so a dump with top stats returns
		// NOT_REPORTED even when there are no running threads.
		if (result.getThreadDump().isTopStatsPresent()) {
			return NOT_REPORTED;
		}
		
		if ((realRunnableAppThreads == null || realRunnableAppThreads.size() == 0) && (realRunnableJVMThreads == null ||  realRunnableJVMThreads.size() == 0)) {
			return NO_CPU_CONSUMING_METHODS;
		}

		int count = 0;

		StringBuilder builder = new StringBuilder("<table id='internalActivities' ><tr><th width='20%'>Thread</th><th width='80%'>CPU consuming thread's stacktrace</th></tr>");

		if (realRunnableAppThreads != null) {
			for (FThread fThread : realRunnableAppThreads) {
				// Nothing adds to selectedThreads, so this check never skips a thread.
				if (selectedThreads.contains(fThread.getNativeIdDecimal())) {
					continue;
				}

				count ++;

				StringBuilder resourceConsumption = Beautician.prettyResouceConsumption(fThread);

				// When there are resource figures, a line break is placed before them so they sit
				// under the thread id in the same cell.
				if (resourceConsumption.length() > 0) {
					resourceConsumption = new StringBuilder("<br/>").append(resourceConsumption);
				}

				String anchor = "<a href=\"thread.jsp?tId=" + escapeHtml(fThread.getThreadId()) + "&dumpId=" + threadDumpId + ReportURL.ycParam(request) +  "\" title=\"" + escapeHtml(fThread.getName()) + "\" target=\"_blank\">" + "<u>"; 

				builder.append("<tr>").append("<td>").append(Beautician.prettyId(fThread)).append(resourceConsumption).append("</td>").append("<td>")
						.append(Beautician.shortVersion(fThread.getStackTrace()) + "<br/><span style='underline;font-size: 70%;'>" + "See complete "+anchor+"stacktrace.</u></a></span>")
						.append("</td></tr>");
			}
		}

		if (realRunnableJVMThreads != null && realRunnableJVMThreads.size() > 0) {
			count ++;

			String anchor = "<a href='same-state-threads.jsp?state=" + REAL_RUNNABLE_JVM_THREADS + "&dumpId=" + threadDumpId + "' target='_blank'>" + "<u>"; 

			// The label is pluralised only above one thread, for example "1 JVM thread" versus "3
			// JVM threads".
			builder.append("<tr><td>").append(realRunnableJVMThreads.size() + " JVM thread" + (realRunnableJVMThreads.size() > 1 ? "s" : "")).append("</td><td>")
					.append("<span style='underline;font-size: 70%;'>" + "See complete "+anchor+"stacktrace.</u></a></span>")
					.append("</td></tr>");
		}

		builder.append("</table>");

		// count is incremented once for each application thread and once for the JVM row. The
		// table is returned only if at least one row was added.
		if (count > 0) {
			return builder;
		}

		return NO_CPU_CONSUMING_METHODS;
	  } catch(Exception e) {
		  s_logger.error("Failed to compute: " + ExceptionUtil.getDetails(e));

		  return new StringBuilder("Failed to compute");
	  }
	}

	/**
	 * Joins the escaped names of non-null threads with HTML line breaks, skipping blank names. A
	 * null or empty list gives an empty string.
	 */
	private String getThreadNames(List<FThread> threads) {
		StringBuilder builder = new StringBuilder();

		if (threads == null || threads.size() == 0) {
			return builder.toString();
		}

		for (FThread fThread : threads) {
			if (fThread != null && StringUtil.isValid(fThread.getName())) {
				builder.append(escapeHtml(fThread.getName())).append(NEW_LINE);
			}
		}

		return builder.toString();
	}

	/**
	 * Replaces the six characters & < > " ' and backslash with HTML entities, so thread and method
	 * names are shown as text inside elements and quoted attributes. Every other character is
	 * copied as it is. A null input returns null, and string concatenation then turns that into
	 * the text "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) {
			return null;
		}

		StringBuilder escaped = new StringBuilder(text.length());

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);

			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&#39;");
				break;
			case '\\':
				escaped.append("&#92;");
				break;
			default:
				escaped.append(c);
				break;
			}
		}

		return escaped.toString();
	}

	/**
	 * Delegates with REPORT_PATH as the target path.
	 */
	@Override
	public String report(AnalysisResult result) {
		return report(result, REPORT_PATH);
	}

	@Override
	public String report(AnalysisResult result, String filePath) {
		return null;
	}

	public StringBuilder toRepeatingStackTraceJson(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return toRepeatingStackTraceJson(result.getSameStackTraceObjects());
	}

	/**
	 * Builds chart data points for the first getDisplayCount groups. Each point holds the group
	 * size as y, a label stackTrace1, stackTrace2 and so on, the shortened stack trace and the
	 * group id. Every point ends with a comma, so the caller wraps the result in an array literal.
	 * A null list gives an empty builder, and any exception is logged and also gives an empty
	 * builder.
	 */
	public StringBuilder toRepeatingStackTraceJson(List<RepeatingStackTraceThreads> sameStackTraceObjects) {
		try {
			StringBuilder builder = new StringBuilder();

			if (sameStackTraceObjects == null) {
				return builder;
			}

			float displayCount = getDisplayCount(sameStackTraceObjects.size());

			for (int counter = 0; counter < displayCount; counter++) {
				RepeatingStackTraceThreads sameStackTraceThreadsObj = sameStackTraceObjects.get(counter);
				List<FThread> threads = sameStackTraceThreadsObj.getThreads();
				String stackTraceString = (threads.get(0).getStackTrace() != null) ? Beautician.shortVersion(threads.get(0).getStackTrace()) : "";

				// Double quotes are removed rather than escaped, because the trace is placed
				// inside a double-quoted literal. Newlines become br tags so the tooltip keeps the
				// trace's line breaks.
				stackTraceString = stackTraceString.replaceAll("\"", "");
				stackTraceString = stackTraceString.replace("\n", "<br/>");

				builder.append("{y: " + threads.size() + ", label: \"stackTrace" + (counter +1) + "\", stack: \"" + stackTraceString + "\", id: \"" + sameStackTraceThreadsObj.getId() + "\"},");
			}

			return builder;
		} catch(Exception e) {
			s_logger.error("Failed to compute toRepeatingStackTraceJson() " + ExceptionUtil.getDetails(e));

			return new StringBuilder();
		}		
	}

	/**
	 * Same point format as toRepeatingStackTraceJson, but for method groups. The label is the
	 * trimmed method name and the stack holds the full name, both HTML-escaped. A null list gives
	 * an empty builder.
	 */
	public StringBuilder toTopMethodsJson(List<SameTypeThreads> sameMethodThreads) {
		StringBuilder builder = new StringBuilder();

		if (sameMethodThreads == null) {
			return builder;
		}

		float displayCount = getDisplayCount(sameMethodThreads.size());

		for (int counter = 0; counter < displayCount; counter++) {
			SameTypeThreads sameMethodThreadsObj = sameMethodThreads.get(counter);
			List<FThread> threads = sameMethodThreadsObj.getThreads();
			String methodName = sameMethodThreadsObj.getType();

			builder.append("{y: " + threads.size() + ", label: \"" + escapeHtml(ThreadUtil.trimmedMethodName(methodName)) + "\", stack: \"" + escapeHtml(methodName) + "\", id: \"" + sameMethodThreadsObj.getId() + "\"},");
		}

		return builder;		
	}

	/**
	 * Linear search that returns the first group whose id equals the given id, parsed as an
	 * integer. A null list or an invalid id string returns null. A non-numeric id throws
	 * NumberFormatException from Integer.valueOf inside the loop, and this method does not catch
	 * it.
	 */
	public RepeatingStackTraceThreads getRepeatingStackTraceThreads(List<RepeatingStackTraceThreads> sameStackTraceObjects, String sameStraceId) {
		if (sameStackTraceObjects == null || !StringUtil.isValid(sameStraceId)) {
			return null;
		}

		for (RepeatingStackTraceThreads sameStackTrace : sameStackTraceObjects) {
			if (sameStackTrace.getId().equals(Integer.valueOf(sameStraceId))) {
				return sameStackTrace;
			}
		}

		return null;
	}

	/**
	 * Same lookup as getRepeatingStackTraceThreads, but for method groups, with the same null and
	 * parse behaviour.
	 */
	public SameTypeThreads getSameMethodThreads(List<SameTypeThreads> sameMethodThreadsObjects, String id) {
		if (sameMethodThreadsObjects == null || !StringUtil.isValid(id)) {
			return null;
		}

		for (SameTypeThreads sameMethodThreads : sameMethodThreadsObjects) {
			if (sameMethodThreads.getId().equals(Integer.valueOf(id))) {
				return sameMethodThreads;
			}
		}

		return null;
	}

	/**
	 * Wraps the finalizer branch content in a heading, followed by a line break and a horizontal
	 * rule.
	 */
	public String toBlockedFinalizerText(List<FThread> blockedFinalizerBranch) {
		StringBuilder builder = new StringBuilder("<h3>Finalizer Thread Blocked</h3>");

		builder.append(toBlockedFinalizerContent(blockedFinalizerBranch));
		builder.append("<br/>");
		builder.append(LOB);

		return builder.toString();
	}

	/**
	 * Produces a self-contained d3 tree script that loads its JSON from url. It follows the two
	 * TRANSITIVE_HTML_NODE templates but is written out inline here.
	 */
	public String buildTransitiveNodeString(String chart, String url, int totalNodeCount) {
		StringBuilder builder = new StringBuilder();
		
		builder.append("<script> \n \n"
				+ "var width = 960, \n" 
				+ "    height = $HEIGHT$; \n \n"
				+ "var tree = d3.layout.tree() \n"
				+ "    .size([height, width - 160]); \n \n"
				+ "var diagonal = d3.svg.diagonal() \n"
				+ "    .projection(function(d) { return [d.y, d.x]; }); \n \n"
				+ "var chart1 = d3.select(\"body\").append(\"svg\") \n"
				+ "    .attr(\"width\", width) \n"
				+ "    .attr(\"height\", height) \n"
				+ "  .append(\"g\") \n"
				+ "    .attr(\"transform\", \"translate(40,0)\"); \n \n" 
				+ "d3.json(\"").append(url).append("\", function(error, json) { \n"
				 + "  var nodes = tree.nodes(json), \n"
				 + "      links = tree.links(nodes); \n \n"
				 + "  var link = chart1.selectAll(\"path.link\") \n"
				 + "      .data(links) \n"
				 + "    .enter().append(\"path\") \n"
				 + "      .attr(\"class\", \"link\") \n"
				 + "      .attr(\"d\", diagonal); \n \n"
				 + "  var node = chart1.selectAll(\"g.node\") \n"
				 + "      .data(nodes) \n"
				 + "    .enter().append(\"g\") \n"
				 + "      .attr(\"class\", \"node\") \n"
				 + "      .attr(\"transform\", function(d) { return \"translate(\" + d.y + \",\" + d.x + \")\"; }) \n \n"
				 + "  node.append(\"circle\") \n"
				 + "      .attr(\"r\", 4.5); \n \n"
				 + "  node.append(\"text\") \n"
				 + "      .attr(\"dx\", function(d) { return d.children ? -8 : 8; }) \n"
				 + "      .attr(\"dy\", 3) \n"
				 + "      .attr(\"text-anchor\", function(d) { return d.children ? \"end\" : \"start\"; }) \n"
				 + "      .text(function(d) { return d.name; }); \n"
				 + "}); \n \n"
				 + "d3.select(self.frameElement).style(\"height\", height + \"px\"); \n \n"
				 + "</script>\n");
		
		String result = builder.toString();
		
		// Every occurrence of chart1 in the script is replaced, both the declaration and its uses,
		// so each call gets its own chart variable. Because the URL is already in the string at
		// this point, a "chart1" inside it would be replaced as well.
		result = result.replace("chart1", chart);
		
		String height = determineHeightBasedOnNodeCount(totalNodeCount);
		
		// The height comes from the number of nodes. For example, 50 nodes give 500, which sets
		// both the tree layout height and the svg height.
		result = result.replace("$HEIGHT$", height);
		
		return result;
	}

	/**
	 * Maps a node count to a pixel height given as a string, using the bands below. For example,
	 * 10 nodes give "200", 150 give "1000", and 3000 give "5000".
	 */
	public static String determineHeightBasedOnNodeCount(int totalNodeCount) {
		if (totalNodeCount < 20) {
			return "200";
		} else if (totalNodeCount < 100) {
			return "500";
		} else if (totalNodeCount < 250) {
			return "1000";
		} else if (totalNodeCount < 500) {
			return "2000";
		} else if (totalNodeCount < 750) {
			return "6000";
		} else if (totalNodeCount < 2000) {
			return "4000";
		} else {
			return "5000";
		}
	}

	public Map<String, List<String>> buildTransitiveNodes(int threadDumpId, ProblemPrinter pc, HttpServletRequest request) {
		AnalysisResult result = getResult(threadDumpId);

		return buildTransitiveNodes(result.getTransitiveLocks(), String.valueOf(threadDumpId), pc, request);
	}

	/**
	 * For each transitive lock root, in list order, builds a summary line and a registered problem
	 * description, keyed by the graph page URL. The LinkedHashMap keeps that order for display,
	 * and a repeated URL keeps the first position but takes the last value. If an exception
	 * occurs, it is logged and the entries built so far are returned.
	 */
	public Map<String, List<String>> buildTransitiveNodes(List<Node<FThread>> transitiveLocks, String dumpId, ProblemPrinter pc, HttpServletRequest request) {
		Map<String, List<String>> content = new LinkedHashMap<String, List<String>>();

		try {
			if (transitiveLocks == null || transitiveLocks.size() == 0) {
				 return content;
			}

			int counter = 0;

			for (Node<FThread> node : transitiveLocks) {
				Lock lock = getContendingLock(node);
				int blockedThreadCount = ThreadUtil.totalNodeCount(node);
				String threadString = " threads";
				// threadString completes the summary ("is blocking 3 threads.") and
				// threadStringText is passed on to the problem description ("3 threads are"). Both
				// switch to singular wording only for a count of exactly 1.
				String threadStringText = " threads are";

				if (blockedThreadCount == 1) {
					threadString = " thread";
					threadStringText = " thread is";
				}

				StringBuilder mainText = new StringBuilder("<b>" + lock.getLockDetails() + "</b>" + " is blocking " + blockedThreadCount + threadString + "." );

				FThread blockingThread = node.getEntity();
				String hyperlink = "<a href=\"thread.jsp?tId=" + escapeHtml(blockingThread.getThreadId()) + "&pc&dumpId=" + dumpId + "&graph=true" + ReportURL.ycParam(request) +   "\" target=\"_blank\" title=\"" + escapeHtml(blockingThread.getSmartName()) + "\">" + " <u>stack trace</u></a>";
				ProblemCountDescription pcDescription = PCDescriptionFactory.buildTrafficJamDescription(blockingThread, blockedThreadCount, threadStringText, hyperlink, pc);
			    
				StringBuilder brillianceButton = new StringBuilder(pc.addProblemCount(pcDescription));

				List<String> texts = new ArrayList<String>(3);

				texts.add(mainText.toString());
				texts.add(brillianceButton.toString());

				// Unlike the finalizer URLs, tId here is the blocking root thread's own id.
				String pageURL = "transitive-graph-body.jsp?nId=" + node.getId() + "&dumpId=" + dumpId + "&threadCount=" + blockedThreadCount  + "&tId=" + blockingThread.getThreadId();

				content.put(pageURL, texts);
			}
		} catch(Exception e) {
			s_logger.error("Failed to build Transitive Nodes: " + ExceptionUtil.getDetails(e));
		}

		return content;
	}

	/**
	 * Finds the lock through which the root blocks its first child. It returns the first lock held
	 * by the root that the child is waiting on, or null when they share none. The root must have
	 * at least one child node. Only that first child's waiting locks are checked.
	 */
	public static Lock getContendingLock(Node<FThread> rootNode) {
		FThread rootBlockerThread = rootNode.getEntity();
		List<Lock> heldLocks = rootBlockerThread.getHeldLocks();
		List<Lock> waitingLocks = rootNode.getChildNodes().get(0).getEntity().getWaitingLocks();

		for (Lock lock : heldLocks) {
			if (waitingLocks.contains(lock)) {
				return lock;
			}
		}

		return null;
	}

	public String threadStatesColorset(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return threadStatesColorset(result.getThreadStates());
	}

	 /**
	  * Returns a single quoted colour literal for a state, round-tripped through
	  * ThreadState.fromString. A null state gets the same colour as UNABLE_DETERMINE. A state with
	  * no case gives an empty string.
	  */
	 public static String threadStateColor(ThreadState threadState) {
		 StringBuilder builder = new StringBuilder();
		
		 if (threadState == null) {
			 builder.append("\"#98AC00\"");
			 return builder.toString();
		 }

		 switch (ThreadState.fromString(threadState.toString())) {
			 case BLOCKED:
				 builder.append("\"#D9534F\"");
				 break;
			 case RUNNABLE:
				 builder.append("\"#00A99D\"");
				 break;
			 case WAITING:
				 builder.append("\"#E28E41\"");
				 break;
			 case TIMED_WAITING:
				 builder.append("\"#337ab7\"");
				 break;
			 case NEW:
				 builder.append("\"#28bacb\"");
				 break;
			 case TERMINATED:
				 builder.append("\"#191970\"");
				 break;
			 case IN_NATIVE:
				 builder.append("\"#ff9900\"");
				 break;
			 case UNABLE_DETERMINE:
				 builder.append("\"#98AC00\"");
				 break;
			 default:
				 break;
		 }
		
		 return builder.toString();
	 }
	 
	/**
	 * Emits a colour set registered as "colorset-portfolio", with one colour per state group. It
	 * walks the same list in the same order as threadStatesJSON, so colours line up with the pie
	 * slices only while every group type maps to a listed state. A null or empty list returns an
	 * empty string.
	 */
	public static String threadStatesColorset(List<SameTypeThreads> threadStates) {
		StringBuilder builder = new StringBuilder();

		if (threadStates == null || threadStates.size() == 0) {
			return builder.toString();
		}

		builder.append("CanvasJS.addColorSet(\"colorset-portfolio\", [");
				
		for (Iterator<SameTypeThreads> iterator = threadStates.iterator(); iterator.hasNext();) {
			SameTypeThreads sameTypeThreads = iterator.next();
		
			List<FThread> threads = sameTypeThreads.getThreads();
			String threadState = sameTypeThreads.getType();

			switch (ThreadState.fromString(threadState)) {
				case BLOCKED:
					builder.append("\"#D9534F\",");
					break;
				case RUNNABLE:
					builder.append("\"#1AA89C\",");
					break;
				case WAITING:
					builder.append("\"#E28E41\",");
					break;
				case TIMED_WAITING:
					builder.append("\"#337AB7\",");
					break;
				case NEW:
					builder.append("\"#28bacb\",");
					break;
				case TERMINATED:
					builder.append("\"#191970\",");
					break;
				case IN_NATIVE:
					builder.append("\"#ff9900\",");
					break;
				case UNABLE_DETERMINE:
					builder.append("\"#98AC00\",");
					break;
				default:
					break;
			}
		}
		
		builder.append("]); ");

		return builder.toString();
	}

	public String threadStatesJSON(int threadDumpId) {
		AnalysisResult result = getResult(threadDumpId);

		return threadStatesJSON(result.getThreadStates(),false);
	}

	/**
	 * Emits one data point per group, with the group type as both legend text and label. Thread
	 * states get a rounded percentage of the total, while thread groups (isThreadGroup true) get
	 * their raw count. For example, 30 WAITING threads out of 120 give y: 25 as a state, or y: 30
	 * as a group. Any exception is logged and an empty string is returned.
	 */
	public static String threadStatesJSON(List<SameTypeThreads> threadStates, boolean isThreadGroup) {
	try {
		StringBuilder builder = new StringBuilder();

		if (threadStates == null || threadStates.size() == 0) {
			return builder.toString();
		}

		// The total is summed once before the loop, so every percentage uses the same denominator.
		int total = getTotalThreadsCount(threadStates);
		String largestState = getLargestThreadType(threadStates);

		for (Iterator<SameTypeThreads> iterator = threadStates.iterator(); iterator.hasNext();) {
			SameTypeThreads sameTypeThreads = iterator.next();

			List<FThread> stateThreads = sameTypeThreads.getThreads();
			String threadState = sameTypeThreads.getType();

			boolean sliced = (sameTypeThreads.getType().equals(largestState)) ? true : false;

			// states are shown as percentages, thread groups as absolute counts
			if (!isThreadGroup) {
				builder.append(" { y: " + getPercentage(stateThreads.size(), total) + ", legendText: \"" + threadState + "\", label: \"" + threadState + "\"}, ");
			} else {	
				builder.append(" { y: " + stateThreads.size() + ", legendText: \"" + threadState + "\", label: \"" + threadState + "\"}, ");
			}
		}

		return builder.toString();
	  } catch(Exception e) {
		  s_logger.error("Failed to build threadStatesJSON: " + ExceptionUtil.getDetails(e));

		  return new String();
	  }
	}

	/**
	 * Rounds the share to a whole percentage, for example 3 of 40 is 7.5, giving 8. A zero total
	 * makes the float division NaN or infinity, which Math.round turns into 0 or
	 * Integer.MAX_VALUE.
	 */
	public static int getPercentage(int n, int total) {
	    float proportion = ((float) n) / ((float) total);
	    return  Math.round(proportion * 100f);
	}

	/**
	 * Long version for large counts. The division is in double, and the rounded long is narrowed
	 * to int.
	 */
	public static int getPercentage(long n, long total) {
	    double proportion = ((double) n) / ((double) total);
	    return  (int)Math.round(proportion * 100);
	}

	/**
	 * Same share as getPercentage, but kept as a float and passed to DataFormatter.decimalFormat
	 * rather than rounded to a whole number.
	 */
	public static float getPercentageFloat(int n, int total) {
	    float proportion = ((float) n) / ((float) total);
	    return DataFormatter.decimalFormat(proportion * 100f);
	}

	public static float getPercentageFloat(long n, long total) {
	    float proportion = ((float) n) / ((float) total);
	    return DataFormatter.decimalFormat(proportion * 100f);
	}

	/**
	 * Adds up the thread list sizes of all non-null groups. A null list counts as 0, and null
	 * groups are skipped.
	 */
	public static int getTotalThreadsCount(List<SameTypeThreads> threadStates) {
		if (threadStates == null) {
			return 0;
		}

		int total = 0;

		for (Iterator<SameTypeThreads> iterator = threadStates.iterator(); iterator.hasNext();) {
			SameTypeThreads sameTypeThreads = iterator.next();

			if (sameTypeThreads == null) {
				continue;
			}

			total += sameTypeThreads.getThreads().size();
		}

		return total;
	}

	/**
	 * Returns the type of the first group in list order, or NO_CONTENT for a null or empty list.
	 * No sizes are compared here.
	 */
	public static String getLargestThreadType(List<SameTypeThreads> threadStates) {
		if (threadStates == null || threadStates.size() == 0) {
			return NO_CONTENT;
		}

		return threadStates.get(0).getType();
	}

	public static String newLine() {
		return NEW_LINE;
	}

	/**
	 * Despite their names, the "strong" helpers return pre tags, while the emphasis helpers return
	 * b tags.
	 */
	public String endStrong() {
		return "</pre>";
	}

	public String startStrong() {
		return "<pre>";
	}

	public String endEmphasis() {
		return "</b>";
	}

	public String startEmphasis() {
		return "<b>";
	}

	/**
	 * Inline 32-pixel warning icon used before suspect findings.
	 */
	public static String warning() {
		return " <img src=\"assets/images/warning.png\" title=\"potential suspect. Examine stack trace.\" " +
				"alt=\"May or may not be a problem. \" width=\"32\" height=\"32\" style=\"display:inline;margin:-5px 0px -5px 0px;\">";
	}

	/**
	 * Inline 32-pixel animated icon used before serious findings, such as a blocked finalizer.
	 */
	public static String danger() {
		return "<img src=\"assets/images/fire-anim.gif\" title=\"Serious problem discovered. Examine stack trace.\" " +
				"alt=\"danger\" width=\"32\" height=\"32\" style=\"display:inline;margin:-5px 0px -5px 0px;\">";
	}
}
