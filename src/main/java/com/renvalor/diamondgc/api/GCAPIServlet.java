/*
 * Handles a GC log analysis API request from start to finish. It builds a share URL, returns early
 * when the save-only flag is set, reads the time filter and initial timestamp from the request,
 * parses the log lines into a GCLog, analyzes it, and builds the graphs and a printer-friendly
 * report link for the response. Failures in input, parse or analysis are answered with an error
 * response in the requested accept type instead of being thrown. A finally block saves the report
 * and sends the email notification on every exit, using whatever result, threshold and share URL
 * were set by then. Its static helpers for parsing, share URLs and bucket naming are also called
 * by StandardFormatAPIServlet.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.analyzer.DiamondGCAnalysisOrchestrator;
import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCThreshold;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator;
import com.renvalor.diamondgc.ui.MyGCReportURLGeneratorServlet;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.APINotifier;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.util.AppOffering;
import com.renvalor.util.Channel;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.StringUtil;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * API: Think before you change it.
 */
public class GCAPIServlet extends BaseAPIServlet {
 
	protected static final Logger s_logger = LogManager.getLogger(GCAPIServlet.class);

	public static final String LOG_PARSING_FAILED = "GC Log format not recognized. Failed to parse GC Log";
    public static final String LOG_ANALYSIS_FAILED = "Failed to analyze GC Log";
    public static final String GC_XML_ROOT_ELEMENT = "gceasyResponse";
    /**
     * Placeholder text that appears inside NOTIFICATION_BODY.
     */
    public static final String URL_TOKEN = "$URL$";
	public static final String NOTIFICATION_SUBJECT = "GCeasy API report";
	public static final String NOTIFICATION_ERROR_BODY = "Hello User!\n Your GC Log couldn't be analyzed.\nCheers,\nRenvalor Team";
	public static final String NOTIFICATION_BODY = "Hello User!\n Your GCeasy report can be found here: $URL$.\nCheers,\nRenvalor Team";
	/**
	 * Base bucket name; computeBucketName appends an enterprise client suffix to it when hosted
	 * for an enterprise.
	 */
	public static final String DEFAULT_BUCKET_NAME = "gceasydumps-api";
	
    /**
     * Delegates with a null shareURLPrefix, so the share URL is derived from the request.
     */
    @Override
    public Object analyze(String filePath, 
                             String fileName, 
                             List<String> gcLines, 
                             HttpServletRequest request,
                             AuthData authData, 
                             String origin,
                             AcceptType acceptType, 
                             String xmlRootElement,
                             boolean isNormalizedUnits) throws Exception {
        return analyze(filePath, fileName, gcLines, request, authData, origin, 
        		acceptType, xmlRootElement, isNormalizedUnits, null);
    }    
    
    
    public Object analyze(String filePath, 
                         String fileName, 
                         List<String> gcLines,
                         HttpServletRequest request,
                         AuthData authData,
                         String origin,
                         AcceptType acceptType, 
                         String xmlRootElement,
                         boolean isNormalizedUnits,
                         String shareURLPrefix) throws Exception {
        
        // Read by the finally block and passed to ReportSaver; every error-return path below sets
        // it to true before returning.
        boolean isErrorReport = Boolean.FALSE;
        // These locals start as null so the finally block can use them even after an early return.
        GCAnalysisResult result = null;
        String shareURL = null;
        GCThreshold threshold = null;
        String pdfReport = null;
        try {
                   
        	// A valid caller-supplied prefix takes precedence over the request-derived one. Either
        	// generator returns null on failure, and shareURLSuffix then turns null into an empty
        	// string.
        	shareURL = StringUtil.isValid(shareURLPrefix) ? 
        			generateShareURL(shareURLPrefix, filePath) : generateShareURL(request, filePath);
        	shareURL = shareURLSuffix(request, shareURL);
        	
            // Save-only requests return before any parsing. The finally block still runs, saving
            // with a null result and isErrorReport false, and notifying with the share URL.
            boolean isSaveOnlyFlag = isSaveOnlyFlagPassed(request);
            if(isSaveOnlyFlag) {
                return APIResponseBuilder.buildSaveOnlyResponse(shareURL, acceptType);
            }                
            
            TimeFilterInput tfInput = null;
            // Only IllegalArgumentException becomes an error response here; any other exception
            // leaves the method after the finally block runs.
            try {
            	tfInput = TimeFilterInputParser.parse(request);
            } catch(IllegalArgumentException e) {
            	isErrorReport = Boolean.TRUE;
            	s_logger.error("Failed to filter based on timestamp: " + ExceptionUtil.getDetails(e));
            	return APIResponseBuilder.buildErrorResponse("Failed to filter GC Logs", e.getMessage(), acceptType, xmlRootElement);
            }

            GCEventCalendar initialTimestamp = null;
            try {
            	initialTimestamp = InitialTimeStampInputParser.parse(request);
            } catch(IllegalArgumentException e) {
            	isErrorReport = Boolean.TRUE;
            	s_logger.error("Failed to parse InitialTimeStamp on timestamp: " + ExceptionUtil.getDetails(e));
            	return APIResponseBuilder.buildErrorResponse("Failed to parse initialTimestamp", e.getMessage(), acceptType, xmlRootElement);
            }
                          
            
            GCLog gcLog = null;
            try {
                // The initial timestamp reaches the parser only through OtherParameters, and it
                // may be null when the request gives none.
                OtherParameters oParameters = new OtherParameters();
                oParameters.setInitialTimeStamp(initialTimestamp);
                
                gcLog = parseLogs(filePath, gcLines, tfInput, oParameters);
                // A log with zero parsed events is treated the same as a failed parse.
                if(gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0) {
                    isErrorReport = Boolean.TRUE;
                    return APIResponseBuilder.buildErrorResponse(LOG_PARSING_FAILED, 
                                                                 acceptType, 
                                                                 xmlRootElement);
                }                  
            } catch(IllegalStateException e) {
            	isErrorReport = Boolean.TRUE;
                s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
                String reason = e.getMessage();
                String details = null;
                // The curl hint is added only when the exception message contains this exact text;
                // any other message is returned with null details.
                if(reason != null && reason.contains("Either log file you are sending is not valid OR " +
                		"no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing")) {
                    details = "If you are using CURL to fire the request, please use the option '--data-binary' instead of '--data'";
                }
                return APIResponseBuilder.buildErrorResponse(reason, details, acceptType, xmlRootElement);                
            } catch(Throwable e) {
            	isErrorReport = Boolean.TRUE;
                s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
                return APIResponseBuilder.buildErrorResponse(e, LOG_PARSING_FAILED, acceptType, xmlRootElement);
            }                  
                             
            // The threshold is used for analysis, for the response and, through the finally block,
            // for the saved report.
            threshold = getGCThreshold(authData);
            try {
            	result = analyzeGCLogs(gcLog, filePath, threshold, tfInput);
                if(result == null) {
                	isErrorReport = Boolean.TRUE;
                    return APIResponseBuilder.buildErrorResponse(LOG_ANALYSIS_FAILED, 
                                                                 acceptType, 
                                                                 xmlRootElement);
                }                     
            } catch(Throwable e) {
            	isErrorReport = Boolean.TRUE;
                s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
                return APIResponseBuilder.buildErrorResponse(e, LOG_ANALYSIS_FAILED, acceptType, xmlRootElement);
            }  

            // Graph building sits outside any local catch, so an exception here propagates to the
            // caller after the finally block runs.
            Graphs graphs = GraphAPIJFreeChartResponseBuilder.buildGraphs(result, request);
            
            // For a generated link X and a request prefix P, the result is
            // P/X&<CHANNEL_API>&isPrinterFriendly=true, where <CHANNEL_API> is the value of
            // Channel.CHANNEL_API.
            pdfReport = new StringBuilder()
            		.append(MyGCReportURLGeneratorServlet.generateURLWithOutPath(filePath))
            		.append("&").append(Channel.CHANNEL_API).append("&")
            		.append("isPrinterFriendly").append("=true").toString();
            pdfReport = ShareURLUtil.urlPrefix(request) + "/" + pdfReport;
            
            return APIResponseBuilder.buildResponse(result, 
                                                    shareURL, 
                                                    threshold, 
                                                    acceptType, 
                                                    isNormalizedUnits, 
                                                    graphs, 
                                                    pdfReport);                 
        } finally {
	        // Save API report
	        ReportSaver.saveAPIReport(result, filePath, fileName, isErrorReport, authData, origin, threshold);
	                
	       	// Email notification
	       	APINotifier.notifyEmail(shareURL, request);
       	}
    }
    
    /**
     * Returns null on every path: for a non-null authData inside the try, and otherwise after the
     * try. The catch only logs.
     */
    private static GCThreshold getGCThreshold(AuthData authData) {
		try {
			if(authData != null) {
				return null;
			}
		} catch(Exception e) {
			s_logger.error("Failed to retrieve GC Threshold: " + ExceptionUtil.getDetails(e));
		}
    	return null;
    }

	/**
	 * Returns an empty string for an invalid share URL, such as the null from a failed
	 * generateShareURL. For example, a share URL U with no filter or timestamp inputs becomes
	 * U&channel=API. Each optional suffix from the request is appended after its own "&", and only
	 * when it is valid.
	 */
	public static String shareURLSuffix(HttpServletRequest request, String shareURL) {
		if(!StringUtil.isValid(shareURL)) {
			return "";
		}
		StringBuilder suffix = new StringBuilder();
		suffix.append(shareURL).append("&").append("channel")
			.append("=").append(Channel.API.name());
		
		String timeFilterSuffix = TimeFilterInputParser.buildURLSuffix(request);
		if(StringUtil.isValid(timeFilterSuffix)) {
			suffix.append("&").append(timeFilterSuffix);
		}		
		
		String initialTimeStampSuffix = InitialTimeStampInputParser.buildURLSuffix(request);
		if(StringUtil.isValid(initialTimeStampSuffix)) {
			suffix.append("&").append(initialTimeStampSuffix);
		}		
		return suffix.toString();
	}		
	
    /**
     * Prepends the caller's prefix to the generated report link. Any exception is logged and
     * yields null rather than propagating.
     */
    public static String generateShareURL(String shareURLPrefix, String filePath) {
    	try {
	        String link = MyGCReportURLGeneratorServlet.generateURL(filePath);
	        return shareURLPrefix + link;
    	} catch(Exception e) {
    		s_logger.error("Failed to generation Share URL: " + filePath + ", " + ExceptionUtil.getDetails(e));
    	}
    	return null;
    }            	
    
    /**
     * Same as the prefix variant, except the prefix comes from ShareURLUtil.urlPrefix(request).
     */
    public static String generateShareURL(HttpServletRequest request, String filePath) {
    	try {
	        String link = MyGCReportURLGeneratorServlet.generateURL(filePath);
	        return ShareURLUtil.urlPrefix(request) + link;
    	} catch(Exception e) {
    		s_logger.error("Failed to generation Share URL: " + filePath + ", " + ExceptionUtil.getDetails(e));
    	}
    	return null;
    }            	
    
    /**
     * Creates a new parser orchestrator for each call. The filter and parameters are passed
     * through unchanged and may be null, as StandardFormatAPIServlet passes them.
     */
    public static GCLog parseLogs(String filePath, List<String> gcLines, 
    		TimeFilterInput tf, OtherParameters oParams) {
    	DiamondGCParserOrchestrator orchestrator = new DiamondGCParserOrchestrator();
    	s_logger.info("Parsing the file: " + filePath);
    	return orchestrator.parse(gcLines, tf, oParams);
    }   
        
    /**
     * Creates a new analysis orchestrator for each call and returns its result as is; a null
     * result is handled by the caller.
     */
    private GCAnalysisResult analyzeGCLogs(GCLog gcLog, String filePath, GCThreshold threshold,
    		TimeFilterInput tfInput) {
    	DiamondGCAnalysisOrchestrator analysisOrchestrator = new DiamondGCAnalysisOrchestrator();
    	return analysisOrchestrator.orchestrate(gcLog, filePath, threshold, tfInput);
    } 
    
    /**
     * Outside enterprise hosting the name is gceasydumps-api; otherwise it is
     * gceasydumps-api-<client>. Any exception falls back to the default name.
     */
    public static String computeBucketName() {
		try {
			if(!AppOffering.isEnterpriseHosted()) {
				return DEFAULT_BUCKET_NAME;
			} 
			return DEFAULT_BUCKET_NAME + "-" + AppOffering.getEnterpriseHostClient();
		} catch(Exception e) {
			return DEFAULT_BUCKET_NAME;
		}
    } 
    
    /**
     * Computed once, during class initialization. DEFAULT_BUCKET_NAME is a compile-time constant,
     * so it is already available even though this field is declared later.
     */
    public static final String API_BUCKET = computeBucketName();	
    
    /**
     * Returns the cached value, so a hosting change after class load is not reflected.
     */
    @Override
    public String getBucketName() {
		return API_BUCKET;		
    }
    
    /**
     * XML responses are wrapped in the gceasyResponse root element.
     */
    @Override
    public String getXMLRootElement() {
    	return GC_XML_ROOT_ELEMENT;
    }
    
}
