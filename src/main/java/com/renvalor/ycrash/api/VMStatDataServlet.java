/*
 * Parses vmstat output lines into a single VMStatData, runs VMStatAnalyzer over it, and returns
 * the analysis result as a JSON string. The storage bucket and XML root element name are fixed
 * overrides for the base servlet.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.ycrash.analyzer.VMStatAnalyzer;
import com.renvalor.ycrash.entity.vmstat.VMStatData;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;
import com.renvalor.ycrash.parser.VMStatParser;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class VMStatDataServlet extends BaseAPIServlet {
    private static final Logger s_logger = LogManager.getLogger(TopDataServlet.class);

    @Override
    protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
        // Unlike the top endpoint, all lines collapse into one VMStatData rather than a list, so
        // the analyzer receives the whole capture as a single object.
        VMStatData data = VMStatParser.parse(dumpLines);
        VMStatAnalysisResult result = VMStatAnalyzer.analyze(data);
        return new Gson().toJson(result);
    }

    @Override
    public String getBucketName() {
        return "gceasydumps-api";
    }

    @Override
    public String getXMLRootElement() {
        return "vmstat";
    }
}
