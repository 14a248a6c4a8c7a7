/*
 * Re-renders a stored GC log report. The base64-encoded path comes from the p parameter or request
 * attribute and is decoded. The log lines are then read from an S3 bucket or from the local upload
 * folder and passed, together with the parsed time filter and initial timestamp, to the inherited
 * doProcessGCeasy. If either of those parses fails, the failure is logged and that input stays
 * null instead of stopping the request. Errors are reported by writing the error page path as the
 * response body, with a message in the session.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.diamondgc.api.InitialTimeStampInputParser;
import com.renvalor.diamondgc.api.TimeFilterInputParser;
import com.renvalor.diamondgc.entity.GCEventCalendar;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimeFilterInput;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.Channel;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.S3Util;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MyGCReportServlet extends CrossOverServlet {

	private static final Logger s_logger = LogManager.getLogger(MyGCReportServlet.class);

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	//============================================================================
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	//============================================================================
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
	{
		try 
		{
			// The request attribute is used only when the parameter is missing or rejected by
			// StringUtil.
			String filePath = request.getParameter("p");
			if (!StringUtil.isValid(filePath))
			{
				filePath = (String) request.getAttribute("p");
			}

			if (!StringUtil.isValid(filePath))
			{
				UserErrorUtil.setErrorMsgInSession("Sorry. Invalid request. Unable to share the report", request);
				// Writes the error page path as text rather than redirecting or forwarding.
				response.getWriter().write("./gc-error.jsp");
				return;
			}

			filePath = CodecUtil.base64Decode(filePath);

			// Initial url parameters
			TimeFilterInput tfInput = null;
			try
			{
				// A parse failure leaves tfInput null, and the report is still produced.
				tfInput = TimeFilterInputParser.parse(request);
			}catch(Exception e)
			{
				s_logger.error("Failed to parse initialTimestamp: " + ExceptionUtil.getDetails(e));
			}

			GCEventCalendar initialTimeStamp = null;
			try
			{
				initialTimeStamp = InitialTimeStampInputParser.parse(request);
			}catch(Exception e)
			{
				s_logger.error("Failed to parse initialTimestamp: " + ExceptionUtil.getDetails(e));
			}

			OtherParameters oParams = new OtherParameters();
			oParams.setInitialTimeStamp(initialTimeStamp);

			if (S3Util.isS3FilePath(filePath))
			{
				s_logger.info("S3 FilePath: " + filePath);
				// The displayed file name is derived from the S3 key by a helper on
				// DiamondGCS3ProcessServlet.
				String originalFileName = DiamondGCS3ProcessServlet.extractS3OriginalFileName(filePath);

				String bucket = GCEasyS3FormBuilder.BUCKET_NAME;
				// Requests on the API channel read from the API bucket; all others read from the
				// form upload bucket.
				if (Channel.isAPI(request))
				{
					bucket = GCAPIServlet.API_BUCKET;
				}

				// The whole file is read into memory as a list of lines before processing.
				List<String> gcLines = S3Reader.readS3FileContents(bucket, filePath);

				doProcessGCeasy(request, response, filePath, originalFileName, gcLines, Boolean.FALSE, tfInput, oParams);
			} else
			{
				s_logger.info("Local FilePath: " + filePath);
				// only a log inside the uploadDir folder, where the uploaded logs are stored
				if (!FileUtil.isInUploadDir(filePath))
				{
					// This exception lands in the outer catch, so a path outside the folder gets
					// the same "deleted?" message as a missing file.
					throw new IllegalArgumentException("Not in the upload folder: " + filePath);
				}
				// For local files, the report name is the file name without its suffix.
				doProcessGCeasy(request, response, filePath, FileUtil.extractFileNameWithOutSuffix(filePath), FileUtil.readFileContents(filePath), Boolean.FALSE,  tfInput, oParams);
			}
		} catch (Exception e)
		{
			// getSession(true) may create a session just for this log line, in which case the FILE
			// attribute is logged as null.
			s_logger.error("Failed to process: " + request.getSession(true).getAttribute("FILE") +", Exception: " + ExceptionUtil.getDetails(e));
			UserErrorUtil.setErrorMsgInSession("Unable to find Report file. Is this file deleted?", request);
			response.getWriter().write("./gc-error.jsp");
		}
	}
}
