package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This servlet keeps checking for the heap dump report every 2 sec upto 20 min.
 * As soon as the report is found it informs the client.
 */
public class TrackHDAnalysisServlet extends HttpServlet {
	
	private static final Logger s_logger = LogManager.getLogger(TrackHDAnalysisServlet.class);
	
	public static final String FILE_FOUND = "fileFound";
	
	public static final String FILE_NOT_FOUND = "fileNotFound";
	
	public static final long TOTAL_CHECK_TIME = 20 * 60 * 1000; // 20 minutes
	
	public static final int INTERVAL = 2 * 1000; // 2 sec
	
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	/**
	 * If tracking throws, including on interrupt, the error is only logged and no body is written;
	 * an interrupt is passed on to the thread.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			
			boolean isFileTracked = fileTracker(request);
			if(isFileTracked) {
				response.setContentType("application/text");
				response.getWriter().write(FILE_FOUND);	
			} else {
				response.setContentType("application/text");
				response.getWriter().write(FILE_NOT_FOUND);	
			}
			
		} catch (Exception e ) {
			if (e instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}
			s_logger.error("Failed to find file: " + ExceptionUtil.getDetails(e));
		}
	}
	
	/**
	 * Blocks the request thread until the heap dump report exists or about 20 minutes pass. That
	 * is at most 20*60*1000 / 2000 = 600 checks.
	 */
	public boolean fileTracker(HttpServletRequest request) throws InterruptedException {
		long totalCheckTime = 0;
		
		/* First check immediately then separated by 2 sec interval */
		while (totalCheckTime < TOTAL_CHECK_TIME) {
		   if (ReportURL.doesHDReportExist(null, request)) {
			   	return true;
		   } else {
			   Thread.sleep(INTERVAL); 
		   }
		   // The counter adds only sleep time. Time spent in each existence check makes the real
		   // wait longer than 20 minutes.
		   totalCheckTime += INTERVAL;
		}
		return false;
	}
}
