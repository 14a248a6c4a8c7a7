/*
 * Answers a log-viewer request with one JSON object. It runs the app-log analysis for the
 * requested file and filters the analysed log by the search text. It then renders one page as
 * either a table view (header plus rows) or a text view (list table plus rows). The error,
 * top-error and statement charts are built from the full analysis, and come back as script
 * snippets together with the time span and an X-axis date format chosen from the log's duration.
 * doGet and doPost both hand off to the static doProcess.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;

import io.cyrizo.entity.CyriZo;
import io.cyrizo.entity.CyriZoView;
import io.cyrizo.search.CyriZoSearchEngine;
import io.cyrizo.ui.CyriZoHTMLBuilder;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Servlet implementation class CyriZoHTMLServlet
 */
public class CyriZoHTMLServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(CyriZoHTMLServlet.class);
    public static final String LOG_TABLE_ROWS = "logTableRows";
    public static final String LOG_TABLE = "logTable";
    public static final String APP_JSON = "application/json";
    public static final String SEARCH_STRING = "searchText";
    public static final String ERROR_JSON = "errorJSON";
    public static final String TOP_ERROR_JSON = "topErrorJSON";
    public static final String STATEMENT_JSON = "statementJSON";
    public static final String PAGINATION = "pagination";
    public static final String DURATION = "duration";
    public static final String START_TIME = "startTime";
    public static final String END_TIME = "endTime";
    public static final String VIEW_TYPE = "viewType";
    public static final String FILE_NAME = "fileName";
    public static final String SHOW_ERRORS ="showErrors";
    public static final String SHOW_TABLE_VIEW = "showTableView";
    public static final String DATE_FORMAT ="dateFormat";
    
    public CyriZoHTMLServlet() {
        super();
    }

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request,response);
    }

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request,response);
    }

    /**
     * page and limit are parsed as integers, so a missing or non-numeric value throws
     * NumberFormatException. The catch below only logs it, so in that case, as on any failure,
     * nothing is written to the response.
     */
    public static void doProcess (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
        	String orderType = request.getParameter("orderType");
            int pageNo = Integer.parseInt(request.getParameter("page"));
            int limit = Integer.parseInt(request.getParameter("limit"));
            String searchString = request.getParameter(SEARCH_STRING);
            String fileName = request.getParameter(FILE_NAME);
            String viewType = request.getParameter(VIEW_TYPE);
            String showErrors = request.getParameter(SHOW_ERRORS);
            // Without a valid orderType the method returns before any analysis and leaves the
            // response body empty; orderType is not used otherwise.
            if (!StringUtil.isValid(orderType)) {
            	return;
            }
            // Any viewType other than "tableView" selects the text view; a null viewType throws
            // here and lands in the catch.
            CyriZoView cyriZoView = viewType.equals("tableView") ? CyriZoView.TABLE_VIEW : CyriZoView.TEXT_VIEW;
            YCrashResult ycResult = ReportBuilder.doAppLogAnalysis(request, fileName, cyriZoView);
            // Handed to whichever row builder runs below; its value after that call is what the
            // reply sends as rowsCount.
            AtomicInteger rowsCount = new AtomicInteger();
            CyriZo cyriZo = CyriZoSearchEngine.search(ycResult.getCyriZo(), searchString, null, null, cyriZoView);
            String logTable = ((cyriZoView == CyriZoView.TABLE_VIEW) ?(CyriZoHTMLBuilder.buildTableViewHeader(cyriZo, searchString, CyriZoView.TABLE_VIEW)) : (CyriZoHTMLBuilder.buildListViewTable()));
            String logViewrows = ((cyriZoView == CyriZoView.TABLE_VIEW ) ? (CyriZoHTMLBuilder.buildTableViewRows(cyriZo, pageNo, limit, searchString, CyriZoView.TABLE_VIEW, rowsCount, showErrors)):(CyriZoHTMLBuilder.buildListView(cyriZo,pageNo, limit, searchString, CyriZoView.TEXT_VIEW, rowsCount, showErrors)));
            // Chart data is read from ycResult.getCyriZo(), the unfiltered analysis, so the graphs
            // do not change with the search text.
            String errorJSON =CyriZoHTMLBuilder.buildErrorGraphJSON(ycResult.getCyriZo());
            JSONArray topErrorJSON =CyriZoHTMLBuilder.buildTopErrorJSON(ycResult.getCyriZo());
            String statementJSON =CyriZoHTMLBuilder.buildStatementsJSON(ycResult.getCyriZo());
            JSONObject result = new JSONObject();
            result.put(LOG_TABLE, logTable);
            result.put(LOG_TABLE_ROWS, logViewrows);
            result.put("rowsCount", rowsCount);
            // Each data series is wrapped in a script tag that declares a global array, so the
            // client can inject the string straight into the page.
            result.put(ERROR_JSON, "<script>var errorDatapoints=[" + errorJSON + "];</script>");
            result.put(TOP_ERROR_JSON,topErrorJSON);
            result.put(STATEMENT_JSON, "<script>var statementDatapoints=[" + statementJSON+ "];</script>");
            result.put(ERROR_JSON, "<script>var errorDatapoints=[" + errorJSON + "];</script>");
            result.put(TOP_ERROR_JSON,topErrorJSON);
            result.put(STATEMENT_JSON, "<script>var statementDatapoints=[" + statementJSON+ "];</script>");
            // Duration, start and end come from the table-view analytics even when the text view
            // was requested.
            result.put(DURATION, ycResult.getCyriZo().getTableViewLogAnalytics().getDuration());
            result.put(START_TIME, ycResult.getCyriZo().getTableViewLogAnalytics().getStartTimestamp());
            result.put(END_TIME, ycResult.getCyriZo().getTableViewLogAnalytics().getEndTimestamp());
            result.put(DATE_FORMAT, getDateFormat(ycResult.getCyriZo().getTableViewLogAnalytics().getDurationInMillis()));
            response.setContentType(APP_JSON);
            response.getWriter().write(result.toString());
        } catch (Exception e) {
        	s_logger.error("Failed to process logs: " + ExceptionUtil.getDetails(e));
        }
   }
    
    /**
     * Converts milliseconds to whole hours, truncating, and asks M3LandingPageHTMLBuilder for the
     * matching pattern; for example 5,400,000 ms is 90 minutes, so "1" is passed. Any exception
     * from that lookup is logged and "HH:mm" is returned instead.
     */
    public static String getDateFormat(long durationInMillis) {
    	try {
    	   Duration duration = Duration.ofMillis(durationInMillis);
           return M3LandingPageHTMLBuilder.getDateFormat(String.valueOf(duration.toHours()));
    	} catch (Exception e) {
    		s_logger.error("Failed to get date format for X-axis labels: " + ExceptionUtil.getDetails(e));    		
    	}
    	return "HH:mm";
    }
}
