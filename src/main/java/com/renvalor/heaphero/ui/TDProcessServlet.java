/*
 * Sends the thread dump text from a session's saved heap report to a remote thread dump analysis
 * API and returns the resulting graph URL. If no URL comes back, it falls back to a local page
 * that shows the raw dump. doProcess reads the WebResponse from the hdJsonResponse session
 * attribute, calls analyzeInFT, and writes either the URL or ./heap-report-thread.jsp as the
 * response body. computeAPIEndPoint picks the public endpoint outside the enterprise, trial and
 * hosted offerings, or builds one from the fastThreadServer property, and caches the result in a
 * static field. The static helpers also decide whether a heap snapshot has thread stacks worth
 * linking to.
 */
package com.renvalor.heaphero.ui;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.connector.HTTPConnector;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TDProcessServlet extends HttpServlet{
	protected static final Logger s_logger = LogManager.getLogger(TDProcessServlet.class);
	public static final String  NO_STACKTRACE = "Thread stacktraces aren't reported!";
	public static final String  STACKTRACE_HYPERLINK = "<i class=\"fas fa-code-branch orange fa-3x\"></i></i>&nbsp;To view all threads stacktrace <a href=\"heap-thread-progress.jsp\" target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>click here. <i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i></u></a>";
			
	/**
	 * Any exception is logged and answered with NO_STACKTRACE, so callers always get one of the
	 * two constants.
	 */
	public static String threadReportHyperlinkContent(HeapStats hs) {
		try {
			if(!isThreadDumpAvailable(hs)){
				return NO_STACKTRACE;
			}
			return STACKTRACE_HYPERLINK;
		} catch (Exception e) {
			s_logger.error("Failed to compute threadReportHyperlinkContent(): " + ExceptionUtil.getDetails(e));
			return NO_STACKTRACE;
		}
	}
	
	public static boolean isThreadDumpAvailable(HeapStats hs) {
		try {
			// A null hs, heap or table throws NullPointerException, which is caught and reported
			// as false, the same result as an empty table.
			return hs.heap.threadStacksTable.size() > 0;
		} catch (Exception e) {
			s_logger.error("Failed to compute isStacktracesAvailable(): " + ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}
	
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	doProcess(request, response);
    }
    
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	try {
    		WebResponse webResponse = (WebResponse)request.getSession().getAttribute("hdJsonResponse");
    		// A missing hdJsonResponse attribute routes to the error page with a session-expired
    		// message, and no analysis is attempted.
    		if(webResponse == null) {
    			UserErrorUtil.routeToErrorPage("Your session has expired. If you would like to view the report, please upload your file once again!", request, response, App.HEAP_HERO);
    			return;
    		}    		    		
    		    		
    		String graphURL = analyzeInFT(webResponse.ee.textThreadDump);
			// analyzeInFT returns null after a network error, a fault reply or any exception.
			// Whenever StringUtil.isValid rejects its result, the raw-dump page is used instead.
			if(StringUtil.isValid(graphURL)){
				response.getWriter().write(graphURL);
				return;
			}
			response.getWriter().write("./heap-report-thread.jsp");
    	} catch (Exception e) {
    		s_logger.error("Failed to process thread dump analysis request: " + ExceptionUtil.getDetails(e));
    		UserErrorUtil.routeToErrorPage("Failed to generated Thread Dump!", request, response, App.HEAP_HERO);
    	}
    }
    
    /**
     * The API reply is searched as raw text. Finding the fault marker means failure, and the graph
     * URL is the text between GRAPH_URL_ELEMENT and the next QUOTE.
     */
    public static final String FAULT_ELEMENT = "\"fault\":\"";
    public static final String GRAPH_URL_ELEMENT = "\"graphURL\":\"";
    public static final int GRAPH_URL_ELEMENT_LEN = GRAPH_URL_ELEMENT.length();
    public static final String QUOTE = "\"";
    
    /**
     * Set on the first call to computeAPIEndPoint that resolves an endpoint, then reused. Later
     * changes to the offering or to fastThreadServer therefore have no effect.
     */
    protected static String s_ftApiEndPoint;
    public static final String FT_SERVER_SYS_PROPERTY = "fastThreadServer";
    public static final String FT_SERVER_PUBLIC = "https://api.threads.example";
    public static final String FT_URL_SUFFIX = "/fastthread-api?apiKey=YOUR_API_KEY";
    public static final String FT_CONFIG_MSG = "In this page raw thread dump is printed. To see detailed "
			+ "thread dump analysis report (with proper graphs & visuals) refer to 'Thread dump analysis "
			+ "in HeapHero' section in <a href='https://docs.vendor.example/enterprise-edition-admin-manual/'"
			+ " target='_blank'><u>this document</u></a>.";
	
	public static String analyzeInFT(String threadDump) {
		try {
			// A flagged network error jumps to the catch block without any HTTP call, and the
			// method returns null.
			if(TContext.isNetworkError()) throw new IllegalStateException("Failed to connect with remote host");
			// computeAPIEndPoint returns null for an enterprise, trial or hosted setup without a
			// valid fastThreadServer. Any exception from postRequest becomes a null result.
			String response = HTTPConnector.postRequest(computeAPIEndPoint(), threadDump, "text");
			if(response.contains(FAULT_ELEMENT)) return null;	        	
        	return ParserUtil.plough(response, GRAPH_URL_ELEMENT, GRAPH_URL_ELEMENT_LEN, QUOTE);
        } catch (Exception e) {
        	s_logger.error("Failed to analyze thread dump in fastThread" + ExceptionUtil.getDetails(e));
        	return null;
        }
	}
	
	public static String computeAPIEndPoint() {
		if(s_ftApiEndPoint != null) return s_ftApiEndPoint;
		
		// The public server is used only when none of enterprise, trial or enterprise-hosted
		// applies. Otherwise the fastThreadServer property is required. When it is rejected, null
		// is returned without caching, so the property is read again on the next call.
		if(!AppOffering.isEnterprise() && !AppOffering.isTrial() && !AppOffering.isEnterpriseHosted()) {
			s_ftApiEndPoint = FT_SERVER_PUBLIC + FT_URL_SUFFIX;
		} else {
			String ftServer = System.getProperty(FT_SERVER_SYS_PROPERTY);
			if(StringUtil.isValid(ftServer)){
				s_ftApiEndPoint = ftServer + FT_URL_SUFFIX;		
			} else {
				return null;
			}			
		}
		
		return s_ftApiEndPoint;
	}
}
