/*
 * Serves GC-log analysis requests over the API: it checks the user limit, builds a share URL,
 * reads the time-filter and initial-timestamp inputs, parses the log lines into a GCLog, analyzes
 * them, and builds the graphs and a printer-friendly report link before building the response.
 * Each step that catches a failure returns an error response shaped by the accept type and XML
 * root element. The finally block saves the report and sends the email only when the limit check
 * passed. It uses whatever result, threshold, share URL and error flag had been set when control
 * left the try.
 */
package com.renvalor.diamondgc.api;

import com.renvalor.diamondgc.analyzer.DiamondGCAnalysisOrchestrator;
import com.renvalor.diamondgc.api.pojo.Graphs;
import com.renvalor.diamondgc.entity.GCAnalysisResult;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.parser.DiamondGCParserOrchestrator;
import com.renvalor.diamondgc.ui.MyGCReportURLGeneratorServlet;
import com.renvalor.entity.GCThreshold;
import com.renvalor.entity.Org;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.APINotifier;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.license.UserLimitPE;
import com.renvalor.util.App;
import com.renvalor.util.Channel;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Adapts BaseAPIServlet to GC logs, supplying the GC bucket name and the XML root element used in
 * error and XML responses.
 */
public class GCAPIServlet extends BaseAPIServlet {

  protected static final Logger s_logger = LogManager.getLogger(GCAPIServlet.class);
  
  public static final String LOG_PARSING_FAILED = "GC Log format not recognized. Failed to parse GC Log";
  public static final String LOG_ANALYSIS_FAILED = "Failed to analyze GC Log";
  public static final String GC_XML_ROOT_ELEMENT = "gceasyResponse";
  public static final String URL_TOKEN = "$URL$";
  public static final String NOTIFICATION_SUBJECT = "GCeasy API report";
  public static final String NOTIFICATION_ERROR_BODY = "Hello User!\n Your GC Log couldn't be analyzed.\nCheers,\nRenvalor Team";
  /**
   * URL_TOKEN sits inside this body text to mark where a report link goes.
   */
  public static final String NOTIFICATION_BODY = "Hello User!\n Your GCeasy report can be found here: " + URL_TOKEN + ".\nCheers,\nRenvalor Team";
  
  
  /**
   * Delegates with a null shareURLPrefix, so the share URL is always derived from the request.
   */
  public Object analyze(String filePath, String fileName, List<String> gcLines, HttpServletRequest request,
      AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception  {
  
    return analyze(filePath, fileName, gcLines, request, authData, origin, acceptType, xmlRootElement, isNormalizedUnits, null);
    
  }
  
  public Object analyze(String filePath, String fileName, List<String> gcLines, HttpServletRequest request,
      AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits, String shareURLPrefix) throws Exception  {
	  
    // These locals are declared outside the try because the finally block reads them, even after
    // an early return.
    boolean isErrorReport = Boolean.FALSE;
    GCAnalysisResult result = null;
    String shareURL = null;
    GCThreshold threshold = null;
    String pdfReport = null;
    boolean isWithInLimit = Boolean.FALSE;
    try {
      
      // The limit check runs first. If it throws, isWithInLimit stays false and the finally block
      // saves nothing and sends no email.
      isWithInLimit = UserLimitPE.accept(request, App.GC_EASY, ReportType.API, Boolean.TRUE);
      
      // A valid prefix wins over the request-derived one. Either generator returns null on
      // failure, and shareURLSuffix then turns that into "".
      shareURL = StringUtil.isValid(shareURLPrefix) ? generateShareURL(shareURLPrefix, filePath) : generateShareURL(request, filePath);
      
      shareURL = shareURLSuffix(request, shareURL);

      boolean isSaveOnlyFlag = isSaveOnlyFlagPassed(request);
      // Save-only returns before any parsing. The finally block still runs and saves with a null
      // result and isErrorReport false.
      if (isSaveOnlyFlag) {
        return APIResponseBuilder.buildSaveOnlyResponse(shareURL, acceptType);
      }
      
       
      TimeFilterInput tfInput = null;
      GCEventCalendar initialTimestamp = null;
      try {
        // A malformed filter arrives as IllegalArgumentException, and its message becomes the
        // detail of the error response.
        tfInput = TimeFilterInputParser.parse(request);
      } catch(IllegalArgumentException e) {
        isErrorReport = Boolean.TRUE;
        s_logger.error("Failed to filter based on timestamp: " + ExceptionUtil.getDetails(e));
        return APIResponseBuilder.buildErrorResponse("Failed to filter GC Logs", e.getMessage(), acceptType, xmlRootElement);
      }
      try {
        initialTimestamp = InitialTimeStampInputParser.parse(request);
      } catch(IllegalArgumentException e) {
        isErrorReport = Boolean.TRUE;
        s_logger.error("Failed to parse InitialTimeStamp on timestamp: " + ExceptionUtil.getDetails(e));
        return APIResponseBuilder.buildErrorResponse("Failed to parse initialTimestamp", e.getMessage(), acceptType, xmlRootElement);
      }
      
  
  
      GCLog gcLog = null;
  
      try {
        // The initial timestamp reaches the parser only through OtherParameters.
        OtherParameters oParameters = new OtherParameters();
        oParameters.setInitialTimeStamp(initialTimestamp);
        gcLog = parseLogs(filePath, gcLines, tfInput, oParameters);
        // A null log, a null event list or an empty event list all count as an unrecognized
        // format.
        if ( gcLog == null || gcLog.getGcEvents() == null || gcLog.getGcEvents().size() == 0 ) {
          isErrorReport = Boolean.TRUE;
          return APIResponseBuilder.buildErrorResponse(LOG_PARSING_FAILED, acceptType, xmlRootElement);
        }
      } catch (IllegalStateException e) {
        isErrorReport = Boolean.TRUE;
        s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
        String reason = e.getMessage();
        String details = null;
        // Only this exact parser message earns the hint about sending with --data-binary; any
        // other IllegalStateException reason is returned with null details.
        if(reason.contains("Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing")) {
          details = "If you are using CURL to fire the request, please use the option '--data-binary' instead of '--data'";
        }
        return APIResponseBuilder.buildErrorResponse(reason, details, acceptType, xmlRootElement);
      } catch (Throwable e) {
        isErrorReport = Boolean.TRUE;
        s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
        return APIResponseBuilder.buildErrorResponse(e, LOG_PARSING_FAILED, acceptType, xmlRootElement);
      }
      
      threshold = getGCThreshold(authData);
      
      try {
        // The same tfInput used for parsing is passed to analysis, along with the request.
        result = analyzeGCLogs(gcLog, filePath, threshold, tfInput, request);
        if (result == null) {
          isErrorReport = Boolean.TRUE;
          return APIResponseBuilder.buildErrorResponse(LOG_ANALYSIS_FAILED, acceptType, xmlRootElement);
        }
      } catch (Throwable e) {
        isErrorReport = Boolean.TRUE;
        s_logger.error("Failed to parse API GC Logs: " + ExceptionUtil.getDetails(e));
        return APIResponseBuilder.buildErrorResponse(e, LOG_ANALYSIS_FAILED, acceptType, xmlRootElement);
      }

      Graphs graphs = GraphAPIJFreeChartResponseBuilder.buildGraphs(result, request);
      
      // Builds "<report link>&<CHANNEL_API>&isPrinterFriendly=true". The next lines prepend the
      // request's URL prefix and a "/", then swap the host.
      pdfReport = new StringBuilder()
      		.append(MyGCReportURLGeneratorServlet.generateURLWithOutPath(filePath))
      		.append("&").append(Channel.CHANNEL_API)
      		.append("&").append("isPrinterFriendly").append("=true")
      		.toString();
      
      pdfReport = ShareURLUtil.urlPrefix(request) + "/" + pdfReport;
      
      pdfReport = CloudUtil.replaceHost(pdfReport);
      
      // The host is swapped only here, so on error returns the finally block notifies with the URL
      // as built before this line.
      shareURL = CloudUtil.replaceHost(shareURL);
      
      // Forwards the finished result and the share URL to YCReceiverServlet before the response is
      // built.
      new YCReceiverServlet().handleEEGCUpload(result, shareURL, request, Boolean.TRUE, "API upload");

      return APIResponseBuilder.buildResponse(result, shareURL, threshold, acceptType, isNormalizedUnits, graphs, pdfReport, request);
    } finally {
	if (isWithInLimit) {
    	    ReportSaver.saveAPIReport(result, filePath, fileName, isErrorReport, authData, origin, threshold, request);
    	    APINotifier.notifyEmail(shareURL, request);
	} 
    }
  }
  
  private static GCThreshold getGCThreshold(AuthData authData)  {
    try {
      if (authData != null) {
              return null;
     }
    } catch(Exception e) {
      s_logger.error("Failed to retrieve GC Threshold: " + ExceptionUtil.getDetails(e));
    }
    return null;
  }

  /**
   * Turns null or invalid URLs into "". Otherwise it appends channel=API and any filter
   * parameters, for example "<url>&channel=API&<time filter>&<initial timestamp>". Empty suffixes
   * are skipped so no stray "&" appears.
   */
  public static String shareURLSuffix(HttpServletRequest request, String shareURL) {
    if (!StringUtil.isValid(shareURL)) return "";
    StringBuilder suffix = new StringBuilder();
    suffix.append(shareURL).append("&").append("channel")
    .append("=").append(Channel.API.name());
    
    String timeFilterSuffix = TimeFilterInputParser.buildURLSuffix(request);
    if (StringUtil.isValid(timeFilterSuffix)) {
      suffix.append("&").append(timeFilterSuffix);
    }
    
    String initialTimeStampSuffix = InitialTimeStampInputParser.buildURLSuffix(request);
    if (StringUtil.isValid(initialTimeStampSuffix)) {
      suffix.append("&").append(initialTimeStampSuffix);
    }
    
    return suffix.toString();
  }
  
  /**
   * Returns null instead of throwing when link generation fails, after logging the file path.
   */
  public static String generateShareURL(String shareURLPrefix, String filePath)  {
    try {
      String link = MyGCReportURLGeneratorServlet.generateURL(filePath);
      return shareURLPrefix + link;
    } catch(Exception e) {
      s_logger.error("Failed to generation Share URL: " + filePath + ", " + ExceptionUtil.getDetails(e));
      return null;
    }
  }

  /**
   * Same as the prefix variant, but the prefix comes from ShareURLUtil.urlPrefix(request).
   */
  public static String generateShareURL(HttpServletRequest request, String filePath)  {
    try {
      String link = MyGCReportURLGeneratorServlet.generateURL(filePath);
      return ShareURLUtil.urlPrefix(request) + link;
    } catch(Exception e) {
      s_logger.error("Failed to generation Share URL: " + filePath + ", " + ExceptionUtil.getDetails(e));
      return null;
    }
  }

  
  /**
   * A new orchestrator is made on each call. filePath is only logged, and the lines themselves are
   * parsed.
   */
  public static GCLog parseLogs(String filePath, List<String> gcLines, TimeFilterInput tf, OtherParameters oParams) {
    DiamondGCParserOrchestrator orchestrator = new DiamondGCParserOrchestrator();
    s_logger.info("Parsing the file: " + filePath);
    return orchestrator.parse(gcLines, tf, oParams);
  }
 
  /**
   * Returns whatever the orchestrator yields; analyze treats null as an analysis failure.
   */
  private GCAnalysisResult analyzeGCLogs(GCLog gcLog, String filePath, GCThreshold threshold, TimeFilterInput tfInput, HttpServletRequest request) {
    DiamondGCAnalysisOrchestrator analysisOrchestrator = new DiamondGCAnalysisOrchestrator();
    return analysisOrchestrator.orchestrate(gcLog, filePath, threshold, tfInput, request);
  }
  
  /**
   * Uses the GC_EASY app bucket for the given org.
   */
  @Override
  public String getDefaultBucketName(Org org) {
    return S3FormBuilder.getBucketName(App.GC_EASY, org);
  }

  public String getXMLRootElement() {
    return GC_XML_ROOT_ELEMENT;
  }
}
