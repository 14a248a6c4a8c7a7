/*
 * Handles a POST that names an uploaded GC log by its storage key. The key is URL-decoded and a
 * display file name is derived from it. The file's lines are read through S3Reader from the fixed
 * bucket GCEasyS3FormBuilder.BUCKET_NAME, then passed with the name to doProcessGCeasy. On any
 * failure the servlet logs it, stores an error message in the session, and writes the relative
 * error-page path as the response body.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3FormBuilder;
import com.renvalor.util.S3Reader;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DiamondGCS3ProcessServlet extends CrossOverServlet {
	// Get a reference to Logger
	private static final Logger s_logger = LogManager.getLogger(DiamondGCS3ProcessServlet.class);
	public static final String KEY = "key";
	public static final String BUCKET = "bucket";
	public static final String ETAG = "etag";
	

	/**
	 * Plus signs become %2B first because URLDecoder.decode turns a bare + into a space; e.g.
	 * "a+b%20c.log" decodes to "a+b c.log". If this throws, as on a null key or a malformed %
	 * sequence, the key is returned unchanged.
	 */
	public static String chineseCharacterCompatible(String key){
		try {
			return URLDecoder.decode(key.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			s_logger.error("Failed to handle chinese character: " + key);
			return key;
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			String key = request.getParameter(KEY);
			String s3FilePath = chineseCharacterCompatible(key);
			String originalFileName = extractS3OriginalFileName(s3FilePath);
			List<String> gcLines = S3Reader.readS3FileContents(GCEasyS3FormBuilder.BUCKET_NAME, s3FilePath);
			doProcessGCeasy(request, response, s3FilePath, originalFileName, gcLines, Boolean.TRUE,  null, null);
		} catch (Throwable e) {
			s_logger.error("Failed to upload your file. It's caused because of one of the following reasons:<br/>"
					+ "<ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>"
					+ "<li> You are using old version of the browser. Try a different browser or newer version</li>"
					+ "<li> File size is very large.</li></ol><br/>We recommend you to purchase <a href=\"pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a> - " + ExceptionUtil.getDetails(e));
			String errorMsg = "Failed to upload your file. It's caused because of one of the following reasons:<br/>"
					+ "<ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>"
					+ "<li> You are using old version of the browser. Try a different browser or newer version</li>"
					+ "<li> File size is very large.</li></ol><br/>We recommend you to purchase <a href=\"pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>";
			UserErrorUtil.setErrorMsgInSession(errorMsg, request);
			response.getWriter().write("./gc-error.jsp");

		}
	}

	
	/**
	 * Returns null for an invalid path, and the full path when no shorter name is found or an
	 * exception occurs. The piece ploughFromLast returns for "/" and 1 is split on FILE_DELIMITER,
	 * which String.split reads as a regular expression. The first token StringUtil.isValid accepts
	 * becomes the name.
	 */
	public static String extractS3OriginalFileName(String s3FilePath){
		try {
			if(!StringUtil.isValid(s3FilePath))
				return null;
			
			String fileName = ParserUtil.ploughFromLast(s3FilePath, "/", 1);
			if(!StringUtil.isValid(fileName))
				return s3FilePath;
			
			String[] tokens = fileName.split(S3FormBuilder.FILE_DELIMITER);
			if(tokens != null){
				for(String token : tokens){ // iterate until you get a non-empty val
					if(StringUtil.isValid(token))
						return token;
				}
				return s3FilePath;
			}else{
				return s3FilePath;
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to extract s3 file name: " + ExceptionUtil.getDetails(e));
			return s3FilePath;
		}
	}
	
	/**
	 * Splits on the platform File.separator, so where that is "/", "/tmp/logs/gc.log" gives
	 * "gc.log"; a path with no separator gives an empty string rather than the path.
	 */
	public static String extractLocalOriginalFileName(String filePath){
		if(!StringUtil.isValid(filePath))
			return null;
		
		int startIndex = filePath.lastIndexOf(File.separator);
		if(startIndex == -1)
			return "";
		
		return filePath.substring(startIndex +1);
	}
	
}
