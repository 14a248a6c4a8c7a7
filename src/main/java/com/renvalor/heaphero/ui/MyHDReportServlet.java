/*
 * Loads a saved heap dump analysis report whose base64-encoded path arrives as parameter or
 * attribute "p", then tells the client which page to load. The path is either an S3 path, archived
 * to a local file through S3Writer, or a local file that must lie inside uploadDir and exist. The
 * JSON is parsed into a WebResponse. If parsing fails or WebResponseUtil reports the timestamp
 * expired, reprocessHeapDump rebuilds the report by handing the original heap dump to
 * HDProcessServlet. On success, the report and an HDMetaData describing its files go into the
 * session, and the response body holds only the next page's URL.
 */
package com.renvalor.heaphero.ui;

import com.google.gson.Gson;
import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.heaphero.util.WebResponseUtil;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Util;
import com.renvalor.util.S3Writer;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MyHDReportServlet extends CrossOverServlet{
	private static final Logger s_logger = LogManager.getLogger(MyHDReportServlet.class);
	
	/**
	 * Key under which reprocessHeapDump puts Boolean.TRUE into TContext before delegating to
	 * HDProcessServlet.
	 */
	public static final String IS_HEAP_DUMP_PROCESSED_AGAIN = "isHeapDumpReprocessedAgain";
		
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	doProcess(request, response);
    }
    
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	File file = null;
    	HDMetaData metaData = new HDMetaData();
    	try {
    		HttpSession session = request.getSession(Boolean.TRUE);
    		ThreadUtil.clearSession(session);
    		// The parameter takes precedence over the attribute of the same name. Either way the
    		// value is base64-encoded and is decoded before use.
    		String path = request.getParameter("p");
    		if(path == null){
    			path = (String)request.getAttribute("p");
    		}
    		path = CodecUtil.base64Decode(path);
    		if(S3Util.isS3FilePath(path)) {
    			s_logger.info("S3 FilePath: " + path);
    			String originalFileName = DiamondGCS3ProcessServlet.extractS3OriginalFileName(path);
    			file = S3Writer.archiveS3File(path, HDS3FormBuilder.BUCKET_NAME);
    			metaData.setOriginalFileName(originalFileName);
    			metaData.setS3JSONFilePath(path);
    			// The local heap dump path is the JSON path with its .json extension removed, as
    			// computed by buildLocalFilePath.
    			metaData.setLocalFilePath(buildLocalFilePath(path));
    		} else {
    			file = new File(path);
    			metaData.setOriginalFileName(file.getName());
    			metaData.setLocalJSONFilePath(path);
    			metaData.setLocalFilePath(buildLocalFilePath(path));
    			// The uploadDir check compares canonical paths. A decoded path containing .. or a
    			// symlink that resolves outside uploadDir is therefore refused the same way as a
    			// missing file.
    			if(!isInsideUploadDir(file) || !file.exists()){
	    			s_logger.info("Unable to find the file: " + file.getAbsolutePath());
	    			UserErrorUtil.routeToErrorPage("Unable to find Report file. Is this file deleted? - " + path, request, response, App.HEAP_HERO);
	    			// After routing to the error page, the code throws so that the
	    			// IllegalArgumentException handler below logs the failure and rethrows it to
	    			// the container.
	    			throw new IllegalArgumentException("Unable to find Report file. Is this file deleted?");
	    		}
    		}
    		
    	
    		WebResponse webResponse = null;
    		try {
    			String json = FileUtil.readFileContentsAsSingleString(file.getAbsolutePath());
    			Gson gson = new Gson();
    			webResponse = gson.fromJson(json, WebResponse.class);
    		} catch(Exception e) {
    			//If the report can't be parsed, reprocess the heap dump
    			reprocessHeapDump(path, request, response);
    			// Returning right after reprocessing leaves the response entirely to
    			// HDProcessServlet.
    			return;
    		}
    		
    		if(WebResponseUtil.timestampExpired(webResponse)) {
    			reprocessHeapDump(path, request, response);
    			return;
    		}
    		
    		session.setAttribute("hdJsonResponse", webResponse);
    		session.setAttribute("hdMetaData", metaData);
    		// The report page URL is written as plain text, not as a redirect. The JSP then reads
    		// the two session attributes set just above.
    		response.getWriter().write("./heap-report2_0.jsp");    		
    	} catch (IllegalArgumentException e) {
    		// file is still null if the exception came before it was assigned, and an empty path
    		// is logged in that case.
    		UsageStatsLogger.logFileProcessingFailed(file != null ? file.getAbsolutePath() : "");
    		throw e;
    	} catch (Throwable e) {
    		// A message containing the storage-read text gets a detailed explanation of upload
    		// failures. Every other Throwable, Errors included, is logged and gets a generic
    		// message. Either way the client is told to load the error page.
    		if (e.getMessage() != null && (e.getMessage().contains("Failed to read from the storage!"))) {
    			UserErrorUtil.setErrorMsgInSession("Failed to upload your file. It's caused because of one of the following reasons:<br/><ol>" +
    					"<li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>" + 
    						 "<li> You are using old version of the browser. Try a different browser or newer version</li>" + 
    						 "<li> File size is very large.</li>" + 
    					"</ol><br/>We recommend you to purchase <a href=\"heap-pricing.jsp\"><u>'Enterprise Edition'</u></a> " +
    					"to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads", request);
    		} else {
    			s_logger.error("Failed to handle your request - " + ExceptionUtil.getDetails(e));
    			UserErrorUtil.setErrorMsgInSession("Failed to handle your request", request);
    		}
    			response.getWriter().write("./heap-error.jsp");
        }
    }
    
    /**
     * Resolves the heap dump behind the JSON report and fetches it from S3, or checks that the
     * local file lies inside uploadDir and exists. It then stores a one-element filePaths list in
     * the session and runs HDProcessServlet.doProcess on the same request and response.
     */
    public void reprocessHeapDump(String jsonFilePath, HttpServletRequest request, HttpServletResponse response) throws Exception {
    	
    	TContext.getTContext().put(IS_HEAP_DUMP_PROCESSED_AGAIN, Boolean.TRUE);
    	String heapDumpFilePath = WebResponseUtil.getHeapDumpFilePath(jsonFilePath);
    	
    	File file = null;
    	if(S3Util.isS3FilePath(heapDumpFilePath)) {
    		s_logger.info("S3 heap file path: " + heapDumpFilePath);
			file = S3Writer.archiveS3File(heapDumpFilePath, HDS3FormBuilder.BUCKET_NAME);
    	} else {
    		file = new File(heapDumpFilePath);
    		if(!isInsideUploadDir(file) || !file.exists()){
    			UserErrorUtil.routeToErrorPage("Unable to find Report file. Is this file deleted? - " + file.getAbsolutePath(), request, response, App.HEAP_HERO);
    			throw new IllegalArgumentException("Unable to find Report file. Is this file deleted?");
    		}
    	}
			
		List<String> paths = new ArrayList<String>();
		paths.add(file.getAbsolutePath());
		request.getSession().setAttribute("filePaths", paths);
		(new HDProcessServlet()).doProcess(request, response);
    }
    
    /**
     * Path.startsWith compares whole path elements, so /data/uploads2 does not count as inside
     * /data/uploads. With uploadDir unset, the base is the canonical current working directory.
     */
    private static boolean isInsideUploadDir(File file) throws IOException {
    	String uploadDir = System.getProperty("uploadDir");
    	File base = new File(uploadDir != null ? uploadDir : "").getCanonicalFile();
    	return file.getCanonicalFile().toPath().startsWith(base.toPath());
    }
    
    /**
     * When the text from the last dot contains .json, the last dot-separated segment is dropped.
     * For example, /r/a.b.json splits into /r/a, b and json, and is rebuilt as /r/a.b. A path with
     * no dot, with its only dot at index 0, or with another extension is returned unchanged. Input
     * that StringUtil.isValid rejects yields an empty string.
     */
    public static String buildLocalFilePath(String filePath){
    	if(StringUtil.isValid(filePath)) {			
    		int index = filePath.lastIndexOf(".");
    		if(index > 0) {
    			String lastTxt = filePath.substring(filePath.lastIndexOf('.') + 0).trim();
    			if(lastTxt.contains(".json")) {			
					String[] pathArr = filePath.split("[.]");
					StringBuilder sb = new StringBuilder();
					for(int i=0; i<pathArr.length-1; i++){
						sb.append(pathArr[i] + ".");
					}
					return sb.toString().substring(0, sb.toString().length()-1);
    			}				
    		}
    		return filePath;		
    	}
    	return "";
    }
}
