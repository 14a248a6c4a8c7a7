/*
 * Base servlet for API endpoints that accept a log payload, check the caller's API key, store the
 * payload and pass it to a subclass for analysis. GET and POST both go through doProcess, which
 * resolves the response format and unit flag and then calls isAuthorized. Next it reads the
 * payload with PayloadReaderOne, uploads it via uploadToS3 when isWriteToDisk is true, and calls
 * the abstract analyze and writes its result. Subclasses supply analyze, the XML root element name
 * and the storage bucket. Failures become an error response in the requested JSON or XML format
 * instead of being thrown.
 */
package com.renvalor.framework.api;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.framework.acl.ACLFileStorage;
import com.renvalor.framework.acl.KeyRegistryFileStorage;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.entity.FileIdentifier;
import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.S3Util;
import com.renvalor.util.S3Writer;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseAPIServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(BaseAPIServlet.class);

    public static final String API_KEY = "apiKey";
    public static final String ORIGINATOR = "originator";
    public static final String IMAGE_SERVLET  ="/graph-image";

    public static final String API_KEY_MISSING = "apiKey is missing";
    public static final String NOT_AUTHORIZED = "Not Authorized to access the API";
    public static final String FAILED_TO_READ_REQUEST = "Failed to read the request";
    public static final String FAILED_TO_PROCESS_REQUEST = "Failed to process request";
    public static final String NO_CONTENT = "No content was present in the request";
    public static final String NO_LINE_BREAKS = "Either log file you are sending is not valid OR no Line breaks are present in the log file. Line Breaks should be preserved for proper parsing";
    public static final String NO_LINE_BREAKS_SOLUTION = "If you are using CURL to fire the request, please use the option '--data-binary' instead of '--data'";
    public static final String X_FORWARADED_FOR = "X-FORWARDED-FOR";
    public static final String ACCEPT = "accept";
    public static final String NORMALIZED_UNITS = "normalizeUnits";
    public static final String SAVE_ONLY_TRUE = "t";
    public static final String SAVE_ONLY = "saveOnly";


    /**
     * GET and POST are handled the same way, both by delegating to doProcess.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }


    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        try {
            String xmlRootElement = getXMLRootElement();
            AcceptType acceptType = acceptType(request);
            s_logger.info("Accept Type: " + acceptType);

            boolean isNormalizedUnits = isNormalizedUnits(request);
            // isAuthorized already writes the error response when it refuses, so this method only
            // needs to stop.
            AuthData authData = isAuthorized(request, response, acceptType, xmlRootElement);
            if(!authData.isAuthorized()) {
                return ;
            }

            FileIdentifier fid = FileIdentifier.NONE;
            // With the default isWriteToDisk, the payload is written to disk and then read into
            // memory. Subclasses that return false keep it in memory only.
            PayloadReaderOne.Mode mode = isWriteToDisk() ? PayloadReaderOne.Mode.WRITE_TO_DISK_THEN_READ_TO_MEMORY : PayloadReaderOne.Mode.READ_TO_MEMORY;
            fid = PayloadReaderOne.readPayload(request, mode);
            // A null or empty content list gets a NO_CONTENT error response and skips both the
            // upload and the analysis.
            if(fid.getContent() == null || fid.getContent().isEmpty()) {
                s_logger.info("No content in the payload, exiting");
                String content = (String)APIResponseBuilder.buildErrorResponse(NO_CONTENT, acceptType, getXMLRootElement());
                HttpResponseUtil.writeResponse(response, content, acceptType);
                return ;
            }

            // After a successful upload, the local file is deleted and fid's path becomes the S3
            // key, so analyze receives that key as its path. If the upload is skipped or fails,
            // analyze receives the local path.
            if(isWriteToDisk()) {
                uploadToS3(fid, fid.getContent(), getBucketName());
                s_logger.info("Request has been written to file path: " + fid.getPath());
            }

            String originator = originator(request);
            s_logger.info("Originator: " + originator);

            // The cast expects analyze to return a String. Any other type throws
            // ClassCastException, which the catch below turns into an error response.
            String json = (String)analyze(fid.getPath(), fid.getName(), fid.getContent(), request, authData, originator, acceptType, xmlRootElement, isNormalizedUnits);
            s_logger.info("Response: " + json);
            HttpResponseUtil.writeResponse(response, json, acceptType);

        }catch (Throwable e) {
            s_logger.error("Failed to handle API request: " + ExceptionUtil.getDetails(e));
            writeErrorResponse(response, e, FAILED_TO_PROCESS_REQUEST, acceptType(request), getXMLRootElement());
        }
    }

    /**
     * Defaults to true. Overriding it to return false changes the read mode and also skips the
     * upload in doProcess.
     */
    protected boolean  isWriteToDisk() {
        return Boolean.TRUE;
    }


    /**
     * Receives the payload lines and the request context. doProcess casts the return value to
     * String and writes it as the response body.
     */
    protected abstract Object analyze(String path,
                                      String name,
                                      List<String> content,
                                      HttpServletRequest request,
                                      AuthData authData,
                                      String originator,
                                      AcceptType acceptType,
                                      String xmlRootElement,
                                      boolean isNormalizedUnits) throws Exception;

    public abstract String getXMLRootElement();

    public abstract String getBucketName();

    /**
     * Is user authorized to access the API or not?
     * Writes an error response when the user is not authorized.
     */
    public static AuthData isAuthorized(HttpServletRequest request, HttpServletResponse response, AcceptType acceptType, String xmlRootElement) {

        APIAccessData apiAccessData = null;
        try {
            String apiKey = request.getParameter(API_KEY);
            if (!StringUtil.isValid(apiKey)) {
                writeErrorResponse(response, null, API_KEY_MISSING, acceptType, xmlRootElement);
                return new AuthData(Boolean.FALSE, apiAccessData);
            }

            // When the request carries an OU key pair, its first element replaces the apiKey
            // parameter for all later checks. The apiKey parameter still had to be present to
            // reach this point.
            Pair<String, String> ouKey = YCReceiverServlet.extractOUKey(request);
            if(ouKey != null) { // ou.key
                apiKey = ouKey.el1;
            }// else - ou key is not present. We are going with regular apiKey

            boolean isAuthorized = Boolean.FALSE;
            // Only one of the two files is consulted. When key-registry.xml exists, the ACL file
            // is ignored even if the key is missing from the registry.
            if (KeyRegistryFileStorage.fileExist()) {
                isAuthorized = KeyRegistryFileStorage.isAuthorized(apiKey);
                s_logger.info("key-registry.xml file authorization status: " + isAuthorized);

            } else if (ACLFileStorage.fileExist()) {
                isAuthorized = ACLFileStorage.isAuthorized(apiKey);
                s_logger.info("ACL file authorization status: " + isAuthorized);

            }

            if(!isAuthorized) {
                // getSession() with no argument creates a session if none exists, so there is
                // always a session to read here.
                Object keyAuthorizedInSession = request.getSession().getAttribute(API_KEY);
                if(apiKey.equals(keyAuthorizedInSession)) {
                    isAuthorized = Boolean.TRUE;
                }
                s_logger.info("session authorization status: " + isAuthorized);
            }

            // The database is queried only in the free offering. In other offerings, an unknown
            // key is rejected after the session check.
            if(!isAuthorized && AppOffering.isFree()) {
                APIAccessDAO dao = new APIAccessDAO();
                apiAccessData = dao.select(apiKey);
                if(apiAccessData != null) {
                    isAuthorized = Boolean.TRUE;
                }
                s_logger.info("DB file authorization status: " + isAuthorized);
            }


            if (!isAuthorized) {
                s_logger.info("User is not authorized");
                writeErrorResponse(response, null, NOT_AUTHORIZED, acceptType, xmlRootElement);
                return new AuthData(Boolean.FALSE, apiAccessData);
            }



            s_logger.info("User is authorized");

        }catch (Exception e) {
            s_logger.error("Failed in isAuthorized(): " + ExceptionUtil.getDetails(e));
            writeErrorResponse(response, null, NOT_AUTHORIZED, acceptType, xmlRootElement);
            s_logger.error("Error response written to servlet");
            return new AuthData(Boolean.FALSE, apiAccessData);
        }

        return new AuthData(Boolean.TRUE, apiAccessData);
    }

    /**
     * Who is requesting to analyze GC Logs? An APP? Sonar plugin? A user?
     */
    public static String originator (HttpServletRequest request) {
        try {
            String origin = request.getParameter(ORIGINATOR);
            if(StringUtil.isValid(origin)) {
                return origin;
            }

            String loadBalancer = request.getHeader(X_FORWARADED_FOR);
            if(StringUtil.isValid(loadBalancer)) {
                return loadBalancer;
            }

            return request.getRemoteAddr();
        }catch (Exception e) {
            s_logger.error("Failed to retrieve Originator: " + ExceptionUtil.getDetails(e));
        }

        return null;
    }


    /**
     * Whether to respond in JSON or XML?
     */
    public static AcceptType acceptType(HttpServletRequest request) {
        try {
            String acceptTypeInRequest = request.getParameter(ACCEPT);
            if (StringUtil.isValid(acceptTypeInRequest)) {
                return AcceptType.lineantValueOf(acceptTypeInRequest);
            }

            String acceptTypeInHeader = request.getHeader(ACCEPT);
            if (StringUtil.isValid(acceptTypeInHeader)) {
                return AcceptType.lineantValueOf(acceptTypeInHeader);
            }

        } catch (Exception e) {
            s_logger.error("Failed to retrieve Accept Type: " + ExceptionUtil.getDetails(e));
        }

        return AcceptType.JSON;

    }

    /**
     * Only the text "true" in any letter case enables it: "TRUE" gives true, while "yes" or "1"
     * give false. The parameter is checked before the header.
     */
    public static boolean isNormalizedUnits(HttpServletRequest request) {
        try {
            String normalizeUnitesInRequest = request.getParameter(NORMALIZED_UNITS);
            if (StringUtil.isValid(normalizeUnitesInRequest) && normalizeUnitesInRequest.equalsIgnoreCase(Boolean.TRUE.toString())) {
                return Boolean.TRUE;
            }

            String normalizeUnitesInRequestHeader = request.getHeader(NORMALIZED_UNITS);
            if (StringUtil.isValid(normalizeUnitesInRequestHeader) && normalizeUnitesInRequestHeader.equalsIgnoreCase(Boolean.TRUE.toString())) {
                return Boolean.TRUE;
            }

        } catch (Exception e) {
            s_logger.error("Failed to retrieve Normalized Units: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    /**
     * Only the exact string "t" counts, so "T" or "true" return false.
     */
    public static boolean isSaveOnlyFlagPassed(HttpServletRequest request) {
        try {
            String  saveOnlyString = request.getParameter(SAVE_ONLY);
            if (!StringUtil.isValid(saveOnlyString)) {
                return Boolean.FALSE;
            }

            if (saveOnlyString.equals(SAVE_ONLY_TRUE)) {
                return Boolean.TRUE;
            }

        } catch (Exception e) {
            s_logger.error("Failed to retrieve isSaveOnlyFlagPassed: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }


    public static void writeErrorResponse(HttpServletResponse response, Throwable e, String prefixText, AcceptType acceptType, String xmlRootElement) {
        String json = (String)APIResponseBuilder.buildErrorResponse(e, prefixText, acceptType, xmlRootElement);
        HttpResponseUtil.writeResponse(response, json, acceptType);
    }



    /**
     * graphName is concatenated onto the generated path with no separator added, so any separator
     * must already end the path or start graphName. The report is written locally before the
     * upload is attempted.
     */
    public static FileIdentifier writeGraphToFileSystem(String content, String bucketName, HttpServletRequest request, String graphName) {
        FileIdentifier fid = PayloadReaderOne.generateFilePath(request);
        fid.setPath(fid.getPath() + graphName);
        FileUtil.writeReport(fid.getPath(), content);
        return uploadToS3(fid, content, bucketName);
    }

    /**
     * The upload happens only outside the enterprise offering; enterprise installations keep the
     * local file and path. The same fid object is modified in place and returned.
     */
    public static FileIdentifier uploadToS3(FileIdentifier fid, Object content, String bucketName) {
        if(!AppOffering.isEnterprise()) {
            String s3FilePath = S3Util.buildS3FilePath(fid.getPath());
            boolean isUploaded = S3Writer.upload(bucketName, s3FilePath, new File(fid.getPath()));
            if(isUploaded) {
                FileUtil.delete(fid.getPath());
                fid.setPath(s3FilePath);
            }

            return fid;
        }

        return fid;
    }


    /**
     * Stores the stream as an image/png object with a public-read canned ACL, using the client
     * from StorageConfigurations. The declared content length comes from is.available(). Returns
     * true on success, or false after logging any exception.
     */
    public static boolean upload(String bucketName, String s3FilePath, String filePath, InputStream is) {
        try {

            s_logger.info("Upload started: " + s3FilePath);
            Long contentLength = Long.valueOf(is.available()); // Set the content-length
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setContentLength(contentLength);
            metadata.setContentType("image/png");

            AmazonS3 s3client = com.renvalor.util.StorageConfigurations.s3Client();
            s3client.putObject(new PutObjectRequest(bucketName, s3FilePath, is, metadata
                    ).withCannedAcl(CannedAccessControlList.PublicRead));


            s_logger.info("Successfully uploaded: " + s3FilePath);

            return Boolean.TRUE;
        }catch (Exception e) {
            s_logger.error("Failed to upload the file to S3: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

}
