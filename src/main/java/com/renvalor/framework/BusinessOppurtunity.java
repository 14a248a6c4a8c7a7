/*
 * Enumerates the findings a GC log analysis can report, each with a display text and, for some, a
 * recommendation link label and page URL. The shared string constants are HTML and plain-text
 * fragments placed around these findings in reports and messages. logMessage pairs a finding's
 * text with the log file name taken from the current thread's log4j context. widget turns the
 * label and URL into an HTML button link, or returns an empty string when a finding has no URL.
 */
package com.renvalor.framework;

import com.renvalor.diamondgc.reporter.HTMLGCReporter;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.ThreadContext;

public enum BusinessOppurtunity {
    /**
     * Constants built with three arguments carry a recommendation page, so widget renders a link
     * for them.
     */
    MEMORY_LEAK("Memory leak", "resolve memory leak", "./gc-recommendations/memory-leak-solution.jsp"),
    CONSECUTIVE_FULL_GC ("Consecutive Full GCs","resolve consecutive Full GCs", "./gc-recommendations/consecutive-full-gc-solution.jsp"),
    POOR_THROUGHPUT ("Poor Throughput", "increase throughput", "./gc-recommendations/through-solution.jsp"),
    APP_WAITING_FOR_RESOURCES ("App waiting for resources", "fix this problem", "./gc-recommendations/real-greater-user-and-sys-solution.jsp"),
    SYS_MORE_THAN_USER_TIME ("System time more than user time", "reduce sys time", "./gc-recommendations/sys-greater-user-solution.jsp"),
    /**
     * Constants built with only a text leave widgetText and widgetURL null, so widget returns ""
     * and widgetURL returns null for them.
     */
    FREQUENT_METADATA_GC_THRESHOLD ("Frequent Metadata GC Threshold"),
    EVACUATION_GC_THRESHOLD ("Evacuation GC Threshold"),
    LONG_PAUSE ("Long GC Pause(s)", "reduce long GC pause", "./gc-recommendations/long-pause-solution.jsp"),
    SAFE_POINT ("Safe Point Threshold Exceeded", "better understand safepoint", "./gc-recommendations/safe-point-solution.jsp"),
    ALLOCATION_STALL ("Application Threads stalled (i.e. paused) to keep up with GC", "better understand Allocation Stalled", "./gc-recommendations/allocation-stall-solution.jsp"),
    STRING_DEDUPLICATION ("-XX:+UseStringDeduplication may be passed for better performance"),
    USE_GCLOG_FILE_ROTATION ("-XX:+UseGCLogFileRotation is not recommended"),
    CMS_DEPRECATED ("CMS GC is deprecated"),
    SYSTEM_GC ("System GC is explicitly invoked"),
    LOWER_GEN_SIZE ("Lower Genration size"),
    G1_GENERATIONAL_SPACE_CONFIGURED ("G1 Generation space is configured"),
    MANY_METADATA_THRESHOLD("Too many metadata thresholds are triggered"),
    SESSION_DURATION_LIMITED("Session duration is limited"),
    FILE_SIZE_LARGE("Uploaded file is too large");
	
	private String text;
	private String widgetText;
	private String widgetURL;
	
	public static final String BUSINESS_OPPURTUNITY="Business Oppurtunity: ";
	/**
	 * Holds whatever HTMLGCReporter.newLine returns, computed once when the enum class is
	 * initialised.
	 */
	public static final String CONTACT_US=HTMLGCReporter.newLine();
	public static final String REC_BUTTON_PREFIX ="<a target='_blank' class='btn btn-warning' style='border-radius: 4px;' role='button' href='";
	public static final String MARKETING_TEXT ="purchase <a href=\"pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>";
	public static final String PURCHASE_ENTERPRISE ="Please purchase <a href=\"pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>";
	public static final String RECOMMEND_ENTERPRISE ="We recommend you to purchase <a href=\"pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>";
	public static final String FILE_SIZE_TOO_LARGE="File size is too large. We recommend:<br/>1. Break down the file in to smaller files and upload once again<br/>2. ";
	public static final String REPORT_EXPIRED="Apologies. As we are offering this as a free service, reports will expire after 30 days. Please purchase <a href=\"pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>";

	BusinessOppurtunity(String text) {
		this.text = text;
	}
	
	 BusinessOppurtunity(String text, String widgetText, String widgetURL) {
		this.text = text;
		this.widgetText = widgetText;
		this.widgetURL = widgetURL;
	}


	/**
	 * Reads "FILE" from the calling thread's log4j ThreadContext. If nothing was put there,
	 * ThreadContext.get returns null and the message ends in "GC File:null". For MEMORY_LEAK the
	 * message starts "Business Oppurtunity: Memory leak, GC File:".
	 */
	public String logMessage() {
		return BUSINESS_OPPURTUNITY+text + ", GC File:"+ThreadContext.get("FILE");
	}
	
	public String widget () {
		
		// For MEMORY_LEAK this yields "Read our recommendations to " and then the button anchor
		// with href './gc-recommendations/memory-leak-solution.jsp' and link text "resolve memory
		// leak". The URL sits inside the single quote that REC_BUTTON_PREFIX opens.
		if(StringUtil.isValid(widgetURL))
			return "Read our recommendations to " + REC_BUTTON_PREFIX + widgetURL +"'>" + widgetText + "</a>";
		else
			return "";
	}
	
	public String widgetURL() {
		return widgetURL;
	}
}
