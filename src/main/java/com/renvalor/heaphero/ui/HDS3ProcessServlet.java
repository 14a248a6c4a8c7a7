/*
 * Processes a heap dump held in S3. The object key comes from the session's first "filePaths"
 * entry or, failing that, from the base64-encoded request parameter "p". Supported compressed keys
 * are streamed from the bucket and decompressed to a local file, and uncompressed keys are copied
 * locally through S3Writer.archiveS3File. Other compressed formats and non-binary files are routed
 * to an error page. The resulting HDMetaData goes to doProcessHeapDump2_0; in every case the local
 * file is deleted and the session's file paths are removed, and failures reply with the error page
 * path as text.
 */
package com.renvalor.heaphero.ui;

import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.util.App;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.S3Writer;
import com.renvalor.util.UnCompressUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDS3ProcessServlet extends CrossOverServlet {

    private static final Logger s_logger = LogManager.getLogger(HDS3ProcessServlet.class);
    public static final int MAX_FILE_UPLOAD_LIMIT = 1;


    public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse)
            throws IOException, ServletException {
        doProcess(aRequest, aResponse);
    }

    public void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse)
            throws IOException, ServletException {
        doProcess(aRequest, aResponse);
    }

    public void doProcess(HttpServletRequest aRequest, HttpServletResponse aResponse)
            throws IOException, ServletException {
        File file = null;
        try {
            HttpSession session = aRequest.getSession(Boolean.TRUE);
            ThreadUtil.clearSession(session);
            String s3FilePath = null;
            List<String> filePaths = (List<String>) aRequest.getSession().getAttribute(HDUploadServlet.FILE_PATHS);
            // The session path takes precedence over the parameter, and only its first entry is
            // used.
            if (filePaths != null) {
                s3FilePath = DiamondGCS3ProcessServlet.chineseCharacterCompatible(filePaths.get(0));
            } else {
                String oneLineFilePath = aRequest.getParameter("p");
                // This fallback applies when no upload left paths in the session, so the key
                // arrives in the request itself.
                s3FilePath = CodecUtil.base64Decode(oneLineFilePath);
            }

            String compressedFilePath = null;
            if (UnCompressUtil.isSupportedCompressedFormat(s3FilePath)) {
                // try-with-resources closes the S3 stream once decompression ends, whether it
                // succeeds or throws.
                try (S3ObjectInputStream s3InputStream = S3Reader.getS3InputStream(HDS3FormBuilder.BUCKET_NAME, s3FilePath)) {
                    file = S3Reader.decompressFile(s3FilePath, s3InputStream);
                }
                // compressedFilePath is set only on this branch and stays null for uncompressed
                // keys.
                compressedFilePath = FileUtil.getArchiveFilePath(s3FilePath).getAbsolutePath();
            } else { // unsupported
                if (UnCompressUtil.isUnsupportedCompressedFormat(s3FilePath)) {
                    UserErrorUtil.routeToErrorPage(
                            "We support only .zip and .gz compressed file formats. We dont' support other compressed file formats (i.e. .lz, .rar, .tgz, .tlz, .7z....).",
                            getServletContext(), aRequest, aResponse, App.HEAP_HERO);
                    // Returning inside the try still runs the finally block; file is still null
                    // here, so only the FILE_PATHS attribute is removed.
                    return;
                } else { // uncompressed
                    file = S3Writer.archiveS3File(s3FilePath, HDS3FormBuilder.BUCKET_NAME);

                }
            }
            // The check runs on the local decompressed or copied file. A text-format dump is
            // rejected here, and its local copy is deleted by the finally block.
            if (!FileUtil.isBinaryFile(file)) {
                UserErrorUtil.routeToErrorPage(
                        "We support only binary format heap dumps. Text format heap dumps are NOT supported. Sorry for the inconvenience.",
                        getServletContext(), aRequest, aResponse, App.HEAP_HERO);
                return;
            }

            String oFileName = FileUtil.extractFileNameWithOutSuffix(file.getAbsolutePath());
            // Unlike HDProcessServlet, this constructor also receives the S3 key alongside the
            // local and archive paths.
            HDMetaData metaData = new HDMetaData(compressedFilePath, file.getAbsolutePath(), s3FilePath, oFileName);
            doProcessHeapDump2_0(aRequest, aResponse, metaData);
        } catch (Throwable e) {
            // A storage-read failure gets the detailed advice about firewalls, browsers and file
            // size. Every other failure gets the generic message plus a full log entry.
            if (e.getMessage() != null && e.getMessage().contains("Failed to read from the storage!")) {
                UserErrorUtil.setErrorMsgInSession("Failed to upload your file. It's caused because of one of the following reasons:" +
                        "<br/><ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>" +
                        "<li> You are using old version of the browser. Try a different browser or newer version</li>" +
                        "<li> File size is very large.</li></ol>" +
                        "<br/>We recommend you to purchase <a href=\"heap-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads"
                        , aRequest);
            } else {
                s_logger.error("Failed to handle your request - " + ExceptionUtil.getDetails(e));
                UserErrorUtil.setErrorMsgInSession("Failed to handle your request", aRequest);
            }
            // The error page path is written as response text, the same reply style
            // HDResultPickupServlet uses for its report path.
            aResponse.getWriter().write("./heap-error.jsp");
        } finally {
            // The deletion runs after doProcessHeapDump2_0 returns, so that method must have
            // finished with the local file by then; the archive at compressedFilePath is not
            // deleted here.
            if (file != null && file.exists()) {
                System.out.println("File deleted after processing: " + file.getAbsolutePath());
                file.delete();
            }
            HttpSession session = aRequest.getSession();
            session.removeAttribute(HDUploadServlet.FILE_PATHS);
        }
    }

}
