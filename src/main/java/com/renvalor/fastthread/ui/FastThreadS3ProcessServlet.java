/*
 * Loads one or more thread dump files, from S3 or local disk, and passes their lines to the
 * inherited doProcessFastThread for analysis. doProcess takes the file paths from the session, or,
 * when none are stored, decodes a single base64 "p" value from a parameter or request attribute
 * and turns it into paths. It then picks the S3 or local reader. Both readers build parallel lists
 * of dump contents and file names, and an S3 zip holding several dumps is expanded into several
 * entries. On any failure an error message goes into the session and the error page path is
 * written as the response, and the session's filePaths are removed at the end in every case.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.fastthread.util.FTS3FormBuilder;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.util.Channel;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.S3Util;
import com.renvalor.util.Storage;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FastThreadS3ProcessServlet extends CrossOverServlet {
	private static final Logger s_logger = LogManager.getLogger(FastThreadS3ProcessServlet.class);
	
	public static final int MAX_FILE_UPLOAD_LIMIT = 5;	

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException ,ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException ,ServletException {
		try {
			HttpSession session = request.getSession(Boolean.TRUE);			
			// Runs before filePaths is read below, on the session just created or found.
			ThreadUtil.clearSession(session);
			
			List<String> filePaths = (List<String>)request.getSession().getAttribute("filePaths");
			if (filePaths != null) {
				// Stored paths follow the session's storage setting, whereas one-line paths below
				// are routed by the form of the decoded path itself.
				if (Storage.isStorageS3(session)) {
					doProcessS3Files(request, response, filePaths);
				} else {
					doProcessLocalFiles(request, response, filePaths);
				}
				// Returning here still runs the finally block.
				return;
			} 
			if (filePaths == null) { // may be it is a one line request
				String oneLineFilePath = request.getParameter("p");
				if (!StringUtil.isValid(oneLineFilePath)) {
					// The request parameter takes priority; the request attribute is used only
					// when the parameter is missing or not valid.
					oneLineFilePath = (String)request.getAttribute("p");
				}
				oneLineFilePath = CodecUtil.base64Decode(oneLineFilePath);
				if (S3Util.isS3FilePath(oneLineFilePath)) {
					filePaths = ShareURLUtil.convertToS3FilePaths(oneLineFilePath);
					doProcessS3Files(request, response, filePaths);
				} else {
					filePaths = ShareURLUtil.convertToLocalFilePaths(oneLineFilePath);
					doProcessLocalFiles(request, response, filePaths);
				}
			}
		} catch (Throwable e) {
			// Storage read failures get a detailed explanation for the user; every other failure
			// is logged with details and gets a generic message.
			if (e.getMessage() != null && e.getMessage().contains("Failed to read from the storage!")) {
				UserErrorUtil.setErrorMsgInSession("Failed to upload your file. It's caused because of one of the following reasons:<br/><ol><li>"
				+" Your corporate firewall/network connectivity issue preventing you to upload files.</li><li>"
				+" You are using old version of the browser. Try a different browser or newer version</li><li>"
				+" File size is very large.</li></ol><br/>We recommend you to purchase <a href=\"pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads", request);				
			} else {
				s_logger.error("Failed to handle your request - " + ExceptionUtil.getDetails(e));
				UserErrorUtil.setErrorMsgInSession("Failed to handle your request", request);
			}
			// The response carries only this relative path to the error page, not the page
			// content.
			response.getWriter().write("./ft-error.jsp");
			return;
		} finally {
			HttpSession session = request.getSession();
			// Clears the paths whether processing succeeded or failed, so a later request without
			// them goes to the one-line branch.
			session.removeAttribute("filePaths");
		}
	}

	protected void doProcessS3Files(HttpServletRequest request, HttpServletResponse response,
			List<String> filePaths) throws Exception {
		
		// An empty list is raised as an error instead of running analysis with no dumps; doProcess
		// catches it and shows the generic message.
		if (filePaths.size() == 0) {
			throw new IllegalStateException("Failed to read the files");
		}
		
		List<String> fileNames = new ArrayList<>();
		List<String> filePathList = new ArrayList<>();
		List<List<String>> threadDumpsContent = new ArrayList<List<String>>();
		String bucket = FTS3FormBuilder.BUCKET_NAME;
		// API requests read from the bucket named by FastThreadAPIServlet instead of the form's
		// bucket.
		if (Channel.isAPI(request)) {
			bucket = new FastThreadAPIServlet().getBucketName();
		}
		for (String s3FilePath : filePaths) {
			String originalFileName = DiamondGCS3ProcessServlet.extractS3OriginalFileName(s3FilePath);
			// try-with-resources closes each file's stream after use, including when reading
			// throws.
			try (InputStream s3InputStream = S3Reader.getS3InputStream(bucket, s3FilePath)) {
				// try to read the S3 file as a zip file; fall back to plain contents if nothing comes out
				List<List<String>> multiThreadDumps = S3Reader.readS3ZipFileWithMultipleEntries(s3InputStream, s3FilePath, Boolean.FALSE);
				if (multiThreadDumps == null || multiThreadDumps.size() == 0) {
					List<String> threadDumpLines = S3Reader.readS3FileContents(s3InputStream, s3FilePath);
					threadDumpsContent.add(threadDumpLines);
					fileNames.add(originalFileName);
					filePathList.add(s3FilePath);
				} else {
					// A zip with one dump is handled like a plain file: one content list, one name
					// and one path.
					if (multiThreadDumps.size() == 1) {
						threadDumpsContent.add(multiThreadDumps.get(0));
						fileNames.add(originalFileName);
						filePathList.add(s3FilePath);
					} else {
						// several dumps in one zip file: each dump is named after the zip file
						threadDumpsContent.addAll(multiThreadDumps);
						// The zip path is added once while names are added per dump, so a zip
						// holding 3 dumps grows contents and names by 3 and filePathList by 1.
						filePathList.add(s3FilePath);
						for (int counter=0; counter<multiThreadDumps.size(); counter++) {
							fileNames.add(originalFileName);
						}
					}
				}
			}
		}

		doProcessFastThread(request, response, filePathList, fileNames, threadDumpsContent);
	}

	/**
	 * Turns a single zip holding several dumps into one analysis: every dump gets the first entry
	 * of filePaths and the same original name, so 3 dumps give 3 paths, 3 names and 3 content
	 * lists. With one dump or none it does nothing and writes no response.
	 */
	protected void doProcessS3MultipleDumpsIn1zipFile(HttpServletRequest request, HttpServletResponse response,
			List<String> filePaths, String originalFileName,
			List<List<String>> multiThreadDumps)
			throws Exception {
		List<List<String>> threadDumpsContent = new ArrayList<List<String>>();
		threadDumpsContent.addAll(multiThreadDumps);
		//if there is only one entry inside the zip file. Do NOT show the Comparison View.
		if (multiThreadDumps.size() > 1) {
			List<String> multiFilePaths = new ArrayList<>();
			List<String> multiFileNames = new ArrayList<>();
			for (int counter=0; counter<multiThreadDumps.size(); counter++) {
				multiFilePaths.add(filePaths.get(0));
				multiFileNames.add(originalFileName);
			}
			doProcessFastThread(request, response, multiFilePaths, multiFileNames, threadDumpsContent);
		}
	}
	
	protected void doProcessLocalFiles(HttpServletRequest request, HttpServletResponse response,
			List<String> filePaths) throws Exception {
		
		// Same empty-list rule as the S3 reader.
		if (filePaths.size() == 0) {
			throw new IllegalStateException("Failed to read the files");
		}
		
		List<String> fileNames = new ArrayList<>();
		List<List<String>> threadDumpsContent = new ArrayList<List<String>>();
		// Names and contents are added in the order of filePaths, so all three lists line up index
		// by index.
		for (String filePath : filePaths) {
			String originalFileName = DiamondGCS3ProcessServlet.extractLocalOriginalFileName(filePath);
			fileNames.add(originalFileName);
			List<String> threadDumpLines = FileUtil.readFileContents(filePath);
			threadDumpsContent.add(threadDumpLines);
		}
		
		doProcessFastThread(request, response, filePaths, fileNames, threadDumpsContent);
	}
}
