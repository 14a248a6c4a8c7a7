/*
 * Reports the progress of background heap-dump analysis to the browser as JSON. GET and POST both
 * go to doProcess, where the "type" parameter selects one of three actions: deleting a progress
 * file, checking whether an RCA analysis is running, or reading the progress lines. For delete and
 * read, "reportType" equal to "trs" selects the EAT progress file, and any other value selects the
 * superpower file. The file path comes from the "p" parameter, which is resolved through a mock
 * request handed to HDGetReportDataServlet.getStoragePath. Every request is answered with a
 * serialised PaginationResponse, whose status is false when a step fails.
 */
package com.renvalor.heaphero.ui;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * This servlet indicates the current action where slave thread has reached.
 */
public class HDProgressListenerServlet extends HttpServlet {
    /**
     * Request parameter names and values that doProcess compares against; the type and reportType
     * values are matched ignoring case.
     */
    private static final Logger s_logger = LogManager.getLogger(HDProgressListenerServlet.class);
    public static final String TYPE = "type";
    public static final String TYPE_DELETE = "delete";
    public static final String REPORT_TYPE = "reportType";
    public static final String TYPE_RCA = "rca";
    /**
     * Text for the EAT analysis stages. EAT_COMPLETED and EAT_POST_TASK have the same wording as
     * SP_COMPLETED and SP_POST_TASK, so the text alone does not show which parser produced a line.
     */
    public static final String HEAP_DUMP_UPLOADED = "Uploaded heap dump...";
    public static final String HEAP_DUMP_UNCOMPRESS = "Uncompressing heap dump file...";
    public static final String EAT_INITIALIZED = "Initialized EAT parser...";
    public static final String EAT_STARTED = "Parsing your heap dump for troubleshooting report...";
    public static final String EAT_COMPLETED = "Heap dump file has been parsed successfully...";
    public static final String EAT_POST_TASK = "Performing post parsing operations...";
    public static final String EAT_ARCHIEVE_INDEX_START = "Archiving index files...";
    public static final String EAT_ARCHIEVE_INDEX_COMPLETED = "Archived index files...";
    public static final String EAT_STORED_INDEX = "Stored index files to storage...";
    public static final String RETURN_RESP = "Heap analysis completed. Sending response back to the browser...";
    public static final String LOADING_REPORT = "Loading report...";
    public static final String EAT_SNAPSHOT_START = "Building snapshot...";
    public static final String EAT_SNAPSHOT_COMPLETED = "Built snapshot...";
    public static final String EAT_SNAPSHOT_FAILED = "Failed to build snapshot...";
    public static final String EAT_HD_DOWNLOAD_START = "Downloading heap dump...";
    public static final String EAT_HD_DOWNLOAD_COMPLETED = "Heap dump Downloaded...";
    public static final String EAT_HD_DOWNLOAD_FAILED = "Failed to download heap dump...";
    public static final String EAT_INDEX_DONWLOAD_START = "Downloading index files...";
    public static final String EAT_INDEX_DOWNLOAD_COMPLETED = "Index files Downloaded...";
    public static final String EAT_INDEX_DONWLOAD_FAILED = "Failed to Download index files...";
    public static final String FETCH_FILE_NAME = "Fetching heap dump file name...";
    public static final String EAT_REPORT_FAILED = "Failed troubleshooting report...";
    public static final String EAT_REPORT_LOADING = "Loading troubleshooting report...";
    public static final String EAT_PROB_LOADING_START = "Fetchinging problems...";
    public static final String EAT_PROB_LOADING_END = "Loaded problems...";
    public static final String EAT_OVERVIEW_LOADING_START = "Fetchinging overview...";
    public static final String EAT_OVERVIEW_LOADING_END = "Loaded overview...";
    public static final String EAT_LEAK_LOADING_START = "Fetching leak suspect...";
    public static final String EAT_LEAK_LOADING_END = "Loaded leak suspect...";
    public static final String EAT_DOMINATOR_LOADING_START = "Fetching dominator tree...";
    public static final String EAT_DOMINATOR_LOADING_END = "Loaded dominator tree...";
    public static final String EAT_HISTO_LOADING_START = "Fetching histogram...";
    public static final String EAT_HISTO_LOADING_END = "Loaded histogram...";
    public static final String EAT_GC_ROOT_LOADING_START = "Fetching gc root...";
    public static final String EAT_GC_ROOT_LOADING_END = "Loaded gc root...";
    public static final String EAT_UNREACHABLE_OBJ_LOADING_START= "Fetching unreachable object...";
    public static final String EAT_UNREACHABLE_OBJ_LOADING_END= "Loaded unreachable object...";
    public static final String EAT_SYS_PROP_LOADING_START = "Fetching system properties...";
    public static final String EAT_SYS_PROP_LOADING_END = "Loaded system properties...";


    //Super power progressive msg
    public static final String SP_NEW_THREAD = "A new thread created to parse heap dump using superpower parser...";
    /**
     * The DUP_, I_, OBJ_, BOXED_ and HEAP_SETTING constants come in pairs: one text for the
     * calculation step and START/END texts for loading each section.
     */
    public static final String SP_STARTED = "Parsing your heap dump using superpower parser...";
    public static final String SP_COMPLETED = "Heap dump file has been parsed successfully...";
    public static final String SP_FAILED = "Failed to parse your heap dump using superpower parser...";
    public static final String SP_OBJECT_FAILED = "Failed to build superpower object...";
    public static final String SP_POST_TASK = "Performing post parsing operations...";
    public static final String DUP_STR = "Calculated duplicate string...";
    public static final String DUP_OBJ = "Calculated duplicate object...";
    public static final String DUP_PRIM_ARRAY = "Calculated duplicate primitive array...";
    public static final String I_COLLECTION = "Calculated inefficient collection...";
    public static final String I_OBJ_ARRAY = "Calculated inefficient object array...";
    public static final String I_PRIM_ARRAY = "Calculated inefficient primitive array...";
    public static final String OBJ_HEADER = "Calculated object header...";
    public static final String BOXED_NUM = "Calculated boxed number...";
    public static final String OBJ_FINALIZATION = "Calculated object waiting for finalization...";
    public static final String HEAP_SETTING = "Calculated heap settings...";
    public static final String SP_COMPUTE_START = "Computing performance report...";
    public static final String SP_COMPUTE_COMPLETED = "Computed performance report...";
    public static final String SP_REPORT_FAILED = "Failed performance report...";
    public static final String SP_LOADING_REPORT = "Loading performance report...";
    public static final String DUP_STR_LOADING_START = "Fetching duplicate string...";
    public static final String DUP_STR_LOADING_END = "Loaded duplicate string...";
    public static final String DUP_OBJ_LOADING_START = "Fetching duplicate object...";
    public static final String DUP_OBJ_LOADING_END = "Loaded duplicate object...";
    public static final String DUP_PRIM_OBJ_LOADING_START = "Fetching duplicate primitive array...";
    public static final String DUP_PRIM_OBJ_LOADING_END = "Loaded duplicate primitive array...";
    public static final String I_COLLECTION_LOADING_START = "Fetching inefficient collection...";
    public static final String I_COLLECTION_LOADING_END = "Loaded inefficient collection...";
    public static final String I_OBJ_ARRAY_LOADING_START = "Fetching inefficient object array...";
    public static final String I_OBJ_ARRAY_LOADING_END = "Loaded inefficient object array...";
    public static final String I_PRIM_ARRAY_LOADING_START = "Fetching inefficient primitive array...";
    public static final String I_PRIM_ARRAY_LOADING_END = "Loaded inefficient primitive array...";
    public static final String OBJ_HEADER_LOADING_START = "Fetching object header...";
    public static final String OBJ_HEADER_LOADING_END = "Loaded object header...";
    public static final String BOXED_NUM_LOADING_START = "Fetching boxed number...";
    public static final String BOXED_NUM_LOADING_END = "Loaded boxed number...";
    public static final String OBJ_FINALIZATION_LOADING_START = "Fetching object waiting for finalization...";
    public static final String OBJ_FINALIZATION_LOADING_END = "Loaded object waiting for finalization...";
    public static final String HEAP_SETTING_LOADING_START = "Fetching heap settings...";
    public static final String HEAP_SETTING_LOADING_END = "Loaded heap settings...";

    /**
     * Any exception escaping doProcess is logged and swallowed; the container gets no error status
     * from this handler.
     */
    @Override
    public void doGet(final HttpServletRequest request, final HttpServletResponse response) {
        try {
            doProcess(request, response);
        } catch (final Exception e) {
            s_logger.error("Failed to get background progress of heap dump analysis - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Declared to throw IOException and ServletException, but the catch below logs and swallows
     * every exception, just as doGet does.
     */
    @Override
    public void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException {
        try {
            doProcess(request, response);
        } catch (final Exception e) {
            s_logger.error("Failed to get background progress of heap dump analysis - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Reads, deletes or checks heap dump analysis progress and writes the result as JSON.
     */
    public void doProcess(final HttpServletRequest request, final HttpServletResponse response)
            throws IOException, ServletException {
        // Content type and encoding are set before getOutputStream is called, so the JSON is
        // written as UTF-8.
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        final ServletOutputStream output = response.getOutputStream();
        // The writer is only flushed in the finally block, never closed; the container owns the
        // underlying stream.
        BufferedWriter bos = new BufferedWriter(new OutputStreamWriter(output, "UTF8"));
        // The date pattern affects only Date fields that PaginationResponse may carry.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS").create();
        PaginationResponse paginationResponse = new PaginationResponse();
        try {
            // Starts false, so any branch that does not set it reports failure.
            boolean status = Boolean.FALSE;
            final String type = request.getParameter(TYPE);
            final String reportType = request.getParameter(REPORT_TYPE);
            final String path = request.getParameter("p");
            // Calling equalsIgnoreCase on the constant means a missing type parameter (null) falls
            // through to the read branch instead of throwing. Example:
            // type=DELETE&reportType=trs&p=X removes the EAT progress file for X.
            if (TYPE_DELETE.equalsIgnoreCase(type)) {
                final String filePath = getFilePath(path, reportType, request);
                status = deleteProgressFile(filePath, request);
            } else if (TYPE_RCA.equalsIgnoreCase(type)) {
                status = isHDInProgress(request);
            } else {
                final String filePath = getFilePath(path, reportType, request);
                // A null content leaves status false and sends no data. Otherwise each line is one
                // record, and recordsTotal is the line count.
                List<String> content = ("trs".equalsIgnoreCase(reportType)) ? HelperUtil.readEATBgProgress(filePath, request) : HelperUtil.readSuperPowerBgProgress(filePath, request);
                if (content != null) {
                    paginationResponse.setData(content);
                    paginationResponse.setRecordsTotal(content.size());
                    status = Boolean.TRUE;
                }
            }
            paginationResponse.setStatus(status);
        } catch (final Exception e) {
            s_logger.error("Failed to get background progress of heap dump analysis - " + ExceptionUtil.getDetails(e));
            paginationResponse.setStatus(Boolean.FALSE);
        } finally {
            bos.append(gson.toJson(paginationResponse));
            bos.flush();
        }
    }

    /**
     * The same "trs" test as in doProcess, so the delete and read branches always work on the same
     * file for a given reportType.
     */
    private String getFilePath(final String path, final String reportType, HttpServletRequest request) {
        final String filePath = ("trs".equalsIgnoreCase(reportType)) ? getEatBgProgressFilePath(path, request) : getSpBgProgressFilePath(path, request);
        return filePath;
    }

    /**
     * A mock request carrying p and the copied parameters lets getStoragePath resolve the report
     * directory as it would for a report request. The root path is appended directly, with no
     * separator before "eat". Example: root "R/" with separator "/" gives
     * "R/eat/hd-eat-bg-progress.text". Any failure is logged and null is returned.
     */
    private static String getEatBgProgressFilePath(final String encryptedPath, final HttpServletRequest request) {
        try {
            MockHttpServletRequest mockReq = buildMockRequest(request, encryptedPath);
            StringBuilder pathBuilder = new StringBuilder();
            StoreMan storeMan = StoreMan.getInstance(request);
            final String rootPath = HDGetReportDataServlet.getStoragePath(mockReq);
            pathBuilder.append(rootPath).append("eat").append(storeMan.separator()).append("hd-eat-bg-progress.text");
            return pathBuilder.toString();
        } catch (final Exception e) {
            s_logger.error("Failed to build EAT background progress filepath - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Mirrors the EAT variant but uses the "superpower" subfolder and
     * hd-superpower-bg-progress.text, for example "R/superpower/hd-superpower-bg-progress.text".
     */
    private static String getSpBgProgressFilePath(final String encryptedPath, final HttpServletRequest request) {
        try {
            MockHttpServletRequest mockReq = buildMockRequest(request, encryptedPath);
            StringBuilder pathBuilder = new StringBuilder();
            StoreMan storeMan = StoreMan.getInstance(request);
            final String rootPath = HDGetReportDataServlet.getStoragePath(mockReq);
            pathBuilder.append(rootPath).append("superpower").append(storeMan.separator()).append("hd-superpower-bg-progress.text");
            return pathBuilder.toString();
        } catch (final Exception e) {
            s_logger.error("Failed to build SuperPower background progress filepath - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Delete bg progress txt file
     */
    private boolean deleteProgressFile(final String filePath, final HttpServletRequest request) {
        // Reports true whenever delete returns without throwing. An exception gives false and is
        // logged at info level, unlike the other failures here, which are logged at error level.
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            storeMan.delete(filePath);
            return Boolean.TRUE;
        } catch (final Exception e) {
            s_logger.info("Failed to delete background progress file - " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * Returns true only if the marker file hd-analysis-in-progress.txt exists under the "hd"
     * folder of the RCA workflow storage directory. Any exception while computing the path or
     * checking it gives false.
     */
    private boolean isHDInProgress(final HttpServletRequest request) {
        try {
            final StoreMan storeMan = StoreMan.getInstance(request);
            // The directory is computed from the real request, not the mock one, so the p
            // parameter plays no part in this check.
            final String storageRootPath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
            StringBuilder pathBuilder = new StringBuilder();
            pathBuilder.append(storageRootPath).append("hd").append(storeMan.separator()).append("hd-analysis-in-progress.txt");
            final boolean isFileExists = storeMan.doesFileExist(pathBuilder.toString());
            return isFileExists;
        } catch (final Exception e) {
            s_logger.error("Failed to check if hd-analysis-in-progress.txt file exists - " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * Only p, a fixed isWCReport=true, and the ts, de, app and ou parameters reach the mock
     * request. Headers, session and all other parameters of the real request are not carried over,
     * so getStoragePath must work from these alone.
     */
    private static MockHttpServletRequest buildMockRequest(final HttpServletRequest request, final String encryptedPath) {
        MockHttpServletRequest mockReq = new MockHttpServletRequest();
        mockReq.setParameter("p", encryptedPath);
        mockReq.setParameter("isWCReport", "true");
        mockReq.setParameter("ts", request.getParameter("ts"));
        mockReq.setParameter("de", request.getParameter("de"));
        mockReq.setParameter("app", request.getParameter("app"));
        mockReq.setParameter("ou", request.getParameter("ou"));
        return mockReq;
    }
}
