/*
 * Turns top command output into an analysis result returned as JSON. TopParser splits the dump
 * lines into a list of TopData snapshots. TopAnalyzer then evaluates them together with the
 * incoming request, and Gson serializes the resulting TopAnalysisResult as the endpoint's answer.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.AuthData;
import com.renvalor.ycrash.analyzer.TopAnalyzer;
import com.renvalor.ycrash.entity.top.TopData;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;
import com.renvalor.ycrash.parser.TopParser;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopDataServlet extends BaseAPIServlet {
    private static final Logger s_logger = LogManager.getLogger(TopDataServlet.class);

    @Override
    protected Object analyze(String filePath, String fileName, List<String> dumpLines, HttpServletRequest request, AuthData authData, String origin, AcceptType acceptType, String xmlRootElement, boolean isNormalizedUnits) throws Exception {
        List<TopData> topDatas = TopParser.parse(dumpLines);
        // The second argument is passed as null and the ProblemPrinter is built with true. The
        // request is also passed through, and the returned result object is exactly what the
        // caller receives as JSON.
        TopAnalysisResult result = TopAnalyzer.analyze(topDatas, null, new ProblemPrinter(Boolean.TRUE), request);
        return new Gson().toJson(result);
    }

    @Override
    public String getBucketName() {
        return "gceasydumps-api";
    }

    @Override
    public String getXMLRootElement() {
        return "top";
    }

}
