/*
 * Fills the secondary sections of a heap report response: thread dump links and reports, heap size
 * settings, and an HTML table of the dump's system properties. buildWebResponse sets the fields of
 * webResponse.ee one after another and calls buildSystemProperties, which sorts the property keys,
 * passes each value through getMaskData and HTML-escapes both key and value into table rows. The
 * masking percentage is read from the maskData JVM property once and cached in static fields
 * shared by every instance until resetMaskPercentage clears them. Failures are logged and turned
 * into fallback values instead of being thrown.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.ui.TDProcessServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OthersSectionHTMLBuilder extends BaseHTMLBuilder {
    protected static final Logger s_logger = LogManager.getLogger(OthersSectionHTMLBuilder.class);

    public static final String MASK_DATA = "maskData";
    public static final String PASSWORD = "password";

    public OthersSectionHTMLBuilder(HeapStats hs, ReportGenerator generator) {
        super(hs, generator);
    }

    /**
     * Any exception stops the remaining assignments, so fields after the failing step keep
     * whatever values they had; thread data comes from the passed builders' hs, while the system
     * properties use this builder's own hs.
     */
    @Override
    public void buildWebResponse(
        WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder) {
        try {
            long startTime = System.currentTimeMillis();
            webResponse.ee.threadReportHyperlinkContent =
                TDProcessServlet.threadReportHyperlinkContent(heapHtmlBuilder.hs);
            webResponse.ee.isThreadDumpAvailable = TDProcessServlet.isThreadDumpAvailable(
                heapHtmlBuilder.hs);
            webResponse.ee.textThreadDump = ThreadDumpBuilder.buildTextThreadReport(
                heapHtmlBuilder.hs);
            webResponse.ee.htmlThreadDump = ThreadDumpBuilder.buildHTMLThreadReport(
                heapHtmlBuilder.hs);
            webResponse.ee.heapSizeConfig = heapHtmlBuilder.statsHB.heapSizeConfig();
            webResponse.ee.isSystemPropertiesDetected = isSystemPropertiesDetected();
            webResponse.ee.systemProperties = buildSystemProperties();
            // Elapsed milliseconds since startTime, logged at error level.
            s_logger.error("Other sections built: " + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            s_logger.error("Failed to build system properties in the response - " + ExceptionUtil.getDetails(
                e));
        }
    }

    /**
     * Returns only the concatenated tr rows with no table wrapper, so an empty map gives an empty
     * string; a null map ends in the catch and the fallback text.
     */
    public String buildSystemProperties() {
        try {
            Map<String, String> sysProps = hs.getSystemProperties();
            ArrayList<String> keys = new ArrayList<String>(sysProps.keySet());
            // Sorting gives a stable alphabetical row order, e.g. keys "user.dir" and "java.home"
            // render java.home first.
            Collections.sort(keys);
            StringBuilder builder = new StringBuilder();
            for (String key : keys) {
                // A null value can come back from getMaskData, and escapeHtml passes null through,
                // so StringBuilder appends the text "null".
                String val = getMaskData(key, sysProps.get(key));
                builder.append("<tr class=\"item\">")
                    .append("<td>")
                    .append(escapeHtml(key))
                    .append("</td>")
                    .append("<td style=\"word-wrap: break-word;\">")
                    .append(escapeHtml(val))
                    .append("</td>")
                    .append("</tr>");
            }
            return builder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to compute buildSystemProperties(): " + ExceptionUtil.getDetails(
                e));
            return "Not Report in the Heap dump.";
        } finally {
            // Runs on both the success and the failure path.
            s_logger.error("System properties built");
        }
    }

    // Escapes HTML special characters so property text from the dump can't inject markup.
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder escaped = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            // Each character is mapped on its own, so an ampersand in the input is never escaped
            // twice; "a<b" becomes "a&lt;b".
            switch (c) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    // Replaces the leading maskPercentage percent of the characters with '*'.
    public static String createMaskData(double maskPercentage, String propVal) {
        int len = propVal.length();
        // Example: a 10-character value at 40 percent gives round(4.0)=4 stars plus the last 6
        // characters; Math.round rounds halves up, so 5 characters at 50 percent masks 3. A count
        // above the length makes substring throw, which getMaskPercentage's cap at 100 prevents.
        int count = (int) Math.round(len * maskPercentage / 100.00);

        // Builds count NUL characters and turns each into '*'.
        String maskString = new String(new char[count]).replace("\0", "*");
        String val = maskString.toString() + propVal.substring(count, len);
        return val;
    }

    /**
     * Shared static cache: the flag marks that the maskData property has been read, and the
     * percentage stays null when it was missing or not numeric.
     */
    public static boolean s_isMaskPercentageComputed = Boolean.FALSE;
    public static Double s_maskPercentage;
    public static final double MASK_100 = 100.0;

    // Reads the percentage (e.g. "40%") from the maskData system property once and caches it.
    public static Double getMaskPercentage() {
        try {
            if (s_isMaskPercentageComputed) {
                return s_maskPercentage;
            }
            // Set before the property is read, so a missing or unparsable value is not re-read on
            // later calls until resetMaskPercentage runs.
            s_isMaskPercentageComputed = Boolean.TRUE;
            String maskValue = System.getProperty(MASK_DATA);
            // Splitting on '%' makes "40%" and "40" both give "40" as the first element; a missing
            // property makes split throw, and the catch returns null.
            String[] maskVal = maskValue.split("%");

            if (!StringUtil.isValid(maskVal[0]) || !isNumeric(maskVal[0])) {
                return s_maskPercentage;
            }

            // Values above 100 are capped, e.g. "150%" gives 100.0; isNumeric has already rejected
            // negatives.
            s_maskPercentage = (Double.parseDouble(maskVal[0]) > MASK_100) ? MASK_100 :
                Double.parseDouble(maskVal[0]);

            return s_maskPercentage;
        } catch (Exception e) {
            s_logger.error("Failed to compute MaskPercentage: " + ExceptionUtil.getDetails(
                e));
            return null;
        }
    }

    /**
     * Clears both fields so the next getMaskData call reads the maskData property again.
     */
    public static void resetMaskPercentage() {
        s_isMaskPercentageComputed = Boolean.FALSE;
        s_maskPercentage = null;
    }

    /**
     * The percentage is fetched first, so the cache is filled even for password keys; a key
     * containing "password" in any letter case is masked at 100 percent, and otherwise a null
     * percentage leaves the value unchanged. A null value on a masked path ends in the catch,
     * which returns the fallback text in place of the value.
     */
    public static String getMaskData(String propKey, String propVal) {
        try {

            Double maskPercentage = getMaskPercentage();


            if (propKey.toLowerCase().contains(PASSWORD)) {
                return createMaskData(MASK_100, propVal);
            }

            if (maskPercentage == null) {
                return propVal;
            }

            return createMaskData(maskPercentage, propVal);

        } catch (Exception e) {
            s_logger.error("Failed to compute buildSystemProperties(): " + ExceptionUtil.getDetails(
                e));
            return "Not Report in the Heap dump.";
        }

    }

    public static boolean isNumeric(String str) {
        // Accepts an optional plus sign, optional digits, an optional dot and at least one digit:
        // "40", "+12.5" and ".5" match, while "40." and "-5" do not.
        return str != null && str.matches("[+]?\\d*\\.?\\d+");

    }

    /**
     * True only for a non-null, non-empty map; any exception while reading it yields false.
     */
    public boolean isSystemPropertiesDetected() {
        try {
            Map<String, String> sysProps = hs.getSystemProperties();

            if (sysProps != null && sysProps.size() > 0) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error(
                "Failed to compute isSystemPropertiesDetected(): " + ExceptionUtil.getDetails(
                    e));
        }

        return Boolean.FALSE;
    }
}
