/*
 * Produces small HTML fragments for a report header: the uploaded file name, the thread dump
 * timestamp and the JVM type, each as "<br/>Label: <i>value</i>". A fragment is empty when
 * StringUtil.isValid rejects the value. It is also empty when an exception occurs, such as with a
 * null result, and the exception is logged. Values pass through escapeHtml before they are
 * inserted.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MiscHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(MiscHTMLBuilder.class);

	public static String fileName(AnalysisResult result) {
		StringBuilder builder = new StringBuilder();
		try {
			String fileName = result.getOriginalFileName();
			if (StringUtil.isValid(fileName)) {
				builder.append("<br/>File: <i>").append(escapeHtml(fileName)).append("</i>");
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build timeStamp and JVM Version Info" + ExceptionUtil.getDetails(e));
			return new StringBuilder().toString();
		}
	}
	
	/**
	 * Unlike fileName, reads through getThreadDump, so a null thread dump also ends in the empty
	 * fragment.
	 */
	public static String timeStamp(AnalysisResult result) {
		StringBuilder builder = new StringBuilder();
		try {
			ThreadDump threadDump = result.getThreadDump();
			String dateString = threadDump.getTimestampPrettyString();
			if (StringUtil.isValid(dateString)) {
				builder.append("<br/>TimeStamp: ").append("<i>").append(escapeHtml(dateString)).append("</i>");
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build timeStamp and JVM Version Info" + ExceptionUtil.getDetails(e));
			return new StringBuilder().toString();
		}
	}

	public static String jvmInfo(AnalysisResult result) {
		StringBuilder builder = new StringBuilder();
		try {
			ThreadDump threadDump = result.getThreadDump();
			String JVMType = threadDump.getJVMType();
			if (StringUtil.isValid(JVMType)) {
				builder.append("<br/>JVM Version: ").append("<i>").append(escapeHtml(JVMType)).append("</i>");
			}
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build timeStamp and JVM Version Info" + ExceptionUtil.getDetails(e));
			return new StringBuilder().toString();
		}
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies every other character
	 * unchanged, e.g. Tom's <dump> becomes Tom&#39;s &lt;dump&gt;. Callers only pass values that
	 * passed StringUtil.isValid.
	 */
	private static String escapeHtml(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}
}
