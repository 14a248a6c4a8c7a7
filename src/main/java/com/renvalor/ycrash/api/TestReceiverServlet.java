/*
 * Receives uploaded crash data by type and stores it as a crash record file. analyze() first
 * checks for a fin packet, which sends a report email instead of storing anything. Otherwise the
 * dt parameter selects the type, and thread dumps and GC logs are replayed through
 * FastThreadAPIServlet or GCAPIServlet on a mock child request and replaced by their JSON answers.
 * Every outcome is answered as JSON true or false, and static helpers compute storage paths, split
 * the apiKey and build child requests.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.GCAPIServlet;
import com.renvalor.fastthread.api.FastThreadAPIServlet;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;
import com.renvalor.ycrash.storage.StorageUtil;
import com.renvalor.ycrash.util.YCConfig;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class TestReceiverServlet extends BaseAPIServlet {
    private static final Logger s_logger = LogManager.getLogger(TestReceiverServlet.class);

    public static final String DATA_TYPE = "dt";
    public static final String ORGANIZATION_UNIT = "ou";
    public static final String DEVICE = "de";
    public static final String APP_NAME = "app";
    public static final String TIME_STAMP = "ts";
    public static final String DEFAULT_APP_NAME = "yc";
    public static final String FIN_PACKET = "fin";
    public static final String GENERIC_ENTERPRISE = "ent";
    public static final String GENERIC_KEY = "hh-cxn";
    public static final String XML_ROOT_ELEMENT = "ycrashReceiver";


    /**
     * Answers false to the base servlet's disk-write check, because analyze writes the record
     * itself through writeToStorage.
     */
    @Override
    protected boolean isWriteToDisk() {
        return Boolean.FALSE;
    }

    @Override
    protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
        // Any exception here makes the endpoint answer false instead of propagating. That includes
        // getText() or the switch failing if the data type resolves to null.
        try {
            // handle fin packet and return
            if (isFinPacket(request)) {
                handleFinPacket(request);
                return new Gson().toJson(Boolean.TRUE);
            }

            YCrashDataType dataType = getDataType(request);
            s_logger.error("Received request for: " + dataType.getText());

            // Only thread dumps and GC logs are swapped for analysis JSON. Every other type falls
            // through, and the raw uploaded lines are stored unchanged.
            switch (dataType) {
                case THREAD_DUMP:
                    dumpLines = doThreadDumpAnalysis(request, dumpLines);
                    break;
                case GC:
                    dumpLines = doGCAnalysis(request, dumpLines);
                    break;
            }

            String storageFilePath = computeCrashRecordFilePath(request, dataType);
            writeToStorage(storageFilePath, dumpLines);
            return new Gson().toJson(Boolean.TRUE);
        } catch (Exception e) {
            s_logger.error("Failed to received data: " + ExceptionUtil.getDetails(e));
            return new Gson().toJson(Boolean.FALSE);
        }
    }

    /**
     * Only a fin value equal to true, ignoring case, counts. A missing parameter gives null, which
     * Boolean.valueOf reads as false, and so does any other text such as 1 or yes.
     */
    public static boolean isFinPacket(HttpServletRequest request) {
        try {
            String finValue = request.getParameter(FIN_PACKET);
            return Boolean.valueOf(finValue);
        } catch (Exception e) {
            s_logger.error("Failed to handle isFinPacket: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.FALSE;
    }

    public static void handleFinPacket(HttpServletRequest request) {
        try {
            StringBuilder storageDirPath = StorageUtil.computeStorageDir(request);
            WhereWhenWho www = StorageUtil.generateWWW(storageDirPath.toString());
            String ycReportURL = ShareURLUtil.urlPrefix(request) + "/" + StorageUtil.computeCrashReportURL(www);

            String toEmail = YCConfig.getToEmail();
            String subject = "ycrash report: " + www.de;
            String body = new StringBuilder()
                    .append("Hello!<br/><br/> Problem was reported in ").append(www.de).append(".<br/><br/> Don't worry we have analyzed and generated this <a href='").append(ycReportURL).append("'>unified root cause analysis report</a><br/><br/>")
                    .append("<img class=\"CToWUd\" src=\"https://images.example/signature.png\" alt=\"\" width=\"70\" height=\"5\" /><br/><strong><span style=\"color: #666666; font-family: 'Proxima Nova';\">Detective Engineer | </span><span style=\"color: #666666;\"><span style=\"font-family: 'times new roman', serif; font-size: small;\">+1 (555) 010 0000 </span></span></strong><br/><span style=\"color: #000000;\"><span style=\"color: #000000;\"><em>Dramatically improve application performance. Drastically reduce computing cost.</em></span></span><br/><p>&nbsp;</p>")
                    .toString();

            EmailSender.send("Helpdesk<helpdesk@mail.example>", toEmail, subject, body, null, null);
        } catch (Exception e) {
            s_logger.error("Failed to handleFinPacket: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Returns the organization unit part of the apiKey, or null when extractOUKey yields no pair.
     * On the free offering, a key part equal to GENERIC_KEY raises IllegalAccessError, which is
     * not caught here.
     */
    public static String computeOU(HttpServletRequest request) {
        Pair<String, String> ouKey = extractOUKey(request);
        if(ouKey == null ){
            return null;
        }
        if(AppOffering.isFree() && GENERIC_KEY.equals(ouKey.el1)){
            throw new IllegalAccessError();
        }

        return ouKey.el0;
    }

    /**
     * Splits apiKey at @. For ou@key the pair is (ou, key), and for a@b@c only a and b are kept.
     * For ou@, split drops the trailing empty token, so tokens[1] fails and null is returned. A
     * missing apiKey fails at contains and also gives null.
     */
    public static Pair<String, String> extractOUKey(HttpServletRequest request){
        try{
            String apiKey = request.getParameter("apiKey");
            if(!apiKey.contains("@")){
                return null;
            }
            String[] tokens = apiKey.split("@");

            return new Pair<>(tokens[0], tokens[1]);
        } catch (Exception e) {
            s_logger.error("Failed to extract OU and Key: " + ExceptionUtil.getDetails(e));
            return null;
        }

    }

    public static StringBuilder computeCrashRecordDir(HttpServletRequest request) {
       return StorageUtil.computeStorageDir(request);
    }

    public static String computeCrashRecordFilePath(HttpServletRequest request, YCrashDataType dataType) {
        // The file name is appended straight onto the directory text, so it lands inside the
        // directory only if that text already ends with a separator.
        return computeCrashRecordDir(request).append(dataType.fileName()).toString();
    }

    private List<String> doGCAnalysis(HttpServletRequest parentRequest, List<String> dumpLines) throws Exception{
        // Each line gets a trailing newline. For lines a and b the rebuilt content is a\nb\n.
        StringBuilder builder = new StringBuilder();
        for(String line: dumpLines){
            builder.append(line).append("\n");
        }

        MockHttpServletRequest request = buildChildRequest(parentRequest);
        request.setContent(builder.toString().getBytes(StandardCharsets.UTF_8));
        // These are set after the parent's parameters are copied, so they override any same-named
        // parameter the client sent.
        request.setParameter("graphs", "true");
        request.setParameter("graphColor", "#F0C31F");

        MockHttpServletResponse response = new MockHttpServletResponse();
        new GCAPIServlet().doPost(request, response);

        // The whole GC response body becomes one list element, so the stored record is that JSON
        // as a single line.
        String jsonResponse = response.getContentAsString();
        return Arrays.asList(new String[]{jsonResponse});
    }

    /**
     * Copies only scheme, server name, server port, remote port, context path and parameters onto
     * a fresh mock request. Headers, attributes and body are not carried over, so callers set the
     * content themselves.
     */
    public static MockHttpServletRequest buildChildRequest(HttpServletRequest parentRequest) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setScheme(parentRequest.getScheme());
        request.setServerPort(parentRequest.getServerPort());
        request.setRemotePort(parentRequest.getRemotePort());
        request.setContextPath(parentRequest.getContextPath());
        request.setServerName(parentRequest.getServerName());

        // copy parameters
        Enumeration<String> parameters = parentRequest.getParameterNames();
        while(parameters.hasMoreElements()){
            String key = parameters.nextElement();
            // getParameter returns only the first value of a multi-valued parameter, so later
            // values are dropped in the copy.
            String value = parentRequest.getParameter(key);
            request.setParameter(key, value);
        }
        return request;
    }

    private List<String> doThreadDumpAnalysis(HttpServletRequest parentRequest, List<String> dumpLines) throws Exception{
        StringBuilder builder = new StringBuilder();
        for(String line: dumpLines){
            builder.append(line).append("\n");
        }

        MockHttpServletRequest request = buildChildRequest(parentRequest);
        request.setContent(builder.toString().getBytes(StandardCharsets.UTF_8));
        // Set after the copy, so it overrides any y parameter from the client. As in the GC path,
        // the JSON answer replaces the dump lines in storage.
        request.setParameter("y", "t");

        MockHttpServletResponse response = new MockHttpServletResponse();
        new FastThreadAPIServlet().doPost(request, response);

        String jsonResponse = response.getContentAsString();
        return Arrays.asList(new String[]{jsonResponse});
    }

    protected static void writeToStorage(String storageFilePath, List<String> dumpLines){
        FileUtil.writeReport(storageFilePath, dumpLines);
    }

    private YCrashDataType getDataType(HttpServletRequest request) {
        String dataTypeText = request.getParameter(DATA_TYPE);
        // There is no null check here, so whatever fromText returns for the dt text, including a
        // missing parameter, goes straight to analyze.
        YCrashDataType dataType = YCrashDataType.fromText(dataTypeText);

        return dataType;
    }

    @Override
    public String getBucketName() {
        return "gceasydumps-api";
    }

    @Override
    public String getXMLRootElement() {
        return XML_ROOT_ELEMENT;
    }
}
