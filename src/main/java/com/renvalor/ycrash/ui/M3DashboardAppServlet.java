/*
 * Serves three kinds of M3 app-dashboard calls, chosen by request parameters in this order.
 * tpChart returns throughput data points built from the app's GC files. sections returns the
 * metrics file paths under filepathsByJVM and, when showLoader is true, a page of the metrics
 * table. Any other call builds one table row from file paths the client sends, keeping only those
 * under the org's M3 directory. Failures are logged and no body is written.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.entity.Org;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.m3.M3MetricsReader;
import com.renvalor.ycrash.entity.m3.M3ReportResponse;
import com.renvalor.ycrash.report.M3LandingPageHTMLBuilder;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Servlet implementation class M3DashboardAppServlet
 */
public class M3DashboardAppServlet extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(M3DashboardAppServlet.class);
       
	public static final String START_DATE = "startDate", END_DATE = "endDate", PAGE_NO = "page", LIMIT = "limit", SEARCH_VALUE = "searchValue";
	
    public M3DashboardAppServlet() {super();}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request,response);
    }

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request,response);
    }

    public void doProcess (HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
        	final String startDateTime = request.getParameter(START_DATE);
        	// Without an endDate the end falls back to M3LandingPageHTMLBuilder.getTimeStamp(0,
        	// false).
        	final String endDateTime = (StringUtil.isValid(request.getParameter(END_DATE)))?(request.getParameter(END_DATE)):(M3LandingPageHTMLBuilder.getTimeStamp(0, Boolean.FALSE));
        	String appName = request.getParameter("app");
        	final String isLoadSectionsCall = request.getParameter("sections");
        	String searchValue = request.getParameter(SEARCH_VALUE);
        	// With a search value the app name is replaced by the combined filter text, which then
        	// drives the file lookups below.
        	if (StringUtil.isValid(searchValue)) {
            	appName = M3LandingPageHTMLBuilder.buildFilterText(appName, searchValue);	
        	}
        	// parseBoolean is false for null or for any text other than "true", ignoring case.
        	Boolean showLoader = Boolean.parseBoolean(request.getParameter("showLoader"));
        	final Org org = CloudUtil.getOrg(request);
        	final StoreMan storeMan = new StoreMan(org);
        	// The span between start and end decides the X-axis date format every branch returns.
        	final String noOfHrs = M3MetricsReader.getNoofHrsSelected(startDateTime, endDateTime);
        	final String dateFormat = M3LandingPageHTMLBuilder.getDateFormat(noOfHrs);
        	// startDate is required; a missing value throws here and the catch leaves the response
        	// empty.
        	final String startDate[] = startDateTime.split("T");
        	final String endDate[] = endDateTime.split("T");
        	if (StringUtil.isValid(request.getParameter("tpChart"))) {
        		final List<String> allStoragePaths = storeMan.filterFiles(storeMan.m3RootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org), startDate[0], endDate[0]);
        		List<String>  files = new ArrayList<String>();
        		for (final String storagePath : allStoragePaths ) {
        			// Only files whose names start with the app name (or the filter text) are
        			// collected from each directory in the date range.
        			files.addAll(storeMan.filterFilesByPrefix(storagePath, appName));
        		}
        		final List<String> tpFiles = getTPFilepaths(files);
				final JSONObject json = new JSONObject();
				json.put("throughPutAvgDataPoints", "<script>var tpDataPoints=[" + M3LandingPageHTMLBuilder.buildTPJSON(org, tpFiles, startDateTime, endDateTime) + "];</script>");
			    json.put("dateFormat", dateFormat);
			    response.setContentType("application/json");
			    response.getWriter().write(json.toString());
        	} else if (StringUtil.isValid(isLoadSectionsCall)) {
			    // page and limit must be integers; otherwise the NumberFormatException is logged
			    // by the catch and nothing is returned.
			    final int pageNo = Integer.parseInt(request.getParameter(PAGE_NO));
			    final int limit = Integer.parseInt(request.getParameter(LIMIT));
			    final Map<String, List<String>> allFiles = getFilePaths(storeMan, org, startDate[0], endDate[0], appName);

				final JSONObject json = new JSONObject();
				json.put("filepathsByJVM", allFiles);
				if (showLoader) {
				    json.put("metricsTable", M3LandingPageHTMLBuilder.buildAppMetricsTable(new ArrayList<String>(allFiles.keySet()), pageNo, limit));
				}
			    response.setContentType("application/json");
			    response.getWriter().write(json.toString());
        	} else {
			    String filePaths = request.getParameter("filePaths");
			    final String JVM = request.getParameter("JVM");
				// The client sends the list as a JSON-style array, so brackets and quotes are
				// stripped and the rest is split on commas: ["a","b"] becomes a and b.
				filePaths = filePaths.replaceAll("\\[", "").replaceAll("\\]","").replace("\"", "");
			    // The trailing separator makes the prefix check in isUnderDir match only this OU's
			    // directory, not a sibling such as ou10 when the OU is ou1.
			    final String baseDir = storeMan.m3RootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org) + storeMan.getStorageHandler().separator();
			    final List<String> allFiles = new ArrayList<String>();
			    for (final String filePath : Arrays.<String> asList(filePaths.split(","))) {
			    	if (isUnderDir(baseDir, filePath)) {
			    		allFiles.add(filePath);
			    	} else {
			    		s_logger.warn("Ignoring file path outside the org's M3 directory: " + filePath);
			    	}
			    }
				final M3ReportResponse reportResponse = M3MetricsReader.build(storeMan, allFiles, startDateTime, endDateTime);
				final JSONObject json = new JSONObject();
				json.put("tableRow", M3LandingPageHTMLBuilder.buildTableRow(JVM, reportResponse, dateFormat));
				json.put("dateFormat", dateFormat);
			    response.setContentType("application/json");
			    response.getWriter().write(json.toString());
        	} 
        } catch(Exception e) {
        	s_logger.error("Failed to doProcess() in the M3 App Dashboard: " + ExceptionUtil.getDetails(e));
        }
    }
    
    /**
     * Lists the storage directories in the date range under the org's M3 root and groups their
     * metrics files for appName as M3MetricsReader.getAllFilePaths returns them.
     */
    public Map<String, List<String>> getFilePaths(StoreMan storeMan, Org org, String startDate, String endDate, String appName) {
    	final List<String> allStoragePaths = storeMan.filterFiles(storeMan.m3RootDir() + storeMan.getStorageHandler().separator() + storeMan.defaultOU(org), startDate, endDate); 
    	return M3MetricsReader.getAllFilePaths(storeMan, allStoragePaths, appName);
    }
    
    /**
     * True only if the path starts with baseDir and no segment, split on either / or \, is exactly
     * "..". A null path is false. For example baseDir + "x/../y" is rejected, while baseDir +
     * "x..y/z" passes.
     */
    private static boolean isUnderDir(String baseDir, String path) {
    	if (path == null || !path.startsWith(baseDir)) {
    		return false;
    	}
    	for (final String part : path.split("[/\\\\]")) {
    		if (part.equals("..")) {
    			return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Keeps only names containing "-m3-gc.txt", in their input order.
     */
    public List<String> getTPFilepaths(List<String> files) {
    	final List<String> filepaths = new ArrayList<String>();
    	try {
	    	for (String file : files) {
	    		if (file.contains("-m3-gc.txt")) {
	    			filepaths.add(file);
	    		}
	    	}
    	} catch (Exception e) {
    		s_logger.error("Failed to getTPFilepaths: " + ExceptionUtil.getDetails(e));
    	}
    	return filepaths;
    }
}
