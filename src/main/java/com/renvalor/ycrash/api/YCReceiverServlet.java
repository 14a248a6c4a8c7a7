/*
 * Receives uploads of one data type at a time, chosen by the dt parameter, and writes each into
 * the crash record directory that the request resolves to. Thread dumps and GC logs are first
 * replayed through the thread dump and GC analysis servlets as in-memory child requests, which
 * copy the parent's connection details and parameters. The JSON answer then replaces the raw
 * lines, an error count is noted beside it, and that answer is what gets stored. A thread dump
 * also picks up the top -H file already stored for the same record, so that file is only merged
 * when it arrived first. Other types are stored as received.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.framework.api.APIServlet;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.storage.StorageUtil;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.util.NotesUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class YCReceiverServlet extends BaseAPIServlet  
{
    private static final Logger s_logger = LogManager.getLogger(YCReceiverServlet.class);
    
    @Override
    protected boolean isWriteToDisk()
    {
        return Boolean.FALSE;
    }
    
    /**
     * Request parameter names. dt selects the YCrashDataType handled by analyze, while de and ts
     * only feed the log line of writeAnalysisCount.
     */
    public static final String DATA_TYPE = "dt";
    public static final String ORGANIZATION_UNIT = "ou";
    public static final String DEVICE = "de";
    public static final String APP_NAME = "app";
    public static final String TIME_STAMP = "ts";
    public static final String DEFAULT_APP_NAME = "yc";
    public static final String FIN_PACKET = "fin";
    public static final String GENERIC_ENTERPRISE = "ent";
    /**
     * Key part of an apiKey of the form ou@key that computeOU refuses while AppOffering reports
     * the free offering.
     */
    public static final String GENERIC_KEY = "hh-cxn";

    /**
     * Shared with YCReceiverServletHeap, so both receivers answer with the same XML root element.
     */
    public static final String XML_ROOT_ELEMENT = "ycrashReceiver";
    
    @Override
    public Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception
    {
        // Any exception from resolving the type, computing the directory, analysing or writing is
        // caught below and answered with JSON false, with the details only in the log.
        try
        {
            YCrashDataType dataType = getDataType(request);
            s_logger.error("Received request for: " + dataType.getText());
            
            // Computed once before the switch, so the error count and the stored file land in the
            // same directory; computeCrashRecordFilePath copies this builder and leaves it
            // unchanged.
            StringBuilder storageDir = computeCrashRecordDir(request);
            // Do TD and GC analysis here
            switch(dataType)
            {
                case THREAD_DUMP:
                    // From here on dumpLines holds the single JSON answer of the thread dump
                    // analysis rather than the dump, so the error count and the stored file both
                    // work on that answer.
                    dumpLines = doThreadDumpAnalysis(request, dumpLines);
                    NotesUtil.writeTDErrorCount(dumpLines, storageDir);
                break;
                case GC:
                    // The same replacement applies to GC logs: the stored file is the GC analysis
                    // JSON, not the raw log.
                    dumpLines = doGCAnalysis(request, dumpLines);
                    NotesUtil.writeGCErrorCount(dumpLines, storageDir);
                break;
                // Any other data type, such as the top -H output that doThreadDumpAnalysis later
                // reads back, is stored as uploaded.
                default:
                break;
            }
            
            String storageFilePath = computeCrashRecordFilePath(storageDir, dataType);
            // A null list still reaches writeToStorage; it is only counted as zero for the log
            // line.
            int lineCount = (dumpLines != null) ? dumpLines.size() : 0;
            s_logger.error(lineCount + " lines will be written in to: " + storageFilePath);
            
            writeToStorage(storageFilePath, dumpLines);
            
            return new Gson().toJson(Boolean.TRUE);
        }
        catch(Exception e)
        {
            s_logger.error("Failed to received data: " + ExceptionUtil.getDetails(e));
            
            return new Gson().toJson( Boolean.FALSE);
        }
    }
    
    public static String computeOU(HttpServletRequest request)
    {
        // Null when the apiKey is absent or has no @, so a request without an organisation unit
        // yields null rather than an error.
        Pair<String, String> ouKey = extractOUKey(request);
        if(ouKey == null)
        {
            return null;
        }
        
        // Example: apiKey acme@hh-cxn under the free offering throws IllegalAccessError, an Error
        // that no catch here handles; the same key outside the free offering returns acme.
        if(AppOffering.isFree() && GENERIC_KEY.equals(ouKey.el1))
        {
            throw new IllegalAccessError("Invalid API Key");
        }
        
        return ouKey.el0;
    }
    
    public static Pair<String, String> extractOUKey(HttpServletRequest request)
    {
        try
        {
            String apiKey = request.getParameter("apiKey");
            if(!StringUtil.isValid(apiKey))
            {
                return null;
            }
            
            if(!apiKey.contains("@"))
            {
                return null;
            }
            
            // Example: a@b gives (a, b); a@b@c gives (a, b) and drops c; @b gives an empty unit
            // and b; a@ splits to the single token a, so tokens[1] throws and the catch returns
            // null.
            String[] tokens = apiKey.split("@");
            return new Pair<>(tokens[0], tokens[1]);
        }
        catch(Exception e)
        {
            s_logger.error("Failed to extract OU and Key: " + ExceptionUtil.getDetails(e));
        
            return null;
        }
    }
    
    public static String getAPIKey(HttpServletRequest request)
    {
        return APIServlet.getAPIKey(request);
    }
    
    /**
     * The RCA directory, or in m3 mode the m3 one that M3FinServlet reads. The RCA directory is
     * computed first in both cases, so its key check applies to m3 packets too.
     */
    public static StringBuilder computeCrashRecordDir(HttpServletRequest request)
    {
        StringBuilder rcaDir = StorageUtil.computeStorageDir(request);
        StoreMan storeMan = StoreMan.getInstance(request);
        return storeMan.isM3Mode(request) ? storeMan.computeStorageDir(request, Workflow.M3) : rcaDir;
    }
    
    public static String computeCrashRecordFilePath(HttpServletRequest request, YCrashDataType dataType)
    {
        // Recomputes the directory from the request on each call, including StoreMan's m3 check.
        return computeCrashRecordDir(request).append(dataType.fileName()).toString();
    }
    
    public static String computeCrashRecordFilePath(StringBuilder storageDir, YCrashDataType dataType)
    {
        // Copies storageDir first, so the caller's builder keeps ending at the directory and can
        // be reused for other files.
        return new StringBuilder(storageDir).append(dataType.fileName()).toString();
    }
    
    /**
     * The path of the data type's file in storageDir, which may or may not end with the separator.
     */
    public static String computeCrashRecordFilePath(StringBuilder storageDir, YCrashDataType dataType, String separator, HttpServletRequest request)
    {
        // Example with separator /: both dir/ and dir give dir/ followed by the data type's file
        // name.
        return storageDir.toString().endsWith(separator) ? storageDir + dataType.fileName() : storageDir + separator + dataType.fileName();
    }
    
    /**
     * The metadata lines of a heap dump uploaded without an agent (no metadata of its own): the
     * device as host name, no process id (as BundleUploadServlet's default header) and the tags.
     */
    public List<String> buildMetaDataForCoolTools(String device, YCrashDataType dataType, String tags, HttpServletRequest request)
    {
        return Arrays.asList("hostName=" + device, "processId=0", "tags=" + tags);
    }
    
    /**
     * Called before the metadata of an upload without an agent is written. The code names no count
     * that it keeps, so the analysis is only logged.
     */
    public void writeAnalysisCount(HttpServletRequest request, boolean isAgentUpload)
    {
        s_logger.info("Analysis of " + request.getParameter(DATA_TYPE) + " for " + request.getParameter(DEVICE) + " at " + request.getParameter(TIME_STAMP));
    }
    
    private List<String> doGCAnalysis(HttpServletRequest parentRequest, List<String> dumpLines) throws Exception
    {
        StringBuilder builder = new StringBuilder();
        // Each line is followed by a newline, so the body ends with one. An empty list gives an
        // empty body, and a null list throws, which analyze answers with false.
        for(String line : dumpLines)
        {
            builder.append(line).append("\n");
        }
        
        // The child inherits the parent's parameters, dt and apiKey included, before the GC
        // settings are set, so those two settings override any same-named parameter of the upload.
        MockHttpServletRequest request = buildChildRequest(parentRequest);
        request.setContent(builder.toString().getBytes(StandardCharsets.UTF_8));
     
        request.setParameter("graphs", "true");
        request.setParameter("graphColor", "#F0C31F");
        
        
        MockHttpServletResponse response = new MockHttpServletResponse();
        
        GCAPIServlet gcServlet = new GCAPIServlet();
        // Runs in this thread. Whatever the GC servlet writes to the mock response, success or
        // error body, becomes the single line returned.
        gcServlet.doPost(request, response);
        
        String jsonResponse = response.getContentAsString();
        
        return Arrays.asList(jsonResponse);
    }
    
    /**
     * Only the first value of each parameter is copied, since getParameter returns one value.
     * Headers, cookies and session are not copied, and each caller sets the body itself.
     */
    public static MockHttpServletRequest buildChildRequest(HttpServletRequest parentRequest)
    {
        // Copies connection details and parameters of the parent request into a mock request
        MockHttpServletRequest request = new MockHttpServletRequest();
        
        request.setScheme(parentRequest.getScheme());
        request.setServerPort(parentRequest.getServerPort());
        request.setRemotePort(parentRequest.getRemotePort());
        request.setContextPath(parentRequest.getContextPath());
        request.setServerName(parentRequest.getServerName());
        
        Enumeration<String> parameters = parentRequest.getParameterNames();
        while(parameters.hasMoreElements())
        {
            String key = parameters.nextElement();
            String value = parentRequest.getParameter(key);
            request.setParameter(key, value);
        }
        
        return request;
    }
    
    private List<String> doThreadDumpAnalysis(HttpServletRequest parentRequest, List<String> dumpLines) throws Exception
    {
        StringBuilder builder = new StringBuilder();
        for(String line : dumpLines)
        {
            builder.append(line).append("\n");
        }
        
        // Example: dump lines a and b with top line x give the body a\nb\n\nx, with a blank line
        // between dump and top output; when no top file is readable, the dump is analysed alone.
        List<String> topHContent = getTopHContent(parentRequest);
        if(topHContent != null)
        {
            for(String topHLine : topHContent)
            {
                builder.append("\n").append(topHLine);
            }
        }
        
        MockHttpServletRequest request = buildChildRequest(parentRequest);
        request.setContent(builder.toString().getBytes(StandardCharsets.UTF_8));
        
        // Set after the copied parameters, so it wins over a y parameter in the upload.
        request.setParameter("y", "t");
        
        MockHttpServletResponse response = new MockHttpServletResponse();
        
        FastThreadAPIServlet fastThreadServlet = new FastThreadAPIServlet();
        fastThreadServlet.doPost(request, response);
        
        String jsonResponse = response.getContentAsString();
        
        return Arrays.asList(jsonResponse);
    }
    
    private List<String> getTopHContent(HttpServletRequest parentRequest)
    {
        try
        {
            // Uses the request-based overload, so the file is looked for exactly where analyze
            // stores the TOP_H type.
            String topHFilePath = computeCrashRecordFilePath(parentRequest, YCrashDataType.TOP_H);
            return FileUtil.readFileContents(topHFilePath);
            
        }
        catch(Exception e)
        {
            // A missing or unreadable file is not an error for the upload; null tells the caller
            // to skip the merge.
            s_logger.error("Failed to getTopHContent(): " + ExceptionUtil.getDetails(e));
            return null;
        }
    }
    
    /**
     * Called by the thread dump API after it analysed an upload of its own. The code names no
     * further step for such an upload, so it is only logged.
     */
    public void handleEEFTUpload(MultiDumpAnalysisResult comparativeResult, List<AnalysisResult> results, String url, TopAnalysisResult topHAnalysisResult, HttpServletRequest request, Boolean isAPI, String source)
    {
        // results may be null, which is logged as 0 dumps.
        s_logger.info(source + ": " + (results != null ? results.size() : 0) + " thread dump(s) analysed, report: " + url);
    }
    
    protected static void writeToStorage(String storageFilePath, List<String> dumpLines)
    {
        // Also used by YCReceiverServletHeap to write its empty in-progress marker.
        FileUtil.writeReport(storageFilePath, dumpLines);
    }
    
    private YCrashDataType getDataType(HttpServletRequest request)
    {
        String dataTypeText = request.getParameter(DATA_TYPE);
        return YCrashDataType.fromText(dataTypeText);
    }
    
    @Override
    public String getBucketName()
    {
        return "gceasydumps-api";
    }
    
    @Override
    public String getXMLRootElement() 
    {
        return XML_ROOT_ELEMENT;
    }
 }
