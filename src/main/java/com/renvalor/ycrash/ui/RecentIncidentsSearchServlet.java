/*
 * Answers a recent-incidents search. The ou, appName, startDate and endDate parameters go
 * unchanged to DashboardRecentBuilder, and the matching incidents and statistics come back as JSON
 * built by DashboardRecentHTMLBuilder.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.search.IncidentsSearchResult;
import com.renvalor.ycrash.orchestrator.DashboardRecentBuilder;
import com.renvalor.ycrash.report.DashboardRecentHTMLBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class RecentIncidentsSearchServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(RecentIncidentsSearchServlet.class);

	public static final String START_DATE = "startDate";
	public static final String END_DATE = "endDate";
	public static final String APP_NAME = "appName";
	public static final String OU = "ou";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	
	public static void doProcess(HttpServletRequest request, HttpServletResponse response) {
		try {
		
			String startDate = request.getParameter(START_DATE);
			String endDate = request.getParameter(END_DATE);
			String appName = request.getParameter(APP_NAME);
			String ou = request.getParameter(OU);
			
			// Parameters may be null; DashboardRecentBuilder decides how they filter.
			IncidentsSearchResult searchResult = DashboardRecentBuilder.process(ou, appName, startDate, endDate);
			
			String incidentPanels = DashboardRecentHTMLBuilder.buildRecentIncidentPanels(searchResult.getIncidents());
			
			JSONObject result = new JSONObject();
			result.put("incidentPanels", incidentPanels);
			// Each stats array is added only when its stats are non-empty, so the client must
			// allow any of the three keys to be missing; incidentPanels is always present.
			if(!searchResult.getStats().getAppCountStats().isEmpty()){
				result.put("appJSArray", DashboardRecentHTMLBuilder.buildStatsJSArray(searchResult.getStats().getAppCountStats(), Boolean.TRUE));
			}
			if(!searchResult.getStats().getHostCountStats().isEmpty()){
				result.put("hostJSArray", DashboardRecentHTMLBuilder.buildStatsJSArray(searchResult.getStats().getHostCountStats(), Boolean.TRUE));
			}
			if(!searchResult.getStats().getMonthCountStats().isEmpty()){
				// Month stats pass FALSE where the app and host arrays pass TRUE.
				result.put("monthJSArray", DashboardRecentHTMLBuilder.buildStatsJSArray(searchResult.getStats().getMonthCountStats(), Boolean.FALSE));
			}
			
			response.setContentType("application/json");
			response.getWriter().write(result.toString());
		} catch (Exception e) {
			// Errors are only logged; nothing is written, so the client gets an empty body.
			s_logger.error("Failed to get incidents: " + ExceptionUtil.getDetails(e));
		}

	}

}
