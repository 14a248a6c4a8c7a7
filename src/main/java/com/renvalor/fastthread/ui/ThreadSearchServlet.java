/*
 * Answers an AJAX search over the thread dump analysis held in the session. doPost saves the
 * search text and the selected thread state and dump filters to the session, then builds a filter
 * from the selections. It searches the comparative multi-dump result when one is stored, otherwise
 * the single-dump result. It then stores the search result in the session and writes a JSON object
 * of counts, HTML panels and statistics for the page.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.SearchFilter;
import com.renvalor.fastthread.entity.SearchResult;
import com.renvalor.fastthread.reporter.SearchHTMLReporter;
import com.renvalor.fastthread.search.FilterBuilder;
import com.renvalor.fastthread.search.SearchEngine;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class ThreadSearchServlet extends HttpServlet { 
	private static final Logger s_logger = LogManager.getLogger(ThreadSearchServlet.class);
	
	public final static String SEARCH_RESULT = "search-result";
	public final static String MULTI_SEARCH_RESULT_PAGE = "/ft-search-multi.jsp";
	public final static String SINGLE_SEARCH_RESULT_PAGE = "/ft-search1.jsp";

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {	
		HttpSession session = request.getSession(Boolean.TRUE);
				
		String searchString = request.getParameter("search");
		String threadDumpValues = request.getParameter("threadDumpSelectedValues");
		String threadStateValues = request.getParameter("threadStateSelectedValues");
		// A missing or empty value means 0; a non-numeric one throws NumberFormatException before
		// the search starts.
		int totalRecords = request.getParameter("totalShowMoreClick") != null && !request.getParameter("totalShowMoreClick").isEmpty() ?
				Integer.parseInt(request.getParameter("totalShowMoreClick")) : 0;

		session.setAttribute("search", searchString);	
		session.setAttribute("threadStateSelectedValues",threadStateValues);
		session.setAttribute("threadDumpSelectedValues", threadDumpValues);
		
		FilterBuilder builder = new FilterBuilder(threadStateValues, threadDumpValues);
		SearchFilter filter = builder.buildFilter();
		
		SearchResult searchResult = new SearchResult();
		MultiDumpAnalysisResult mResult = null;
		AnalysisResult aResult = null;
		boolean isMulti = false;
		
		try {
			// A stored comparative result takes priority over a single result, and isMulti records
			// which one was searched so the HTML builders below can adapt.
			mResult = (MultiDumpAnalysisResult)session.getAttribute("ComparativeAnalysisResult");
			if (mResult != null) {
				isMulti = true;
				searchResult = SearchEngine.search(mResult, filter, searchString);
			} else {
				aResult = (AnalysisResult)session.getAttribute("fastThreadAnalysisResult1");
				searchResult = SearchEngine.search(aResult, filter, searchString);
			}
		} 
		catch (Exception e) {
			s_logger.error("Failed to do search: " + ExceptionUtil.getDetails(e));
			// This return does not skip the finally block, so after a failure a JSON reply built
			// from the empty SearchResult created above is still written.
			return;
		} 
		finally {
			session.setAttribute(SEARCH_RESULT, searchResult);
			
			List<String> threadNames = SearchHTMLReporter.getAllThreadPanels(searchResult, isMulti);
			// Caps the number of rendered panels at the number found: asking for 25 when 12
			// threads matched renders 12.
			if(threadNames.size() < totalRecords) {
				totalRecords = threadNames.size();
			}
				
			JSONObject result = new JSONObject();
			result.put("count",searchResult.getResultCount());
			result.put("panels", SearchHTMLReporter.buildThreadPanel(threadNames, totalRecords));
			result.put("headerPanels", SearchHTMLReporter.getAllThreadHeaderPanels(searchResult, isMulti));
			result.put("threadStats", SearchHTMLReporter.threadStatesJSON(searchResult.getStateStats()));
			result.put("dumpID", SearchHTMLReporter.dumpStatsJSON(searchResult.getDumpStats()));
			result.put("stackLines", SearchHTMLReporter.stackSizeStatsJSON(searchResult.getStackSizeStats()));
			result.put("threadStatesInWidget", SearchHTMLReporter.buildThreadStatesHTML(searchResult));
			// Stack length HTML is built only for a single-dump result; the multi-dump reply
			// carries the string "null".
			if(mResult == null) {
				result.put("stackLengthInWidget", SearchHTMLReporter.buildStackLengthHTML(searchResult));
			}else {
				result.put("stackLengthInWidget","null");
			}
			// When neither result is in the session, the reply tells the page that the session has
			// expired.
			if(mResult == null && aResult == null) {
				result.put("isSessionExpired","true");
			}else {
				result.put("isSessionExpired","false");
			}	
			
			response.setContentType("application/json");
			response.getWriter().write(result.toString());
		}
	}
}
