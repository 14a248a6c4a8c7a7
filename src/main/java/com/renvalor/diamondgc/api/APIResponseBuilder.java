/*
 * Turns an analysis result, a shared report link or a failure into an API answer object and
 * serializes it. Every public builder ends in toResponse, which writes XML through org.json when
 * XML is asked for and JSON through Gson otherwise. The error builders all go through
 * buildBaseErrorResponse, which stamps an incident id and a Fault on whatever BaseJSONResponse it
 * is given. buildResponse starts from the JSON that JSONBuilder produces and parses it back with
 * Gson. It then adds KPIs, graphs, parser type, links and, when asked, heap sizes normalized to
 * bytes.
 */
package com.renvalor.diamondgc.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.diamondgc.api.pojo.Fault;
import com.renvalor.diamondgc.api.pojo.GCEasyJSONResponse;
import com.renvalor.diamondgc.api.pojo.GenSize;
import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.api.pojo.JVMHeapSize;
import com.renvalor.diamondgc.api.pojo.KPI;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCThreshold;
import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.KPIHTMLBuilder;
import com.renvalor.diamondgc.reporter.ThroughputHTMLBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseJSONResponse;
import com.renvalor.util.UserErrorUtil;

import org.json.JSONObject;
import org.json.XML;

/**
 * Builds the API answers (analysis, save-only and fault) as JSON, or as XML under the given root
 * element when XML is asked for.
 */
public class APIResponseBuilder {
	/**
	 * Root element for the save-only and full analysis answers; the error builders take their root
	 * element from the caller instead.
	 */
	private static final String XML_ROOT_ELEMENT = "gceasyResponse";

	public static Object buildErrorResponse(String reason, AcceptType acceptType, String xmlRootElement) {
		return buildErrorResponse(reason, null, acceptType, xmlRootElement);
	}

	public static Object buildErrorResponse(Throwable e, String reason, AcceptType acceptType, String xmlRootElement) {
		// A null Throwable gives null details rather than a NullPointerException.
		String details = e != null ? e.getMessage() : null;
		return buildErrorResponse(reason, details, acceptType, xmlRootElement);
	}

	public static Object buildErrorResponse(String reason, String details, AcceptType acceptType, String xmlRootElement) {
		return buildBaseErrorResponse(new GCEasyJSONResponse(), reason, details, acceptType, xmlRootElement);
	}

	/**
	 * Takes any BaseJSONResponse so that other answer types can carry the same fault shape; the
	 * incident id set here becomes the answer's responseId.
	 */
	public static Object buildBaseErrorResponse(BaseJSONResponse response, String reason, String details, AcceptType acceptType, String xmlRootElement) {
		response.setResponseId(UserErrorUtil.getIncidentId());
		response.setFault(new Fault(reason, details));
		return toResponse(response, acceptType, xmlRootElement);
	}

	public static Object buildSaveOnlyResponse(String sharedURL, AcceptType acceptType) {
		GCEasyJSONResponse response = new GCEasyJSONResponse();
		response.setResponseId(UserErrorUtil.getIncidentId());
		// A save-only answer has no analysis, so the shared link is put into both graphURL and
		// webReport.
		response.setGraphURL(sharedURL);
		response.setWebReport(sharedURL);
		return toResponse(response, acceptType, XML_ROOT_ELEMENT);
	}

	/**
	 * The body is the one JSONBuilder builds, plus the KPIs, the graphs, the parser type and the
	 * web and printer-friendly report links; with normalized units the heap sizes are in bytes.
	 */
	public static Object buildResponse(GCAnalysisResult result, String sharedURL, GCThreshold threshold, AcceptType acceptType,
			boolean isNormalizedUnits, Graphs graphs, String pdfReport) {
		// JSONBuilder's JSON string is parsed into a GCEasyJSONResponse so the fields below can be
		// set on a typed object; Gson drops any JSON key that has no matching field.
		GCEasyJSONResponse response = new Gson().fromJson(JSONBuilder.buildResponse(result, sharedURL), GCEasyJSONResponse.class);
		ThroughputHTMLBuilder throughputHTMLBuilder = new ThroughputHTMLBuilder();
		// Throughput comes from a ThroughputHTMLBuilder that has processed this result, while
		// average and maximum latency are computed straight from the result.
		throughputHTMLBuilder.process(result);
		response.setGcKPI(new KPI(KPIHTMLBuilder.calculateThroughputFloat(throughputHTMLBuilder),
				KPIHTMLBuilder.computeAvgLatency(result), KPIHTMLBuilder.computeMaxLatency(result)));
		response.setGraphs(graphs);
		response.setParserType(result.getGcLog().getParserType());
		// Without normalized units, the jvmHeapSize from JSONBuilder's JSON is kept as it is; with
		// them it is replaced, and it becomes null when the result has no heap stats.
		if (isNormalizedUnits) {
			response.setJvmHeapSize(buildNormalizedJVMHeapSize(result.getJVMHeapStats()));
		}
		response.setWebReport(sharedURL);
		response.setPDFReport(pdfReport);
		return toResponse(response, acceptType, XML_ROOT_ELEMENT);
	}

	/**
	 * The heap sizes in bytes without unit (BytesFormatter's normalized form), for callers that
	 * compare numbers, e.g. 2048 KB gives "2097152.0".
	 */
	private static JVMHeapSize buildNormalizedJVMHeapSize(JVMHeapStats stats) {
		// No heap stats means no jvmHeapSize section at all.
		if (stats == null) return null;
		JVMHeapSize heapSize = new JVMHeapSize();
		heapSize.setYoungGen(normalized(stats.getYoungGenSize(), stats.getPeakYoungGenSize()));
		heapSize.setOldGen(normalized(stats.getOldGenSize(), stats.getPeakOldGenSize()));
		heapSize.setPermGen(normalized(stats.getPermGenSize(), stats.getPeakPermGenSize()));
		heapSize.setMetaSpace(normalized(stats.getMetaSpaceSize(), stats.getPeakMetaSpaceSize()));
		heapSize.setTotal(normalized(stats.getOverallSize(), stats.getPeakOverallSize()));
		return heapSize;
	}

	private static GenSize normalized(Long allocated, Long peak) {
		// An area with no allocated size (null, zero or negative) is left out as null; a missing
		// peak is written as 0.
		if (allocated == null || allocated <= 0) return null;
		return new GenSize(BytesFormatter.toString(allocated, true), BytesFormatter.toString(peak != null ? peak : 0, true));
	}

	private static String toResponse(BaseJSONResponse response, AcceptType acceptType, String xmlRootElement) {
		if (acceptType == AcceptType.XML) {
			// The response bean becomes a JSONObject through its getters, and XML.toString wraps
			// it in the given root element.
			return XML.toString(new JSONObject(response), xmlRootElement);
		}
		return new GsonBuilder().disableHtmlEscaping().create().toJson(response);
	}
}
