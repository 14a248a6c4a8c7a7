package com.renvalor.diamondgc.api;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCGraphType;
import com.renvalor.diamondgc.reporter.GraphDataBuilder;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.util.Channel;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Graphs of the API answer, only when the request asks for them (graphs=true): the data of the
 * heap-after-GC graph is stored next to the log, and the answer links to the graph page that
 * reads it (GraphDataBuilder.readContents).
 */
public class GraphAPIJFreeChartResponseBuilder {
	private static final Logger s_logger = LogManager.getLogger(GraphAPIJFreeChartResponseBuilder.class);
	public static final String GRAPHS = "graphs";

	public static Graphs buildGraphs(GCAnalysisResult result, HttpServletRequest request) {
		if (!"true".equalsIgnoreCase(request.getParameter(GRAPHS))) {
			return null;
		}
		try {
			String data = new Gson().toJson(GraphDataBuilder.heapAfterGCGraphData(result, new HTMLGCReporter(), request));
			FileIdentifier fid = BaseAPIServlet.writeGraphToFileSystem(data, GCAPIServlet.API_BUCKET, request,
					"-" + GCGraphType.HEAP_AFTER_GC.name().toLowerCase());
			return new Graphs(ShareURLUtil.urlPrefix(request) + BaseAPIServlet.IMAGE_SERVLET + "?p=" + CodecUtil.base64Encode(fid.getPath())
					+ "&" + Channel.CHANNEL_API);
		} catch (Exception e) {
			s_logger.error("Failed to build the graphs: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
