/*
 * Returns the parsed GC log in a standardized export format rather than as an analysis report. The
 * lines are parsed through GCAPIServlet.parseLogs with no time filter or extra parameters, turned
 * into StandardizedGCData, given the web report share URL, and serialized as JSON. When XML is
 * accepted, the JSON is converted to XML under the given root element. Parse failures are mapped
 * to error responses the same way GCAPIServlet maps them, and no report is saved and no
 * notification is sent.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.api.pojo.StandardizedGCData;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.ui.DataExporterServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.json.XML;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StandardFormatAPIServlet extends BaseAPIServlet {
		
    private static final Logger s_logger = LogManager.getLogger(StandardFormatAPIServlet.class);
    
    @Override  
    protected Object analyze(String filePath, String fileName, List<String> gcLines, 
    		HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, 
    		String xmlRootElement, boolean isNormalizeUnits) throws Exception {
    	
    	// Step: Parse
        GCLog gcLog = null;
        try {
            // Null filter and parameters mean the request's time filter and initial timestamp
            // inputs are not applied to parsing here.
            gcLog = GCAPIServlet.parseLogs(filePath, gcLines, null, null);
            // An empty event list counts as a parse failure, as in GCAPIServlet.
            if(gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
                return APIResponseBuilder.buildErrorResponse(GCAPIServlet.LOG_PARSING_FAILED, 
                                                             acceptType, 
                                                             xmlRootElement);
            }
        
            // Step: just pass the data to standard format.		        
            StandardizedGCData standardizedGCData = DataExporterServlet.buildExportDataObject(gcLog);
            // The share URL is always derived from the request here. A failed generation gives
            // null, which shareURLSuffix turns into an empty web report link.
            String shareURL = GCAPIServlet.generateShareURL(request, filePath);
        	shareURL = GCAPIServlet.shareURLSuffix(request, shareURL);
            standardizedGCData.setWebReport(shareURL);
 
    		String json = DataExporterServlet.buildExportDataJson(standardizedGCData);
    		// For XML, the JSON text is parsed into a JSONObject and converted by org.json's
    		// XML.toString under xmlRootElement; for any other accept type, the JSON string is
    		// returned unchanged.
    		return acceptType == AcceptType.XML ? XML.toString(new JSONObject(json), xmlRootElement) : json;
        } catch(IllegalStateException e) {
            s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
            String reason = e.getMessage();
            String details = null;
            // Adds the same curl hint as GCAPIServlet when the message contains this exact text.
            if(reason != null && reason.contains("Either log file you are sending is not valid OR " +
            		"no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing")) {
                details = "If you are using CURL to fire the request, please use the option '--data-binary' instead of '--data'";
            }
            return APIResponseBuilder.buildErrorResponse(reason, details, acceptType, xmlRootElement);                
        } catch(Throwable e) {
            s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
            return APIResponseBuilder.buildErrorResponse(e, GCAPIServlet.LOG_PARSING_FAILED, 
            		acceptType, xmlRootElement);
        } 
    }    
    
    
	/**
	 * Uses GCAPIServlet's computation, so both servlets resolve the same bucket name.
	 */
	public static final String API_BUCKET = GCAPIServlet.computeBucketName();	
	
	@Override
	public String getBucketName() {
		return API_BUCKET;		
	}
	
	@Override
	public String getXMLRootElement() {
		return GCAPIServlet.GC_XML_ROOT_ELEMENT;
	}	
	
}
