/*
 * Builds the JSON body for webhook notifications. It fills a yCrashIncident with the incident's
 * app, host, CPU, memory, tags, report URL and timestamp, plus app and device problem counts, and
 * serialises it with Gson.
 */
package com.renvalor.ycrash.orchestrator.notification;

import com.google.gson.Gson;
import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.yCrashIncident;
import com.renvalor.ycrash.ui.RCAHTMLBuilder;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebhookPayloadBuilder implements NotificationPayloadBuilder {

    private static final Logger s_logger = LogManager.getLogger(WebhookPayloadBuilder.class);

    @Override
    public String buildPayload(Incident incident, HttpServletRequest req) {
        try {
            yCrashIncident webHookEvent = new yCrashIncident();

            // The counters start at zero and are read only after the two summary calls, which
            // receive them along with the request; the HTML those calls build does not go into the
            // payload.
            AtomicInteger appProblemCount = new AtomicInteger(0);
            AtomicInteger deviceProblemCount = new AtomicInteger(0);

            RCAHTMLBuilder.buildAppSummary(req, appProblemCount);
            RCAHTMLBuilder.buildDeviceSummary(req, new YCrashResult(), deviceProblemCount);

            webHookEvent.setApp(incident.appName());
            webHookEvent.setDevice(incident.hostName());
            webHookEvent.setAppIssuesCount(appProblemCount.get());
            // getNotes() must be non-null here, otherwise the exception is caught and the method
            // returns an empty payload.
            webHookEvent.setCpu(String.valueOf(incident.getNotes().getCPU()));
            webHookEvent.setDeviceIssuesCount(deviceProblemCount.get());
            webHookEvent.setIncidentReportURL(incident.getIncidentURL());
            webHookEvent.setMemory(String.valueOf(incident.getNotes().getMemory()));
            webHookEvent.setTags(incident.getNotes().getTags());
            webHookEvent.setTimeStamp(incident.getTimeStampString());

            return new Gson().toJson(webHookEvent);
        } catch (Exception ie) {
            APIResponseBuilder.buildErrorResponse("Failed to filter GC Logs", ie.getMessage(), AcceptType.JSON, "yCrashIncident");
            s_logger.error("Failed to build WebHook payload: " + ExceptionUtil.getDetails(ie));
        }

        // Any failure yields an empty string, so the transmitter receives an empty body rather
        // than an exception.
        return "";
    }
}
