/*
 * Reads the first heap dump path that an earlier upload request stored in the session under
 * "filePaths". When the path has a supported compressed suffix, it decompresses the file; other
 * compressed suffixes are sent to the error page. It then hands an HDMetaData for the local file,
 * plus the archive path if there is one, to doProcessHeapDump2_0. Whatever the outcome, the
 * finally block removes the session's file attributes and calls uploadToS3AndCleanup, which starts
 * an S3 upload unless the enterprise offering is active or the s3UploadDisabled system property is
 * set; that switch is computed once and cached in a static field shared by all requests.
 */
package com.renvalor.heaphero.ui;

import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.framework.servlet.UsageStatsLogger;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3WriterThread;
import com.renvalor.util.TContext;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HDProcessServlet extends CrossOverServlet {
    public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException, ServletException {
        doProcess(aRequest, aResponse);
    }

    public void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException, ServletException {
        doProcess(aRequest, aResponse);
    }

    /**
     * Every failure leaves this method as an IllegalArgumentException. Failures the user can act
     * on are routed to the error page with a specific message before the throw. Unexpected
     * exceptions are logged, a generic message is put in the session, and they are rethrown as
     * "Failed to handle your request".
     */
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        MemoryProfiler.printMemoryUsage("HDProcessServlet starting");
        String filePath = null;
        String compressedFilePath = null;
        HDMetaData metaData = null;
        File file = null;
        try {
            // Only index 0 is processed. A missing attribute or an empty list raises an exception
            // in the lines below, which lands in the generic catch and produces the generic error
            // message.
            List<String> filePaths = (List<String>) request.getSession().getAttribute("filePaths");
            filePath = filePaths.get(0);
            file = new File(filePath);
            if (UnCompressUtil.isSupportedCompressedFormat(filePath)) {
                try {
                    // compressedFilePath is set only on this branch, so HDMetaData receives null
                    // for uncompressed uploads.
                    compressedFilePath = filePath;
                    file = FileUtil.decompressFile(compressedFilePath);
                } catch (Exception e) {
                    // The error page is routed first so the user sees this specific text; the
                    // throw then reaches the IllegalArgumentException catch, which rethrows it
                    // unchanged.
                    UserErrorUtil.routeToErrorPage("Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. If not upload the file with out compression.", request, response, App.HEAP_HERO);
                    throw new IllegalArgumentException("Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. If not upload the file with out compression.");
                }
                // From here on, filePath names the extracted file rather than the uploaded
                // archive.
                filePath = file.getAbsolutePath();
                if (file == null) {
                    UserErrorUtil.routeToErrorPage("Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. If not upload the file with out compression.", request, response, App.HEAP_HERO);
                    throw new IllegalArgumentException("Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. If not upload the file with out compression.");
                }
            } else {
                // Catches compressed formats the code cannot unpack, such as .rar or .7z per the
                // message, before they are parsed as a heap dump.
                if (UnCompressUtil.isUnsupportedCompressedFormat(filePath)) {
                    UserErrorUtil.routeToErrorPage("We support only .zip and .gz compressed file formats. We dont' support other compressed file formats (i.e. .lz, .rar, .tgz, .tlz, .7z....).", request, response, App.HEAP_HERO);
                    throw new IllegalArgumentException("Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. If not upload the file with out compression.");
                }
            }

            String oFileName = FileUtil.extractFileNameWithOutSuffix(file.getAbsolutePath());
            metaData = new HDMetaData(compressedFilePath, file.getAbsolutePath(), oFileName);
            UserErrorUtil.s_logger.info("HD MetaData compressedFilePath: " + compressedFilePath + ", absolutePath: " + file.getAbsolutePath() + ", oFileName: " + oFileName);
            doProcessHeapDump2_0(request, response, metaData);
        } catch (IllegalArgumentException e) {
            // Rethrown as-is so that the page routing and message already set for this failure are
            // not replaced by the generic handling below.
            UsageStatsLogger.logFileProcessingFailed(file != null ? file.getAbsolutePath() : "");
            throw e;
        } catch (Exception e) {
            UserErrorUtil.s_logger.error("Failed to process request: " + ExceptionUtil.getDetails(e));
            UsageStatsLogger.logFileProcessingFailed(file != null ? file.getAbsolutePath() : "");
            UserErrorUtil.setErrorMsgInSession("Failed to handle your request", request);
            throw new IllegalArgumentException("Failed to handle your request");
        } finally {
            // Both upload attributes are removed even on success, so repeating the request in the
            // same session without a new upload fails at filePaths.get(0).
            request.getSession().removeAttribute("filePaths");
            request.getSession().removeAttribute("fileNames");
            // If the failure happened before the metadata was built, metaData is still null here;
            // with uploads enabled, the resulting exception from computeS3Paths is caught and
            // logged inside uploadToS3AndCleanup and does not escape the finally block.
            uploadToS3AndCleanup(metaData);
            MemoryProfiler.printMemoryUsage("HDProcessServlet completed");
        }
    }

    /**
     * In a test context, execute() runs the upload on the calling thread so that it finishes
     * before the method returns; otherwise start() runs it on a new thread and the request does
     * not wait. Every exception is logged and none is thrown.
     */
    public static void uploadToS3AndCleanup(HDMetaData metaData) {
        try {
            UserErrorUtil.s_logger.info("!AppOffering.isEnterpriseEdition: " + !AppOffering.isEnterprise()
                    + ", !isUploadDisabled(): " + !isUploadDisabled());
            if (!AppOffering.isEnterprise() && !isUploadDisabled()) {
                // The S3 paths are filled into metaData before the writer thread is built from it.
                metaData.computeS3Paths();
                S3WriterThread s3WriterThread = new S3WriterThread(HDS3FormBuilder.BUCKET_NAME, metaData);
                if (TContext.isTest()) {
                    s3WriterThread.execute();
                } else {
                    UserErrorUtil.s_logger.info("uploaded to S3 started: " + metaData.getLocalFilePath());
                    s3WriterThread.start();
                }
            } else {
                UserErrorUtil.s_logger.info("File uploading to remote location is disabled");
            }
        } catch (Exception e) {
            UserErrorUtil.s_logger.error("Failed to upload file to S3. Failed to delete file: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Null means the value is not yet computed; setting it back to null makes the next
     * isUploadDisabled call read the system property again.
     */
    public static Boolean isUploadDisabled = null;
    /**
     * Only whether the property is present matters: any value, even "false", disables uploading,
     * because computeUploadDisabled checks only for null.
     */
    public static final String S3_UPLOAD_DISABLED_PROPERTY = "s3UploadDisabled"; // s3UploadDisabled=true

    /**
     * Computed lazily on first use. Two threads racing on the first call both store the same
     * value, since the result depends only on the system property.
     */
    public static boolean isUploadDisabled() {
        if (isUploadDisabled == null) {
            computeUploadDisabled();
        }
        return isUploadDisabled;
    }

    public static void computeUploadDisabled() {
        if (System.getProperty(S3_UPLOAD_DISABLED_PROPERTY) == null) {
            isUploadDisabled = Boolean.FALSE;
        } else {
            isUploadDisabled = Boolean.TRUE;
        }
    }
}
