/*
 * Turns an incident into the JSON text of a Google Chat card for a notification transport to send.
 * buildPayload first derives the report link from the request, then runs the two RCA summary
 * builders only to fill the problem counters, and finally appends the card piece by piece. The app
 * name, host name and tags pass through escapeJson on the way in. escapeJson is a private helper
 * that rewrites any string, null included, so it can sit between the double quotes of a JSON
 * string. The only state kept outside a single call is the static logger.
 */
package com.renvalor.ycrash.orchestrator.notification;

import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.Incident;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.RCAHTMLBuilder;

import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds a Google Chat "cardsV2" message as hand-written JSON text: a header with the app and host
 * name, one section of incident widgets, and a button that links to the RCA report.
 */
public class GoogleWebhookPayloadBuilder implements NotificationPayloadBuilder {

    /**
     * Used only by the catch block of buildPayload, which is where every failure in this class
     * ends up.
     */
    private static final Logger s_logger = LogManager.getLogger(GoogleWebhookPayloadBuilder.class);

    /**
     * Never returns null. If an exception occurs, the text appended so far is returned, which is
     * empty when the failure happens before the first append.
     */
    @Override
    public String buildPayload(Incident incident, HttpServletRequest req) {

        // Declared before the try so that the catch path and the final return share the same
        // builder and hand back whatever was appended before the failure.
        StringBuilder payloadBuilder = new StringBuilder();

        // The try wraps the URL lookup, both summary calls and the whole append chain. An
        // exception while any append argument is being evaluated, such as reading the notes or
        // formatting the time, stops the chain at that point.
        try {

            // The prefix is derived from the incoming request, so the same incident can get a
            // different link depending on the request it is built under.
            String urlPrefix = ShareURLUtil.urlPrefix(req);
            // CloudUtil's result replaces the request-based prefix outright, and only the returned
            // value is used for the link.
            urlPrefix = CloudUtil.getCloudReportPrefix(urlPrefix);

            String ycReportURL = new StringBuilder(urlPrefix).append("/").append(StoreMan.computeCrashReportURL(incident.www)).toString();

            // The summary builders are called only so they can fill these counters as a side
            // effect. The counters are mutable holders because a plain int argument could not be
            // updated by the callee.
            AtomicInteger appProblemCount = new AtomicInteger(0);
            // Both counters start at 0. If a summary builder never increments one, the card shows
            // "0" for that line.
            AtomicInteger deviceProblemCount = new AtomicInteger(0);

            // If either summary builder throws, nothing has been appended yet, so buildPayload
            // returns an empty string rather than a partial card.
            RCAHTMLBuilder.buildAppSummary(req, appProblemCount);
            // The device summary is given a newly created YCrashResult rather than one tied to
            // this incident, so only the request and the counter link the call to this incident.
            RCAHTMLBuilder.buildDeviceSummary(req, new YCrashResult(), deviceProblemCount);

                // The order of the appends is the JSON nesting. Every brace or bracket opened here
                // is closed further down the same chain, so a widget is added or removed as one
                // whole block from "{" to "},". The counters are written through
                // AtomicInteger.toString, which gives their value after the summary builders ran.
                // Memory, CPU and tags are read from incident.getNotes(), so the notes must
                // already be set on the incident.
                payloadBuilder
                        .append("{\r\n")
                        .append("  \"cardsV2\": [\r\n")
                        .append("    {\r\n")
                        .append("      \"card\": {\r\n")
                        .append("        \"header\": {\r\n")
                        .append("          \"title\": \"" + escapeJson(incident.appName()) + "\",\r\n")
                        .append("          \"subtitle\": \"" + escapeJson(incident.hostName()) + "\",\r\n")
                        .append("          \"imageUrl\": \"https://vendor.example/assets/images/favicon.ico\",\r\n")
                        .append("          \"imageType\": \"CIRCLE\",\r\n")
                        .append("          \"imageAltText\": \"yCrash\",\r\n")
                        .append("        },\r\n")
                        .append("        \"sections\": [\r\n")
                        .append("          {\r\n")
                        .append("            \"header\": \"Incident Reported:\",\r\n")
                        .append("            \"collapsible\": false,\r\n")
                        .append("            \"widgets\": [\r\n")
                        .append("              {\r\n")
                        .append("                \"decoratedText\": {\r\n")
                        .append("                  \"startIcon\": {\r\n")
                        .append("                    \"knownIcon\": \"CLOCK\",\r\n")
                        .append("                  },\r\n")
                        .append("                  \"text\": \"" + RCAHTMLBuilder.formatTime(incident.getTimeStampString()) + "\",\r\n")
                        .append("                }\r\n")
                        .append("              },\r\n")
                        .append("              {\r\n")
                        .append("                \"decoratedText\": {\r\n")
                        .append("                  \"startIcon\": {\r\n")
                        .append("                    \"iconUrl\": \"https://uxwing.com/wp-content/themes/uxwing/download/computers-mobile-hardware/ram-memory-icon.png\",\r\n")
                        .append("                  },\r\n")
                        .append("                  \"text\": \"Memory Usage: " + PayloadBuilderUtil.buildMemory(incident.getNotes().getMemory(), incident.getNotes().getOSType()) + "\",\r\n")
                        .append("                },\r\n")
                        .append("              },\r\n")
                        .append("              {\r\n")
                        .append("                \"decoratedText\": {\r\n")
                        .append("                  \"startIcon\": {\r\n")
                        .append("                    \"iconUrl\": \"https://uxwing.com/wp-content/themes/uxwing/download/computers-mobile-hardware/ram-memory-icon.png\",\r\n")
                        .append("                  },\r\n")
                        .append("                  \"text\": \"CPU Usage: " + PayloadBuilderUtil.buildCPU(incident.getNotes().getCPU()) + "\",\r\n")
                        .append("                }\r\n")
                        .append("              },\r\n")
                        .append("              {\r\n")
                        .append("                \"decoratedText\": {\r\n")
                        .append("                  \"startIcon\": {\r\n")
                        .append("                    \"iconUrl\": \"https://uxwing.com/wp-content/themes/uxwing/download/computers-mobile-hardware/ram-memory-icon.png\",\r\n")
                        .append("                  },\r\n")
                        .append("                  \"text\": \"Tags: " + escapeJson(PayloadBuilderUtil.buildTags(incident.getNotes().getTags())) + "\",\r\n")
                        .append("                }\r\n")
                        .append("              },\r\n")
                        .append("              {\r\n")
                        .append("                \"decoratedText\": {\r\n")
                        .append("                  \"startIcon\": {\r\n")
                        .append("                    \"iconUrl\": \"https://uxwing.com/wp-content/themes/uxwing/download/computers-mobile-hardware/ram-memory-icon.png\",\r\n")
                        .append("                  },\r\n")
                        .append("                  \"text\": \"Application Issues: " + appProblemCount + "\",\r\n")
                        .append("                }\r\n")
                        .append("              },\r\n")
                        .append("              {\r\n")
                        .append("                \"decoratedText\": {\r\n")
                        .append("                  \"startIcon\": {\r\n")
                        .append("                    \"iconUrl\": \"https://uxwing.com/wp-content/themes/uxwing/download/computers-mobile-hardware/ram-memory-icon.png\",\r\n")
                        .append("                  },\r\n")
                        .append("                  \"text\": \"Device Issuses: " + deviceProblemCount + "\",\r\n")
                        .append("                }\r\n")
                        .append("              },\r\n")
                        .append("              {\r\n")
                        .append("                \"buttonList\": {\r\n")
                        .append("                  \"buttons\": [\r\n")
                        .append("                    {\r\n")
                        .append("                      \"text\": \"RCA Summary\",\r\n")
                        .append("                      \"onClick\": {\r\n")
                        .append("                        \"openLink\": {\r\n")
                        .append("                          \"url\": \"" + ycReportURL + "\",\r\n")
                        .append("                        }\r\n")
                        .append("                      },\r\n")
                        .append("                      \"color\": {\r\n")
                        .append("                        \"green\": 0.5,\r\n")
                        .append("                        \"alpha\": 0.5\r\n")
                        .append("                      }\r\n")
                        .append("                    },\r\n")
                        .append("                  ],\r\n")
                        .append("                }\r\n")
                        .append("              },\r\n")
                        .append("            ],\r\n")
                        .append("          },\r\n")
                        .append("        ],\r\n")
                        .append("      },\r\n")
                        .append("    }\r\n")
                        .append("  ],\r\n")
                        .append("}");
        } catch (Exception ie) {
            APIResponseBuilder.buildErrorResponse("Failed to filter GC Logs", ie.getMessage(), AcceptType.JSON, "yCrashIncident");
            // The caller gets no exception; the failure shows only in this log entry and in the
            // string that is returned.
            s_logger.error("Failed to build WebHook payload: " + ExceptionUtil.getDetails(ie));
        }

        // Reached on both the success path and the failure path, which is why the method never
        // returns null.
        return payloadBuilder.toString();
    }

    /**
     * Builds its result in a single pass over the characters, so the output keeps the input order
     * with some characters widened into escape sequences.
     */
    private static String escapeJson(String value) {
        // String.valueOf turns a null value into the four-letter text null, so a missing app or
        // host name shows up literally as null instead of throwing.
        String text = String.valueOf(value);
        // Sized to the input length as a starting capacity only. Each escape adds characters, and
        // the builder grows past this as needed.
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Quote and backslash get a backslash in front, and newline, carriage return and tab
            // get their short two-character forms. For example, a"b followed by a newline becomes
            // a\"b\n.
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        // Every character from 0x20 upward, including non-ASCII ones, is copied
                        // unchanged, since a JSON string may hold them as they are.
                        sb.append(c);
                    }
            }
        }
        // An empty input gives an empty result. The output is never null, because even a null
        // input was turned into text first.
        return sb.toString();
    }
}
