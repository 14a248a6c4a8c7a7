/*
 * Delivers the heap dump described by the session's HDMetaData, either by streaming the file or by
 * writing back a download URL. doProcess first checks AppOffering.isDownloadAllowed, then reads
 * HDMetaData from the session and picks a path with getFilePath. It then branches on the
 * downloadURLPrefix system property. When StringUtil.isValid rejects that property,
 * appHeapDumpDownload streams the file; otherwise webHeapDumpDownload writes a URL built from the
 * prefix and the path with uploadDir stripped. Each failure reaches the client as a short text
 * message in the response body, never as an HTTP error status.
 */
package com.renvalor.heaphero.ui;

import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeapDumpExportServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(HeapDumpExportServlet.class);
		
	/**
	 * HTML fragment sent in place of the file when AppOffering.isDownloadAllowed refuses the
	 * request. Unlike the other message constants, this field is not final.
	 */
	public static String HEPDUMP_DOWNLOAD_NOT_SUPPORTED = "This feature is only supported in <a class=\"hh-upload-a-color\" href=\"https://www.vendor.example/heap-pricing.jsp\" target=\"_blank\"><u>Enterprise Edition</u></a>.";

	
	public static final String HEAPDUMP_DOWNLOAD_FILE_NOT_FOUND = "Sorry! Failed to find your heap dump file. Please reach to support@vendor.example";
	public static final String HEAPDUMP_DOWNLOAD_SUCCESS = "Congratulation! Successfully downloaded your heap dump file.";
	public static final String HEAPDUMP_DOWNLOAD_FAILED = "Sorry! Filed to download your heap dump file. Please reach to support@vendor.example";
	/**
	 * Name of the system property read in doProcess. A valid value selects the URL-returning
	 * branch instead of streaming the file.
	 */
	public static final String DOWNLOAD_URL_PREFIX = "downloadURLPrefix";
	public static final String INVALID_PREFIX = "Your <strong>-DdownloadURLPrefix</strong> property is invalid. Please set a valid -DdownloadURLPrefix property.";
	public static final String WEB_HEAP_DUMP_DOWNLAOD = "webHeapDumpDownload";
	public static final String APP_HEAP_DUMP_DOWNLAOD = "appHeapDumpDownload";
		
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	doProcess(request, response);
    }
    
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException {
    	BufferedReader br = null;
    	try {
    		if(!AppOffering.isDownloadAllowed(request)){
    			response.getWriter().print(HEPDUMP_DOWNLOAD_NOT_SUPPORTED);
    			return;
    		}
    		
    		String downloadUrlPrefix = System.getProperty(DOWNLOAD_URL_PREFIX);
    		
    		
    		// The no-argument getSession creates a session if none exists, so a missing session
    		// shows up here as a null HDMetaData rather than a NullPointerException.
    		HDMetaData hdMetaData = (HDMetaData)request.getSession().getAttribute("hdMetaData");
    		
    		if(hdMetaData == null){
    			s_logger.error("HDMetaData object is NULL in session!");
    			response.getWriter().print(HEAPDUMP_DOWNLOAD_FAILED);
    			return;
    		}
    		
    		// getFilePath returns an empty string when neither stored path is valid, and that case
    		// gets the FILE_NOT_FOUND message.
    		String filePath = getFilePath(hdMetaData);
    		
    		if(!StringUtil.isValid(filePath)){
    			s_logger.error("Failed to download heap dump. Heap dump file path is - " + filePath);
    			response.getWriter().print(HEAPDUMP_DOWNLOAD_FILE_NOT_FOUND);
    			return;
    		}			
    		
    		// App heap dump download
    		if(!StringUtil.isValid(downloadUrlPrefix)) {
    			appHeapDumpDownload(filePath, request, response);
    		} else {
    			//Web heap dump download
    			webHeapDumpDownload(downloadUrlPrefix, filePath, response);
    		}			
			
    	} catch (Exception e) {
    		s_logger.error("Failed to export heap dump file - " + ExceptionUtil.getDetails(e));
    		// The writer call is guarded because appHeapDumpDownload may already have taken the
    		// output stream, and getWriter then throws IllegalStateException. In that case the
    		// failure is only logged.
    		try {
    			response.getWriter().print(HEAPDUMP_DOWNLOAD_FAILED);
    		} catch (IllegalStateException ise) {
    			s_logger.error("Failed to report heap dump export failure - " + ExceptionUtil.getDetails(ise));
    		}
    		return;
    	} finally {
    		try {
    			if(br != null){
    				br.close();
    			}
    		} catch (IOException ex) {
    			s_logger.error("Failed to close buffer reader while exporting heap dump file - " + ExceptionUtil.getDetails(ex));    			
    	    }
    	}
    }
    
    /**
     * Prefers the uncompressed local path and falls back to the compressed one. For example, a
     * blank local path with a set compressed path returns the compressed path. When neither is
     * valid, the result is an empty string, not null.
     */
    public static String getFilePath(HDMetaData hdMetaData){
    	if(StringUtil.isValid(hdMetaData.getLocalFilePath())) return hdMetaData.getLocalFilePath();
    	if(StringUtil.isValid(hdMetaData.getLocalCompressedFilePath())) return hdMetaData.getLocalCompressedFilePath();
    	return "";
    }
    
    public void appHeapDumpDownload(String filePath, HttpServletRequest request, HttpServletResponse response) throws IOException {
    	
    	// for test case purpose to test the HD download functionality
		boolean isTest = (Boolean)(request.getAttribute("isTest") != null ? request.getAttribute("isTest") : Boolean.FALSE);
		// When the isTest request attribute is Boolean.TRUE, the method prints the success message
		// and returns before any file is opened.
		if(isTest){
			response.getWriter().print(HEAPDUMP_DOWNLOAD_SUCCESS);
			return;
		}
    	
		File downloadFile = new File(filePath);
		// The stream is opened before the try block. A missing file therefore throws
		// FileNotFoundException straight to doProcess's catch, and the finally block runs only
		// once a stream exists.
		FileInputStream fis = new FileInputStream(downloadFile);
		try {
			ServletContext ctx = getServletContext();
			// The MIME type comes from the container's mapping first, then from
			// MimetypesFileTypeMap, and finally defaults to application/octet-stream.
			String mimeType = ctx.getMimeType(filePath);
			MimetypesFileTypeMap mimeTypesMap = new MimetypesFileTypeMap();
			mimeType = (mimeType != null) ? mimeType : mimeTypesMap.getContentType(filePath);
			response.setHeader("Cache-Control", "no-cache");
			response.setContentType((mimeType != null) ? mimeType : "application/octet-stream");
			// Headers are set before getOutputStream and the first write so that they reach the
			// client. Content-Disposition set to attachment makes the browser save the file under
			// its own name.
			response.setContentLengthLong(downloadFile.length());
			response.setHeader("Content-Disposition", "attachment; filename=" + downloadFile.getName());
			OutputStream os = response.getOutputStream();

			// Copies in 4 KB chunks. Each write sends only the count that read returned, so the
			// last partial chunk is not padded; read returns -1 only at end of file.
			byte[] bufferData = new byte[1024 * 4];
			int read = -1;
			while ((read = fis.read(bufferData)) != -1) {
				os.write(bufferData, 0, read);
			}
			os.flush();
			os.close();
		} finally {
			fis.close();
		}
		
		return;
    }
    
    //Web heap dump download
    public static void webHeapDumpDownload(String downloadUrlPrefix,String filePath, HttpServletResponse response) throws IOException{
		//create download url 
		filePath = subtractFilePath(filePath);
		// Adds File.separator unless the prefix already ends with it. With "/" as the separator,
		// prefix "files" and path "x/h.hprof" give "files/x/h.hprof".
		downloadUrlPrefix = (downloadUrlPrefix.endsWith(File.separator)) ? downloadUrlPrefix : downloadUrlPrefix+File.separator;
		String url = downloadUrlPrefix + filePath ;
		response.getWriter().write(url);
		return;
	}
    
    public static String subtractFilePath(String filePath) throws IOException{
		String uploadDirPath = new File(System.getProperty("uploadDir")).getCanonicalPath();
		// Removes every occurrence of the canonical uploadDir path, then drops the first remaining
		// character, the separator that followed it. For example, uploadDir /data/up and file
		// /data/up/x/h.hprof give x/h.hprof. The uploadDir property must be set, because new
		// File(null) throws NullPointerException.
		filePath = filePath.replace(uploadDirPath,"").substring(1);
		return filePath;
	}
    
    public static boolean isValidPrefixURL(String prefix){
    	boolean isValid = Boolean.FALSE;
    	if(StringUtil.isValid(prefix)){
		Pattern p = Pattern.compile("(http://|https://)(www.)?([a-zA-Z0-9]+).[a-zA-Z0-9]*.[a-z]{3}.?([a-z]+)?", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(prefix);
		isValid = m.find();
    	}
		return isValid;
	}
}
