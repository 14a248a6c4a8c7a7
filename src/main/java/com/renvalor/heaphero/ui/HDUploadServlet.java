/*
 * Receives a multipart upload, writes each file part to a generated archive path, and stores the
 * list of written paths in the session under "filePaths", which the processing servlets read and
 * then remove. The request is then forwarded to the progress page; when no part carries a file
 * name, it goes back to the index page with the NO_HEAP_DUMP error code. The class also holds the
 * session attribute names and page paths shared by the other heap servlets, and the upload and
 * progress tip texts, which are chosen by the offering when the class loads.
 */
package com.renvalor.heaphero.ui;

import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ErrorCode;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.MultipartConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@MultipartConfig
public class HDUploadServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(HDUploadServlet.class);
    public final static String HD_META_DATA = "hdMetaData";
    public final static String HD_ANALYSIS_RESULT = "hdAnalysisResult";
    public final static String HD_ANALYSIS_ORCHESTRATOR = "hdAnalysisOrchestrator";
    public final static String HD_HTML_BUILDERS = "hdHtmlBuilders";
    public final static String HD_JSON_RESULT = "hdJsonResponse";

    public static final String HD_REPORT2_0_URL = "/heap-report2_0.jsp";
    public static final String HD_REPORT_URL = "/heap-report.jsp";
    public static final String HD_ASYNC_REPORT_URL = "/heap-report-async.jsp";
    public final static String FILE_PATH = "filePath";
    public final static String FILE_PATHS = "filePaths";
    public final static String FILE_NAMES = "fileNames";
    public final static String COMPRESSED_FILE_PATH = "compressedFilePath";
    public final static String ORIGINAL_FILE_NAME = "originalFileName";
    public final static String HEAP_DUMP_CONTENT = "heapDumpContent";
    public static final String DOWNLOAD_TRIAL = "download <a href=\"heap-trial-registration.jsp\" target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>Enterprise Edition</u></a> and run tool locally.";
    /**
     * Evaluated once when the class initialises. Only when both the enterprise and
     * enterprise-hosted checks are false does it get the two-step tip with the trial link;
     * otherwise it gets the short compression tip.
     */
    public static final String UPLOAD_TIP =
            AppOffering.isEnterprise() == Boolean.FALSE && AppOffering.isEnterpriseHosted() == Boolean.FALSE ?
                    "<span style=\"color:#ffff00;\"><i class=\"far fa-lightbulb fa-2x\" aria-hidden=\"true\"></i></span>  Tips for fast uploads: <br/>" +
                            "1. Compress to .zip, .gz format and then upload.<br/>" +
                            "2. For large files, " + DOWNLOAD_TRIAL :
                    "<span style=\"color:#ffff00;\"><i class=\"far fa-lightbulb fa-2x\" aria-hidden=\"true\"></i></span>  Compress to .zip, .gz formats for fast uploads";

    /**
     * Empty under the enterprise offering, so no trial pitch is shown there.
     */
    public final static String PROGRESS_TIP =
            AppOffering.isEnterprise() == Boolean.TRUE ? "" :
                    "For fast processing, " + DOWNLOAD_TRIAL;

    /**
     * Example: for the header form-data; name="file"; filename="dump.hprof", the split gives three
     * items, and the third, once trimmed, starts with filename. The substring starts two
     * characters past "=" to skip the opening quote and ends one short of the end to drop the
     * closing quote, giving dump.hprof. Parts without a filename item return "", which the caller
     * skips as a non-file field.
     */
    public static String extractFileName(Part part) {
        String contentDisp = part.getHeader("content-disposition");
        String items[] = contentDisp.split(";");
        for (String s : items) {
            s_logger.info("content-disposition: " + s);
            if (s.trim().startsWith("filename")) {
                return s.substring(s.indexOf("=") + 2, s.length() - 1);
            }
        }
        return "";
    }

    public void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException, ServletException {
        HttpSession session = aRequest.getSession(Boolean.TRUE);
        // Removes the previous analysis results so that a report from an earlier upload is not
        // shown for this one.
        clearSession(session);
        MemoryProfiler.printMemoryUsage("Heap Dump Upload Servlet started");
        List<String> filePaths = new ArrayList<String>();
        aResponse.setContentType("text/html");
        // Tracked separately from filePaths so that "a file was sent but nothing was recorded" can
        // be told apart from "no file was sent".
        boolean isFilePassed = Boolean.FALSE;
        for (Part part : aRequest.getParts()) {
            String fileName = extractFileName(part);
            if (StringUtil.isValid(fileName)) {
                isFilePassed = Boolean.TRUE;
                // Each file part gets its own generated path. An IOException from part.write
                // propagates out of doPost.
                String filePath = FileUtil.generateArchivedFilePath(fileName);
                part.write(filePath);
                s_logger.info("Contents has been written to: " + filePath);
                try {
                    filePaths.add(filePath);
                } catch (Exception ex) {
                    s_logger.info("Failed to read: " + filePath);
                }
            }
        }

        // Routes to the error page when a file name was seen but no path ended up in the list.
        if (isFilePassed == Boolean.TRUE && filePaths.size() == 0) {
            UserErrorUtil.routeToErrorPage("Unable to read the file, check whether contents in the file are valid",
                    getServletContext(), aRequest, aResponse, App.HEAP_HERO);
            return;
        }

        if (isFilePassed == Boolean.FALSE) {
            // The query string carries the NO_HEAP_DUMP code and tool=te back to the index page.
            getServletConfig().getServletContext().getRequestDispatcher("/heap-index.jsp?err=" + ErrorCode.NO_HEAP_DUMP + "&tool=te").forward(aRequest, aResponse);
            return;
        }

        HttpSession saveSession = aRequest.getSession(Boolean.TRUE);
        // HDProcessServlet and HDS3ProcessServlet read index 0 of this list, so the first file
        // part in the request is the one that gets processed.
        saveSession.setAttribute(FILE_PATHS, filePaths);
        getServletConfig().getServletContext().getRequestDispatcher("/heap-progress.jsp").forward(aRequest, aResponse);
        // Runs after the forwarded progress page has been rendered, because forward returns to
        // this method.
        MemoryProfiler.printMemoryUsage("Heap Dump Upload Servlet completed");
    }

    /**
     * Removes only the four analysis attributes; filePaths and the orchestrator are left in place.
     * Any exception is logged and not rethrown.
     */
    public static void clearSession(HttpSession aSession) {
        try {
            aSession.removeAttribute(HDUploadServlet.HD_ANALYSIS_RESULT);
            aSession.removeAttribute(HDUploadServlet.HD_META_DATA);
            aSession.removeAttribute(HDUploadServlet.HD_HTML_BUILDERS);
            aSession.removeAttribute(HDUploadServlet.HD_JSON_RESULT);
        } catch (Exception e) {
            s_logger.error("Failed to clearSession: " + ExceptionUtil.getDetails(e));
        }
    }
}
