/*
 * Builds shareable links to analysis reports, and packs lists of dump file paths into one
 * delimited string and unpacks them again. Heap report links append a base64-encoded JSON file
 * path to a URL prefix. urlPrefix assembles that prefix from a system property, or from the
 * request's scheme, host, port and context path. computeHostName supplies the host part, replacing
 * loopback names with the machine's own address when allowed. The conversion methods turn S3 lists
 * into the first full path plus bare file names, and keep every full path for local lists.
 */
package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3Util;
import com.renvalor.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ShareURLUtil {
	private static final Logger s_logger = LogManager.getLogger(ShareURLUtil.class);
	public static final String MY_THREAD_GENERATOR_URL = "my-thread-url-generator?1LineFilePath=";
	public static String HEAP_PROGRESS = "/heap-progress.jsp?";
	public static String HEAP_S3_PROGRESS = "/heap-s3-progress.jsp?";
	public static String MY_HEAP_REPORT = "/my-heap-report.jsp?";
	
	public static final String URL_PREFIX = "URL_PREFIX";
	public static final String HTTP = "http";
	public static final String HTTPS = "https";
	public static final String PORT_80 = "80";
	public static final String PORT_443 = "443";
	public static final String NO_PORT = "";

	public static final String APP_HOST_NAME = "appHostName"; 
	public static final String APP_URL_PREFIX = "appURLPrefix"; 

    public static String generateShareURL(HttpServletRequest request, String precomputedURLPrefix, HDMetaData metaData) {
    	try {
    		// Enterprise installs link to the local JSON copy, others to the S3 copy; the chosen
    		// path is base64-encoded so it can travel as the p query parameter.
    		String filePath = AppOffering.isEnterprise() ? metaData.getLocalJSONFilePath() : metaData.getS3JSONFilePath(); 
    		String encodedFilePath = CodecUtil.base64Encode(filePath);
    		String urlPrefix = StringUtil.isValid(precomputedURLPrefix) ? precomputedURLPrefix : urlPrefix(request);
    		return new StringBuilder().append(urlPrefix).append(MY_HEAP_REPORT).append("p").append("=")
    							.append(encodedFilePath).toString();
    	} catch (Exception e) {
			s_logger.error("Failed to generate Share URL path: " + ExceptionUtil.getDetails(e));
			return "";
		}
	
    }

    public static String generateShareURLRequest(HttpServletRequest request, MultiDumpAnalysisResult result) {
    	return generateShareURLRequest(request, result.getOneLineFilePath());
    }

    public static String generateShareURLRequest(HttpServletRequest request, AnalysisResult result) {
    	return generateShareURLRequest(request, result.getOneLineFilePath());
    }
    
    /**
     * Unlike the heap link, this result is relative: the thread generator query string followed by
     * the encoded path, with no scheme or host.
     */
    public static String generateShareURLRequest(HttpServletRequest request, String filePath) {
    	try {
    		String encodedFilePath = CodecUtil.base64Encode(filePath);
    		return MY_THREAD_GENERATOR_URL + encodedFilePath;
    	} catch (Exception e) {
			s_logger.error("Failed to generate Share URL path: " + ExceptionUtil.getDetails(e));
			return "";
		}
	
    }

    public static String urlPrefix(HttpServletRequest request) {
       return urlPrefix(request, Boolean.TRUE);
    }

    public static String urlPrefix(HttpServletRequest request, boolean overrideLocalHost) {
    	StringBuilder uri = new StringBuilder();
    	
    	// When the appURLPrefix system property is set, it is returned as the whole prefix and the
    	// request is not consulted.
    	String sysPropertyAppURLPrefix = System.getProperty(APP_URL_PREFIX);
    	if(StringUtil.isValid(sysPropertyAppURLPrefix)) {
    		uri.append(sysPropertyAppURLPrefix);
    		return uri.toString();
    	}
    	
    	String scheme = request.getScheme();
        uri.append(scheme).append("://");

        uri.append(computeHostName(request , overrideLocalHost));

        String port = portNumber(scheme , request);
		if(StringUtil.isValid(port)) {
        	uri.append(":").append(port);
        }
		
        if(StringUtil.isValid(request.getContextPath())) {
        	uri.append(request.getContextPath());
        }
        return uri.toString();
    }


    /**
     * Yields the empty NO_PORT for http on 80 and https on 443 so the URL omits the default port.
     * Any other port, or any other scheme, keeps the number, and an error reading the port also
     * yields no port.
     */
    private static String portNumber(String scheme, HttpServletRequest request) {
    	try {
    		int port = request.getServerPort();
    		if(HTTP.equals(scheme)) {
    			if(80 == port)
    				return NO_PORT;
    		}
    		else if(HTTPS.equals(scheme)) {
    			if(443 == port)
    				return NO_PORT;
    		}
    		return String.valueOf(port);
    	}
    	catch(Exception e) {
    		return NO_PORT;
    	}
    }

	public static String computeHostName(HttpServletRequest request) {
		return computeHostName(request, Boolean.TRUE);
	}
	
	public static String computeHostName(HttpServletRequest request, boolean overrideLocalHost) {
		try {
			// The appHostName system property takes precedence over anything the request reports.
			String appHostName = System.getProperty(APP_HOST_NAME);
			if(StringUtil.isValid(appHostName))
				return appHostName;
			
			String serverHostName = request.getServerName();
			boolean isLocalHost = isLocalHost(serverHostName);
			// With overriding turned off, a loopback server name is returned as it stands.
			if(isLocalHost && !overrideLocalHost)
				return serverHostName;
			
			if(!isLocalHost)
				return serverHostName;
			
			InetAddress ipAddr = InetAddress.getLocalHost();
			String localHostIP = ipAddr.getHostAddress();
			//Use the current IP address (non-local) to create the URL
			if(!isLocalHost(localHostIP))
				return localHostIP;
			
			//Last option, use the current host name to create the link
			String localHostName = ipAddr.getHostName();
			if(isLocalHost(localHostName))
				return "127.0.0.1";
			else
				return localHostName;
		}
		catch(Exception e) {
			// Any failure, including a null server name reaching isLocalHost, falls back to the
			// loopback address.
			s_logger.error("Failed to compute host name: " + ExceptionUtil.getDetails(e));
			return "127.0.0.1";
		}
	}

	public static final boolean isLocalHost(String hostName) {
		// Matches only these three exact spellings; a null name throws NullPointerException.
		return (hostName.equals("localhost") || hostName.equals("127.0.0.1") || hostName.equals("0:0:0:0:0:0:0:1"));
	}

	/**
	 * Converts the list of file paths to a single line string for creating a share URL. 
	 * All file paths are similar (i.e. all local disk paths or all S3 file paths). So, S3 file path could be converted as follows:
	 * 1. Write the first S3 file path as it is
	 * 2. Skip the S3 common file path prefix from all the other file paths and write only the file name
	 *  e.g.
	 * S3_FILE_PATH_1 = "<host_port>/<bucket>/<folder>/<file_name_1>"  
	 * S3_FILE_PATH_2 = "<host_port>/<bucket>/<folder>/<file_name_2>"
	 * 
	 * will get converted into 
	 * 
	 * S3_FILE_PATH_1<delimiter><file_name_2> 
	 * 
	 * Local file paths are joined, each followed by the delimiter.
	 */
	public static String convertTo1LineFilePath(List<String> filePaths) {
		if(null == filePaths || 0 == filePaths.size())
			return null;

		// Only the first path decides the format, so the whole list is encoded as either S3 or
		// local.
		if(S3Util.isS3FilePath(filePaths.get(0)))
			return convertToS31LineFilePath(filePaths);
		else
			return convertToLocal1LineFilePath(filePaths);
	}
	
	private static String convertToS31LineFilePath(List<String> filePaths) {
		StringBuilder result = new StringBuilder(filePaths.get(0));
		for(int counter = 1; counter < filePaths.size(); counter++ ) {
			String filePath = filePaths.get(counter);
			// Example: "h/b/f/a.txt" and "h/b/f/b.txt" become "h/b/f/a.txt<delimiter>b.txt". A
			// later path with no slash is left out, and each later path's folder is dropped in
			// favour of the first path's folder when decoding.
			int startIndex = filePath.lastIndexOf("/");
			if(-1 != startIndex) {
				result.append(FTS3FormBuilder.FILE_NAME_DELIMITER).append(filePath.substring(startIndex + 1, filePath.length())); 
			}
		}
		return result.toString();
	}

	private static String convertToLocal1LineFilePath(List<String> filePaths) {
		StringBuilder result = new StringBuilder();
		for(int counter = 0; counter < filePaths.size(); counter++ ) {
			// Every path, including the last, is followed by the delimiter, so the result ends
			// with one.
			result.append(filePaths.get(counter)).append(FTS3FormBuilder.FILE_NAME_DELIMITER);
		}
		return result.toString();
	}

	/**
	 * Convert 1 line file path into the list of S3 file paths that can be analyzed by the application.
	 * e.g. 1 line file path = "<host_port>/<bucket>/<folder>/<file_name_1><delimiter><file_name_2>"
	 * Converted S3 file path list = 
	 * [ <host_port>/<bucket>/<folder>/<file_name_1>,
	 *     <host_port>/<bucket>/<folder>/<file_name_2>]
	 * 
	 * @param oneLineFilePath
	 * @return the S3 file paths, or null if the path is invalid
	 */
	public static List<String> convertToS3FilePaths(String oneLineFilePath) {
		if(!StringUtil.isValid(oneLineFilePath))
			return null;
		
		// String.split reads the delimiter as a regular expression.
		String[] initialPaths = oneLineFilePath.split(FTS3FormBuilder.FILE_NAME_DELIMITER);
		if(null == initialPaths)
			return null;
		
		List<String> filePaths = new ArrayList<String>();		
		String firstFilePath = initialPaths[0];
		filePaths.add(firstFilePath);

		// If the first path has no slash, no folder prefix can be derived and the whole result is
		// null.
		int endIndex = firstFilePath.lastIndexOf("/");
		if(-1 == endIndex)
			return null;
		
		// The prefix keeps its trailing slash. For example, "h/b/f/a.txt<delimiter>b.txt" gives
		// prefix "h/b/f/" and the list ["h/b/f/a.txt", "h/b/f/b.txt"].
		String filePathPrefix = firstFilePath.substring(0, endIndex + 1);
		for(int counter = 1; counter < initialPaths.length; counter++ ) {
			filePaths.add(filePathPrefix + initialPaths[counter]);
		}
		
		return filePaths;
	}

	public static List<String> convertToLocalFilePaths(String oneLineFilePath) {
		if(!StringUtil.isValid(oneLineFilePath))
			return null;
		
		// String.split discards trailing empty strings, so a delimiter at the end adds no empty
		// entry.
		String[] initialPaths = oneLineFilePath.split(FTS3FormBuilder.FILE_NAME_DELIMITER);
		if(null == initialPaths)
			return null;
		
		List<String> filePaths = new ArrayList<String>();		
		for(int counter = 0; counter < initialPaths.length; counter++ ) {
			filePaths.add(initialPaths[counter]);
		}
		
		return filePaths;
	}

	/**
	 * Prints the local address and host name that computeHostName falls back on for loopback
	 * requests.
	 */
	public static void main(String args[]) {
       try {
          InetAddress ipAddr = InetAddress.getLocalHost();
          System.out.println("Host Address: " + ipAddr.getHostAddress());
          System.out.println("Host Name: " + ipAddr.getHostName());
       } catch (UnknownHostException ex) {
          ex.printStackTrace();
       }
	}
	
	
}
