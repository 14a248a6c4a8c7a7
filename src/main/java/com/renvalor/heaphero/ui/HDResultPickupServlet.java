/*
 * Collects the analysis result from the HDAnalysisOrchestrator that an earlier request left in the
 * session and stores it under HD_ANALYSIS_RESULT for the report page. On success it writes the
 * report page's relative path as plain response text. Any failure, including a missing
 * orchestrator, is logged and answered with a retry message instead, so the caller tells the two
 * replies apart by their content.
 */
package com.renvalor.heaphero.ui;

import com.renvalor.framework.servlet.CrossOverServlet;
import com.renvalor.heaphero.analyzer.HDAnalysisOrchestrator;
import com.renvalor.heaphero.entity.HDAnalysisResult;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HDResultPickupServlet extends CrossOverServlet {

    private static final Logger s_logger = LogManager.getLogger(HDResultPickupServlet.class);

    public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException, ServletException {
        doProcess(aRequest, aResponse);
    }

    public void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException, ServletException {
        doProcess(aRequest, aResponse);
    }

    public void doProcess(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException, ServletException {
        try {
            HttpSession session = aRequest.getSession();
            HDAnalysisOrchestrator orchestrator = (HDAnalysisOrchestrator) session.getAttribute(HDUploadServlet.HD_ANALYSIS_ORCHESTRATOR);
            // The orchestrator must already be in the session; a null attribute throws here and is
            // handled by the catch below.
            HDAnalysisResult result = orchestrator.pickupResult();
            session.setAttribute(HDUploadServlet.HD_ANALYSIS_RESULT, result);

            // The page path is sent as the response body rather than as a redirect, so the client
            // has to navigate to it.
            aResponse.getWriter().write("./heap-report-async.jsp");
        } catch (java.lang.Throwable e) {
            s_logger.error("Failed to handle your request - " + ExceptionUtil.getDetails(e));
            aResponse.getWriter().print("Failed to handle your request " +
                    "Please upload your heap dump once again. If problem continues, send email to team@support.example");
        }
    }
}
