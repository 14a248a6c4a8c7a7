/*
 * Handles the fin request over GET or POST by starting notification processing on a separate
 * thread. doProcess copies the request into a mock child request, hands it to
 * NotificationEngineThread and answers true at once without waiting. The response therefore never
 * reflects whether notification processing succeeded. The thread runs
 * NotificationEngine.processIncident on the child and stores the number of returned rules as an
 * attribute on it.
 */
package com.renvalor.ycrash.api;

import com.google.gson.Gson;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.ycrash.entity.NotificationRule;
import com.renvalor.ycrash.orchestrator.notification.NotificationEngine;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.mock.web.MockHttpServletRequest;

public class YCFinServlet extends HttpServlet {

    private static final Logger s_logger = LogManager.getLogger(YCFinServlet.class);

    public static final String NOTIFICATION_COUNT = "notificationCount";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doProcess(HttpServletRequest parentRequest, HttpServletResponse response) throws IOException, ServletException {
        try {
            s_logger.info("Received Fin packet");

            // The live servlet request is only valid while this call is in progress, so the
            // background thread works on a mock copy instead.
            MockHttpServletRequest request = YCReceiverServlet.buildChildRequest(parentRequest);

            // trigger the notification engine
            new NotificationEngineThread(request).start();

            String finResponse = new Gson().toJson(Boolean.TRUE);
            HttpResponseUtil.writeResponse(response, finResponse);
        } catch (Exception e) {
            s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
        }
    }

    protected class NotificationEngineThread extends Thread {
        MockHttpServletRequest request;

        public NotificationEngineThread(MockHttpServletRequest request) {
            this.request = request;
        }

        @Override
        public void run() {
            try {
                s_logger.info("Notification Engine thread started");
                List<NotificationRule> notifications = NotificationEngine.processIncident(this.request);

                // populate notifications count on the request
                this.request.setAttribute(NOTIFICATION_COUNT, (notifications != null ? notifications.size() : 0));
            } catch (Exception e) {
                s_logger.error("Failed to doProcess(): " + ExceptionUtil.getDetails(e));
            }
        }
    }
}
