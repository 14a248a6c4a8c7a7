/*
 * Assembles the string settings a chart page needs for heap-usage and GC-duration graphs, and
 * reads back stored graph data named by a request. The chart methods layer their maps: commonData
 * sets the x-axis format and zone offset, heapGraphData adds the y-axis scale and tooltip suffix,
 * and each graph method adds a container title and a JSON array under fixed keys. Chart failures
 * are logged and yield an empty map. The two request readers decode the base64 "p" parameter and
 * report every failure as an IllegalStateException.
 */
package com.renvalor.diamondgc.reporter;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCGraphType;
import com.renvalor.diamondgc.entity.TimeUnitType;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.util.Channel;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.S3Util;
import com.renvalor.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GraphDataBuilder {

	private static final Logger 		   s_logger = LogManager.getLogger(GraphDataBuilder.class);
	// Data MAP keys
	public static final String TITLE           = "title";
	public static final String X_AXIS_FORMAT   = "xAxisFormat";
	public static final String Y_AXIS_SCALE    = "yAxisScale";
	public static final String ZONE_OFFSET     = "zoneOffset";
	public static final String TIME_UNIT  	   = "tu";
	public static final String TOOL_TIP_SUFFIX = "toolTipSuffix";
	public static final String JSON_DATA       = "jsonData";

	/**
	 * The request argument is unused here; if a reporter call throws, the map keeps whatever
	 * entries were put before the failure.
	 */
	public static Map<String, String> commonData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
		Map<String, String> dataSet = new HashMap<>();
		try {
			dataSet.put(X_AXIS_FORMAT, reporter.toXaxisFormat(result.getGcLog()));
			dataSet.put(ZONE_OFFSET, reporter.toZoneOffset(result.getGcLog()));
		} catch (Exception e) {
			s_logger.error("Failed to build heapUsageAfterGCGraphData: " + ExceptionUtil.getDetails(e));
		}
		return dataSet;
	}
	
	public static Map<String, String> heapGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
		Map<String, String> dataSet = commonData(result, reporter, request);
		try {
			dataSet.put(Y_AXIS_SCALE, reporter.toHeapSizeYAxisScale(result.getGcLog()).toString());
			// An x-axis format of a single space gets no suffix; any other format adds ", {x}" to
			// the tooltip.
			dataSet.put(TOOL_TIP_SUFFIX, reporter.toXaxisFormat(result.getGcLog()).equals(" ") ? "" : ", {x}");
		} catch (Exception e) {
			s_logger.error("Failed to build heapUsageAfterGCGraphData: " + ExceptionUtil.getDetails(e));
		}
		return dataSet;
	}
	
	/**
	 * Printer-friendly requests get a graph-specific container id in place of the shared
	 * "chartContainer". Any exception discards the partial map and returns an empty one.
	 */
	public static Map<String, String> heapAfterGCGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
		try {
			Map<String, String> dataSet = heapGraphData(result, reporter, request);
			dataSet.put(TITLE, !HTMLGCReporter.isPrinterFriendly(request) ? "chartContainer" : "chartContainer-gcGraphAfterGC");
			
			String jsonData    = null;
			// The points are scaled with the same y-axis scale stored under Y_AXIS_SCALE, and the
			// brackets turn the series into a JSON array.
			jsonData = new StringBuilder("[")
					.append(WebJSONBuilder.toHeapUsageAfterGCJSON(result.getGcLog(), reporter.toHeapSizeYAxisScale(result.getGcLog()), result.getJVMHeapStats()))
					.append("]")
					.toString();
			dataSet.put(JSON_DATA, jsonData);
			return dataSet;
		} catch (Exception e) {
			s_logger.error("Failed to build heapUsageAfterGCGraphData: " + ExceptionUtil.getDetails(e));
			return new HashMap<>();
		}
	}

	/**
	 * Mirrors heapAfterGCGraphData, but with the before-GC heap series and its own
	 * printer-friendly container id.
	 */
	public static Map<String, String> heapBeforeGCGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
		try {
			Map<String, String> dataSet = heapGraphData(result, reporter, request);
			dataSet.put(TITLE, !HTMLGCReporter.isPrinterFriendly(request) ? "chartContainer" : "chartContainer-gcGraphBeforeGC");
			String jsonData    = null;
			jsonData = new StringBuilder("[")
					.append(WebJSONBuilder.toHeapUsageBeforeGCJSON(result.getGcLog(), reporter.toHeapSizeYAxisScale(result.getGcLog()), result.getJVMHeapStats()))
					.append("]")
					.toString();
			dataSet.put(JSON_DATA, jsonData);
			return dataSet;
		} catch (Exception e) {
			s_logger.error("Failed to build heapBeforeGCGraphData: " + ExceptionUtil.getDetails(e));
			return new HashMap<>();
		}
	}

	/**
	 * The time unit comes from the session's HTML_BUILDERS object when it has one set; otherwise
	 * WebJSONBuilder's default for the result is used. The chosen unit is also stored under
	 * TIME_UNIT so the page labels match the data.
	 */
	public static Map<String, String> gcDurationGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
		try {
			Map<String, String> dataSet = commonData(result, reporter, request);
			dataSet.put(TITLE, !HTMLGCReporter.isPrinterFriendly(request) ? "chartContainer" : "chartContainer-gcTimeGraph");
			HTMLBuilders hbs = null;
			if (request != null && request.getSession() != null) {
				hbs = (HTMLBuilders) request.getSession().getAttribute("HTML_BUILDERS");
			}
			TimeUnitType tu = (hbs != null && hbs.tu != null) ? hbs.tu : WebJSONBuilder.durationTimeUnit(result);
			dataSet.put(TIME_UNIT, tu.toString());
			String jsonData        = null;
			jsonData    = new StringBuilder("[")
					.append(WebJSONBuilder.buildGCDurationJSON(result, tu))
					.append("]")
					.toString();
			dataSet.put(JSON_DATA, jsonData);
			return dataSet;
		} catch (Exception e) {
			s_logger.error("Failed to build gcDurationGraphData: " + ExceptionUtil.getDetails(e));
			return new HashMap<>();
		}
	}

	/**
	 * Pause-duration counterpart of gcDurationGraphData, resolving the time unit the same way.
	 */
	public static Map<String, String> gcPauseDurationGraphData(GCAnalysisResult result, HTMLGCReporter reporter, HttpServletRequest request) {
		try {
			Map<String, String> dataSet = commonData(result, reporter, request);
			dataSet.put(TITLE, !HTMLGCReporter.isPrinterFriendly(request) ? "chartContainer" : "chartContainer-gcPauseTimeGraph");
			HTMLBuilders hbs = null;
			if (request != null && request.getSession() != null) {
				hbs = (HTMLBuilders) request.getSession().getAttribute("HTML_BUILDERS");
			}
			TimeUnitType tu = (hbs != null && hbs.tu != null) ? hbs.tu : WebJSONBuilder.durationTimeUnit(result);
			dataSet.put(TIME_UNIT, tu.toString());
			String jsonData    = null;
			jsonData    = new StringBuilder("[")
					.append(WebJSONBuilder.buildGCPauseDurationJSON(result, tu))
					.append("]")
					.toString();
			dataSet.put(JSON_DATA, jsonData);
			return dataSet;
		} catch (Exception e) {
			s_logger.error("Failed to build gcPauseDurationGraphData: " + ExceptionUtil.getDetails(e));
			return new HashMap<>();
		}
	}
	/**
	 * A missing "p" or a decoded name GCGraphType does not recognize raises "Invalid Request",
	 * which is rethrown unchanged. Any other failure, such as undecodable base64, is logged and
	 * replaced by "Graph not found!!".
	 */
	public static GCGraphType getGraphType(HttpServletRequest request) {
		try {
			String filePath = request.getParameter("p");
			if (!StringUtil.isValid(filePath)) {
				throw new IllegalStateException("Invalid Request");
			}
			filePath = CodecUtil.base64Decode(filePath);
			GCGraphType graphType = GCGraphType.fromString(filePath);
			if (graphType == null) throw new IllegalStateException("Invalid Request");
			return graphType;
		} catch (IllegalStateException ie) {
			s_logger.error("Failed in getGraphType: " + ExceptionUtil.getDetails(ie));
			throw ie;
		} catch (Exception e) {
			s_logger.error("Failed in getGraphType: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Graph not found!!");
		}
	}

	/**
	 * Reads the decoded path from S3 when S3Util recognizes it; otherwise it reads only from
	 * within the upload directory. The first element of the returned contents is parsed as a JSON
	 * object. Gson fills a raw HashMap, returned as Map<String, String> through an unchecked
	 * conversion, and failures are reported the same way as in getGraphType.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Map<String, String> readContents(HttpServletRequest request) {
		try {
			String filePath = request.getParameter("p");
			if (!StringUtil.isValid(filePath)) {
				throw new IllegalStateException("Unable to find data");
			}
			filePath = CodecUtil.base64Decode(filePath);
			String content = null;
			if (S3Util.isS3FilePath(filePath)) {
				s_logger.info("S3 FilePath: " + filePath);
				String bucket = GCEasyS3FormBuilder.BUCKET_NAME;
				// API-channel requests read from the API bucket instead of the form bucket.
				if (Channel.isAPI(request)) {
					bucket = GCAPIServlet.API_BUCKET;
				}
				content = S3Reader.readS3FileContents(bucket, filePath).get(0);
			} else {
				// only a file inside the uploadDir folder, where the graph data is stored
				if (!FileUtil.isInUploadDir(filePath)) {
					throw new IllegalStateException("Graph not found!!");
				}
				content = FileUtil.readFileContents(filePath).get(0);
			} 
			return new Gson().fromJson(content, HashMap.class);
		} catch (IllegalStateException ie) {
			s_logger.error("Failed in readContents: " + ExceptionUtil.getDetails(ie));
			throw ie;
		} catch (Exception e) {
			s_logger.error("Failed in readContents: " + ExceptionUtil.getDetails(e));
			throw new IllegalStateException("Graph not found!!");
		}
	}
}
