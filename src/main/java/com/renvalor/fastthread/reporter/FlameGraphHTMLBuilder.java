/*
 * Turns a tree of CallTreeLine nodes into nested JSON object text for a flame graph.
 * toCallTreeContent starts a depth-first walk in traverseAndGetNodes. The walk writes each node as
 * an object with its count as a string value, an escaped name and a children array, and leaves
 * that object's closing brace to its caller. A null root or any exception yields an empty string.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlameGraphHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(CallTreeHTMLBuilder.class);
	public static String HELP_TEXT = "(All threads stack trace is combined in to one single flame graph."
			+ " See <a href=\"https://blog.example/2018/12/07/benefits-of-a-flame-graph/\" target=\"_blank\"><u>it's benefits</u></a>.)";

	public static String toCallTreeContent(Node<CallTreeLine> rootNode) {
		try {
			if (rootNode == null) {
				return "";
			}
			StringBuilder builder = new StringBuilder("");
			traverseAndGetNodes(rootNode, builder);
			// The recursion never closes the object it opens, so the root's brace is added here;
			// each child's brace is added inside the loop below.
			builder.append("}");
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to build toCallTreeContent(): " + ExceptionUtil.getDetails(e));
			return "";
		}
	}

	public static <T> int getLast(List < T > list) {
	    return list.size()-1;
	}
	private static String escapeJsonString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\'' || c == 0x2028 || c == 0x2029) {
				sb.append(String.format("\\u%04x", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	private static<T> boolean traverseAndGetNodes(Node<CallTreeLine> rootNode, StringBuilder builder) {
		CallTreeLine callTreeLine = rootNode.getEntity();
		String callTreeString = new StringBuilder()
				.append("\"value\":\"").append(callTreeLine.getCount()).append('"')
				.append(",\"name\":").append('"').append(escapeJsonString(callTreeLine.getStackLine().replace("\"", ""))).append('"')
				.append(",").toString();
		// A null child list gives an empty children array; an empty list takes the path below and
		// also ends as [ ].
		if (rootNode.getChildNodes() == null) {
			builder.append("{" + callTreeString);
			builder.append("\"children\": [ ]");
			return Boolean.TRUE;
		}
		if(rootNode.getChildNodes() != null) {
			builder.append("{" + callTreeString);
			builder.append("\"children\": [ ");
		}
		for (Node<CallTreeLine> childNode : rootNode.getChildNodes()) {
			boolean continueLooping = traverseAndGetNodes(childNode, builder);
			builder.append("}");
			// A comma follows a child unless indexOf places it at the last index, which keeps a
			// trailing comma out of the array.
			int lastChildIndex = getLast(rootNode.getChildNodes());
			int childIndex = rootNode.getChildNodes().indexOf(childNode);
			if (childIndex != lastChildIndex) {
				builder.append(",");
			}
			if (!continueLooping)
				break;
		}
		if(rootNode.getChildNodes() != null) {
			builder.append("]");
		}
		return Boolean.TRUE;
	}
}
