/*
 * Builds root-cause-analysis report items for disk, CPU, memory, GC, thread and heap problems and
 * registers each one with the given ProblemPrinter. Most builders put together header HTML, swap
 * the "<URL>" placeholder inside SEE_DETAILS for the caller's url, create a
 * ProblemCountDescription with a severity and a Pattern, add it under DEVICE or APP scope, and
 * return it. Thread items do not use SEE_DETAILS; instead the YC parameters are spliced into the
 * href already present in the statement. Limits from Threshold are fixed into the message
 * constants when the class is initialized.
 */
package com.renvalor.ycrash.util;

import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemScope;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.api.pojo.ProblemLevel;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RCAReportItemFactoryYC {
	
	private static final Logger s_logger = LogManager.getLogger(RCAReportItemFactoryYC.class);

	/*HREF built values*/
	public static final String URL = "<URL>";
	/**
	 * The URL placeholder stays in this constant. Each builder replaces it in its own copy of the
	 * header text, so the constant can be shared.
	 */
	public static final String SEE_DETAILS = "See the <a href='" + URL + "'><u> detail here</u></a>.";	
	/**
	 * CPU_PERCENTAGE is a float, so the text reads "CPU usage is greater than 80.0%. ".
	 */
	public static final String CPU_GREATER_INLINE_MSG = "CPU usage is greater than " + Threshold.CPU_PERCENTAGE + "%. ";
	public static final String CPU_GREATER_HEADER_MSG = CPU_GREATER_INLINE_MSG +  SEE_DETAILS;	
	public static final String MEMORY_GREATER_INLINE_MSG = "Memory usage is greater than " + Threshold.MEMORY_PERCENTAGE + "%. ";
	public static final String MEMORY_GREATER_HEADER_MSG = MEMORY_GREATER_INLINE_MSG +  SEE_DETAILS;	
	
	
	public static final String PROCESS_ID = "Process Id:";
	public static final int PROCESS_ID_LEN = PROCESS_ID.length();

	public static final String HREF = "href=";
	public static final String SINGLE_QUOTE = "'";
	public static final String DOUBLE_QUOTE = "\"";
	public static final String HASH = "#";
	/**
	 * This marker, and its double-quote twin, tell ParserUtil.plough where a link target starts,
	 * with the matching quote as its end.
	 */
	public static final String HREF_SINGLE_QUOTE = HREF + SINGLE_QUOTE;
	
	public static ProblemCountDescription buildDiskUsageItem(ProblemPrinter rcaReport, String url) {
		// The text carries no percent sign, so the header becomes "Disk usage is greater than
		// 80.0. See the ..." with the link.
		String detailedText = "Disk usage is greater than " + Threshold.DISK_PERCENTAGE;					
		String headerText = detailedText + ". " + SEE_DETAILS;
		// replaceAll treats its arguments as a regex and a replacement string. "<URL>" matches
		// literally, but a "$" or "\" in url is read as replacement syntax. The other builders use
		// replace, which takes both literally.
		headerText = headerText.replaceAll(URL, url);
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.DISK_USAGE, detailedText, headerText, detailedText);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
		
		return rcaReportItem;
	}
	
	public static ProblemCountDescription buildTopCPUUsageItem(ProblemPrinter rcaReport, long processId, String url, String command, int id) {
		// The anchor id is "topCPUCommand" plus id, so several CPU items on one page stay
		// distinct. The onclick passes that same id. The command is escaped into data-report-id.
		// For example, id 2 and process 4711 give id "topCPUCommand2" and link text " Process
		// Id:4711".
		String headerText = "<a class=\"g-color-green help-text dis-inline\" href=\"#\" id=\"topCPUCommand"+ id +"\" data-toggle=\"modal\" "
				+ "data-target=\"#command\" data-report-id=\"" + escapeHtml(command) + "\" onclick=\"setCommand('topCPUCommand"+ id +"');\"> " + "Process Id:"+ processId +"</a> " + CPU_GREATER_INLINE_MSG + SEE_DETAILS;
		headerText = headerText.replace(URL, url); //URL replace
		// The detailed and last texts are the plain inline message. Only the header carries the
		// link and the details anchor.
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.CPU_USAGE, CPU_GREATER_INLINE_MSG, headerText, CPU_GREATER_INLINE_MSG);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
		return rcaReportItem;
	}
	
	public static ProblemCountDescription buildTopMemoryUsageItem(ProblemPrinter rcaReport, long processId, String url, String command,int id) {
		// The markup matches the CPU item but uses the "topMemCommand" id prefix, and there is no
		// space before "Process Id:".
		String headerText = "<a class=\"g-color-green help-text dis-inline\" href=\"#\" id=\"topMemCommand"+ id +"\" data-toggle=\"modal\" "
				+ "data-target=\"#command\" data-report-id=\"" + escapeHtml(command) + "\" onclick=\"setCommand('topMemCommand"+ id +"');\">"
				+ "Process Id:" + processId + "</a> " + MEMORY_GREATER_INLINE_MSG + SEE_DETAILS;
		headerText = headerText.replace(URL, url); //URL replace
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.MEMORY_USAGE, MEMORY_GREATER_INLINE_MSG, headerText, MEMORY_GREATER_INLINE_MSG);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.DEVICE);
		return rcaReportItem;
	}	
	
	public static ProblemCountDescription buildGCItem(ProblemPrinter rcaReport, String problemStatement, String url) {
		// GC and heap items are always DANGER under APP scope. The header is the problem
		// statement, a space, then the details link with url filled in.
		String headerText = problemStatement + " " + SEE_DETAILS;					
		headerText = headerText.replace(URL, url); 
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.GC, headerText);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
		return rcaReportItem;
	}

	public static ProblemCountDescription buildThreadItem(ProblemPrinter rcaReport, ProblemLevel problemLevel, String ycParameters, String problemStatement) {
		// Only SEVERE maps to DANGER. Any other level, null included, gives WARNING.
		Severity severity = ProblemLevel.SEVERE == problemLevel? Severity.DANGER : Severity.WARNING; 		
		problemStatement = insertYCParametersInHref(problemStatement, ycParameters);
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(severity, Pattern.THREAD, problemStatement);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
		return rcaReportItem;
	}
	
	public static ProblemCountDescription buildHDItem(ProblemPrinter rcaReport, String problemStatement, String url) {
		String headerText = problemStatement + " " + SEE_DETAILS;					
		headerText = headerText.replace(URL, url);
		ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.HEAP, headerText);
		rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
		return rcaReportItem;
	}	
	
	/**
	 * These lengths are set when the class is initialized, after HREF_SINGLE_QUOTE and
	 * DOUBLE_QUOTE, so they are ready before any method runs.
	 */
	public static final int HREF_SINGLE_QUOTE_LEN = HREF_SINGLE_QUOTE.length();
	public static final String HREF_DOUBLE_QUOTE = HREF + DOUBLE_QUOTE;
	public static final int HREF_DOUBLE_QUOTE_LEN = HREF_DOUBLE_QUOTE.length();

	
	
	/**
	 * This method is responsible for inserting ycParameters in href of problem statements. 
	 * Sample problem statements which contain href.
	 * SEE_DETAILS&nbsp;<a class='g-color-green' href='#Threads'>See thread details here</a>.&nbsp;
	 *  
	 * @param rcaReportItem 
	 * @param ycParameters
	 * @return
	 */
	public static String insertYCParametersInHref(String rcaReportItem, String ycParameters) {
		try {
			// A statement with no href is returned unchanged, and so is one with no '#' further
			// on.
			if(!rcaReportItem.contains(HREF)) {
				return rcaReportItem;
			}
			/* Try parsing using single quote 'href' and if value is not valid, then try with double quotes i.e. "href" */
			String value = ParserUtil.plough(rcaReportItem, HREF_SINGLE_QUOTE, HREF_SINGLE_QUOTE_LEN, SINGLE_QUOTE); 
			// If the single-quoted href yields no valid value, the double-quoted form is tried
			// next.
			if (!StringUtil.isValid(value)) {
				value = ParserUtil.plough(rcaReportItem, HREF_DOUBLE_QUOTE,  HREF_DOUBLE_QUOTE_LEN, DOUBLE_QUOTE);  
			}
			// The parameters go in just before the first '#' anywhere in the statement. For
			// example, "<a href='#Threads'>" with "a=1" becomes "<a href='&a=1#Threads'>".
			int hashIndex = rcaReportItem.indexOf(HASH);
			if(hashIndex == -1) {
				return rcaReportItem;
			}
			String prefix = rcaReportItem.substring(0, hashIndex);
			String suffix = rcaReportItem.substring(hashIndex);
			return prefix + "&" + ycParameters + suffix;	
						
		} catch(Exception e) {
			// On any failure, such as a null statement, the error is logged and the input is
			// returned as it came in.
			s_logger.error("Failed to insertYCParametersInHref: " + ExceptionUtil.getDetails(e));
		}
		return rcaReportItem;
	}
	
	/* Process commands are escaped before being placed in an HTML attribute */
	private static String escapeHtml(String text) {
		// Null passes straight through. The ampersand is replaced first so that later entities are
		// not escaped twice: "a<b" becomes "a&lt;b", not "a&amp;lt;b".
		if (text == null) {
			return null;
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
}
