/*
 * Serves GC event data as JSON: the request parameter d names a DataExportType, and only
 * GC_DURATION yields output. That path reads the GCAnalysisResult kept in the HTTP session under
 * diamondGCAnalysisResult. It converts each GCEvent of its log into the api pojo GCEvent, with
 * sizes rendered in one unit chosen for the whole log, and serialises the collection with Gson.
 * Failures are logged, and the client then gets a plain failure message instead of JSON.
 */
package com.renvalor.diamondgc.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.diamondgc.api.pojo.StandardizedGCData;
import com.renvalor.diamondgc.entity.DataExportType;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.diamondgc.util.ExportDataFormatter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DataExporterServlet extends HttpServlet {

	public static final String DATA = "d";
	// Get a reference to Logger
	private static final Logger s_logger = LogManager.getLogger(DataExporterServlet.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			// If StringUtil.isValid rejects d, the client gets a short notice and no export work
			// runs.
			String data = request.getParameter(DATA);
			if(!StringUtil.isValid(data)){
				response.getWriter().write("Not a valid request");
				return;
			}
			
			// valueOf needs the exact constant name, e.g. d=GC_DURATION; any other text throws
			// IllegalArgumentException, which the catch below turns into the failure message.
			DataExportType dataExportType = DataExportType.valueOf(data);
			String exportedData = null;
			switch (dataExportType) {
			case GC_DURATION:
				exportedData = buildGCDurationExportData(request);
				break;
			default:
				break;
			}
			
			// Types other than GC_DURATION leave exportedData null, so they fall past the try
			// block and also receive the failure message.
			if(exportedData != null){
				response.setContentType("application/json");
				response.getWriter().write(exportedData);
				return;
			}
				
		} catch (Exception e) {
			s_logger.error("Failed to export Data: " + ExceptionUtil.getDetails(e));
		}
		response.getWriter().write("Sorry, failed to build the data");
	}

	public static String buildGCDurationExportData(HttpServletRequest request){
		HttpSession session = request.getSession();
		// If the session holds no result, result is null and the next line throws, which doProcess
		// reports as a failure; GCDurationComputeServlet.doGCLogAnalysis removes this same
		// attribute after reading it.
		GCAnalysisResult result = (GCAnalysisResult)session.getAttribute("diamondGCAnalysisResult");
		GCLog gcLog = result.getGcLog();
		StandardizedGCData standardizedGCData = buildExportDataObject(gcLog);
		return buildExportDataJson(standardizedGCData);
	}

	public static StandardizedGCData buildExportDataObject(GCLog gcLog) {
		StandardizedGCData standardizedGCData = new StandardizedGCData();
		if(gcLog != null && gcLog.getGcEvents() != null){
			HTMLGCReporter htmlGCReporter = new HTMLGCReporter();
			// The unit is picked once from the whole log, so every event's sizes are expressed in
			// the same unit and stay comparable across the export.
			BytesFormatter.Format preferedFormat = htmlGCReporter.toHeapSizeYAxisScale(gcLog);
			List<GCEvent> gcEvents = gcLog.getGcEvents();
			// mapGCEvent catches its own conversion errors and returns a partly filled event, so
			// this catch only covers failures outside that, such as in addEvent.
			for(GCEvent gcEvent : gcEvents){
				try{
					com.renvalor.diamondgc.api.pojo.GCEvent target = mapGCEvent(gcEvent, preferedFormat);
					standardizedGCData.addEvent(target);
				}catch(Exception e){
					s_logger.error("Failed to map the GCEvent: " + ExceptionUtil.getBriefDetails(e));
				}
			}
		}
		return standardizedGCData;
	}
	
	public static String buildExportDataJson(StandardizedGCData standardizedGCData) {
		Gson gson = new GsonBuilder().disableHtmlEscaping().create();
		return gson.toJson(standardizedGCData);
	}
	
	/**
	 * Returns null for a null source; otherwise fields are filled step by step, so an exception
	 * midway keeps the fields set before it, leaves the rest unset, and still returns the event.
	 */
	public static com.renvalor.diamondgc.api.pojo.GCEvent mapGCEvent(GCEvent source, BytesFormatter.Format preferedFormat){
		if(source == null)
			return null;
		
		com.renvalor.diamondgc.api.pojo.GCEvent target = new com.renvalor.diamondgc.api.pojo.GCEvent();
		try{
			ExportDataFormatter exportDataFormatter = new ExportDataFormatter();
			String dateString = exportDataFormatter.buildDateString(source.getWhen(), source.isWhenAbsolute(), source.getTimeZoneStr());
			target.setTimeStamp(dateString);
			if(source.getGcTime() != null){
				target.setDurationInSecs(source.getGcTime().getRealTime());
				// The pause field is set only when getSTWTime is positive, while the real-time
				// duration is copied whenever gcTime exists.
				if(source.getGcTime().getSTWTime() != null && source.getGcTime().getSTWTime() > 0f)
					target.setPauseDurationInSecs(source.getGcTime().getSTWTime());
			}
			target.setGcType(source.getGcEventType());
			// A null reclaimed-bytes value leaves that field unset, and the size fields below
			// are still set.
			if(source.getRelcaimedBytes() != null)
				target.setReclaimedBytes(BytesFormatter.convertTo(source.getRelcaimedBytes().longValue(), preferedFormat) + " " + preferedFormat);
			
			// Overall heap sizes are written even when zero, unlike the generation sizes below,
			// which need a value above zero.
			if(source.getOverallSize() != null){
				if(source.getOverallSize().getStartHeapSize() != null){
					// Each size string is convertTo's Float, a space, then the format's string
					// form; Float prints at least one decimal, so a result of 2 becomes "2.0 "
					// followed by the format.
					Float size = BytesFormatter.convertTo(source.getOverallSize().getStartHeapSize().longValue(), preferedFormat);
					target.setHeapSizeBeforeGC(size + " " + preferedFormat);
				}
				if(source.getOverallSize().getEndHeapSize() != null){
					Float size = BytesFormatter.convertTo(source.getOverallSize().getEndHeapSize().longValue(), preferedFormat);
					target.setHeapSizeAfterGC(size + " " + preferedFormat);
				}
			}
			
			if(source.getYoungGenSize() != null){
				// The > 0 checks mean a generation reported as zero gets no field at all rather
				// than a zero entry; old, perm and metaspace sizes below follow the same rule.
				if(source.getYoungGenSize().getStartHeapSize() != null && source.getYoungGenSize().getStartHeapSize() > 0L){
					Float size = BytesFormatter.convertTo(source.getYoungGenSize().getStartHeapSize().longValue(), preferedFormat);
					target.setYoungGenSizeBeforeGC(size + " " + preferedFormat);
				}
				if(source.getYoungGenSize().getEndHeapSize() != null && source.getYoungGenSize().getEndHeapSize() > 0L){
					Float size = BytesFormatter.convertTo(source.getYoungGenSize().getEndHeapSize().longValue(), preferedFormat);
					target.setYoungGenSizeAfterGC(size + " " + preferedFormat);
				}
			}
			
			if(source.getOldGenSize() != null){
				if(source.getOldGenSize().getStartHeapSize() != null && source.getOldGenSize().getStartHeapSize() > 0L){
					Float size = BytesFormatter.convertTo(source.getOldGenSize().getStartHeapSize().longValue(), preferedFormat);
					target.setOldGenSizeBeforeGC(size + " " + preferedFormat);
				}
				if(source.getOldGenSize().getEndHeapSize() != null && source.getOldGenSize().getEndHeapSize() > 0L){
					Float size = BytesFormatter.convertTo(source.getOldGenSize().getEndHeapSize().longValue(), preferedFormat);
					target.setOldGenSizeAfterGC(size + " " + preferedFormat);
				}
			}
			
			if(source.getPermGenSize() != null){
				if(source.getPermGenSize().getStartHeapSize() != null && source.getPermGenSize().getStartHeapSize() > 0L){
					Float size = BytesFormatter.convertTo(source.getPermGenSize().getStartHeapSize().longValue(), preferedFormat);
					target.setPermGenSizeBeforeGC(size + " " + preferedFormat);
				}
				if(source.getPermGenSize().getEndHeapSize() != null && source.getPermGenSize().getEndHeapSize() > 0L){
					Float size = BytesFormatter.convertTo(source.getPermGenSize().getEndHeapSize().longValue(), preferedFormat);
					target.setPermGenSizeAfterGC(size + " " + preferedFormat);
				}
			}
			
			if(source.getMetaSpaceSize() != null){
				if(source.getMetaSpaceSize().getStartHeapSize() != null && source.getMetaSpaceSize().getStartHeapSize() > 0L){
					Float size = BytesFormatter.convertTo(source.getMetaSpaceSize().getStartHeapSize().longValue(), preferedFormat);
					target.setMetaSpaceSizeBeforeGC(size + " " + preferedFormat);
				}
				if(source.getMetaSpaceSize().getEndHeapSize() != null && source.getMetaSpaceSize().getEndHeapSize() > 0L){
					Float size = BytesFormatter.convertTo(source.getMetaSpaceSize().getEndHeapSize().longValue(), preferedFormat);
					target.setMetaSpaceSizeAfterGC(size + " " + preferedFormat);
				}
			}
			
		} catch(Exception e){
			s_logger.error("Failed to build the GCEvent: " + ExceptionUtil.getBriefDetails(e));
		}
		return target;
	}
}
