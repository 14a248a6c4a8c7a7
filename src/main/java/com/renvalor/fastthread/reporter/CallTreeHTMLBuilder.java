/*
 * Renders a CallTreeLine tree as nested <ul>/<li> HTML, with each item showing "(count)" and its
 * escaped stack line. The public entry points take the bottom-up or top-down tree from a
 * single-dump result (parsed dumpId) or from a multi-dump result (dumpId -1, global link), then
 * hand it to toCallTreeContent. That method wraps the output in one outer <ul> and either writes
 * the whole tree or a trimmed one that links to the full-tree page. Both traversals recurse
 * depth-first into one shared StringBuilder.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.framework.tree.Node;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CallTreeHTMLBuilder {
	private static final Logger s_logger = LogManager.getLogger(CallTreeHTMLBuilder.class);
	
	public static String HELP_TEXT = "(All threads stacktrace are combined in to one single tree. Learn <a href=\"https://blog.fastthread.io/2018/04/27/benefits-of-call-stack-tree/\" target=\"_blank\"><u>it's benefits</u></a>.)";
	
	/**
	 * Full trees show indents 0-5 and hide deeper items; trimmed trees stop at indent 3, which is
	 * this value minus 2.
	 */
	public static final int FULL_TREE_DEPTH_DEGREE = 5;
	
	public enum TreeType {
		INDIVIDUAL,
		GLOBAL
	};
	
	/**
	 * Integer.valueOf runs before the try in toCallTreeContent, so a non-numeric dumpId throws
	 * NumberFormatException to the caller.
	 */
	public static StringBuilder toCallTreeBottomUpContent(AnalysisResult result, String dumpId, boolean isFullTree, HttpServletRequest request) {
		return toCallTreeContent(result.getCallTreeBottomUp(), Integer.valueOf(dumpId), isFullTree, TreeType.INDIVIDUAL, request);
	}
	
	public static StringBuilder toCallTreeTopDownContent(AnalysisResult result, String dumpId, boolean isFullTree, HttpServletRequest request) {
		return toCallTreeContent(result.getCallTreeTopDown(), Integer.valueOf(dumpId), isFullTree, TreeType.INDIVIDUAL, request);
	}
	
	public static StringBuilder toGlobalCallTreeBottomUpContent(MultiDumpAnalysisResult result, boolean isFullTree, HttpServletRequest request) {
		return toCallTreeContent(result.getCallTreeBottomUp(), -1, isFullTree, TreeType.GLOBAL, request);
	}
	
	public static StringBuilder toGlobalCallTreeTopDownContent(MultiDumpAnalysisResult result, boolean isFullTree, HttpServletRequest request) {
		return toCallTreeContent(result.getCallTreeTopDown(), -1, isFullTree, TreeType.GLOBAL, request);
	}
	
	/**
	 * On any exception the partial output is discarded; the error is logged and an empty builder
	 * is returned.
	 */
	public static StringBuilder toCallTreeContent(Node<CallTreeLine> callTreeBottomUpRootNode, int dumpId, boolean isFullTree, TreeType treeType, HttpServletRequest request) {
		try {
			if (callTreeBottomUpRootNode == null) {
				return new StringBuilder();
			}
			
			StringBuilder sb = new StringBuilder();
			
			sb.append("<ul>");
			
			if (isFullTree) {
				traverseAndGetNodes(callTreeBottomUpRootNode, sb, 0);
			} else {
				trimmedTraverseAndGetNodes(callTreeBottomUpRootNode, sb, dumpId, 0, treeType, request);
			}
			
			sb.append("</ul>");
			
			return sb;
		} catch (Exception e) {
			s_logger.error("Failed to build toCallTreeContent(): " + ExceptionUtil.getDetails(e));
			return new StringBuilder();
		}
	}
	
	/**
	 * Returns a format string whose %d is filled with the dump id by String.format in
	 * trimmedTraverseAndGetNodes.
	 */
	public static String getToSeeIndividual(HttpServletRequest request) {
		return "To see complete tree, <a href=\"ft-full-call-tree.jsp?dumpId=%d" + ReportURL.ycParam(request) + "\" target=\"_blank\"><u>click here.</u></a>";
	}
	
	public static String getToSeeGlobal(HttpServletRequest request) {
		return "To see complete tree, <a href=\"ft-full-call-tree.jsp?" + ReportURL.ycParam(request) + "\" target=\"_blank\"><u>click here.</u></a>";
	}
	
	/**
	 * Returns false only after writing the full-tree link, and that false makes the parent stop
	 * rendering its remaining children. Indents 0-2 get visible items and indent 3 a hidden one.
	 * Indent 3 never recurses, so nothing deeper is written. Only a null child list counts as a
	 * leaf here: an empty list below indent 3 gets a minus icon and an empty <ul>, and at indent 3
	 * it triggers the link.
	 */
	private static boolean trimmedTraverseAndGetNodes(Node<CallTreeLine> node, StringBuilder sb, int dumpId, int indent, TreeType treeType, HttpServletRequest request) {
		if (node == null || indent > FULL_TREE_DEPTH_DEGREE - 2) {
			return Boolean.TRUE;
		}
		
		CallTreeLine callTreeLine = node.getEntity();
		String fontIcon = null;
		
		if (indent <= 2) {
			sb.append("<li>\n");
		} else if (indent == 3) {
			sb.append("<li style='display:none'>");
		}
		
		String content = "(" + callTreeLine.getCount() + ") " + Beautician.escapeHTMLEntities(callTreeLine.getStackLine());
		
		
		if (node.getChildNodes() == null) {
			fontIcon = "<i class='icon-leaf'></i>";
			sb.append("<span>" + fontIcon + " " + content + "</span></li>\n");
			
			return Boolean.TRUE;
		}
		
		if (node.getChildNodes() != null) {
			if (indent < FULL_TREE_DEPTH_DEGREE - 2) {
				fontIcon = "<i class='fa fa-lg fa-minus-circle'></i>";
				sb.append("<span>" + fontIcon + " " + content + "</span>\n");
			} else if (indent == FULL_TREE_DEPTH_DEGREE - 2) {
				fontIcon = "<i class='fa fa-lg fa-plus-circle'></i>";
				sb.append("<span>" + fontIcon + " " + content + "</span>\n");
			}
		}
		
		if (indent == FULL_TREE_DEPTH_DEGREE - 2) {
			// deepest shown level: link to the complete tree and stop the siblings
			String toSeeLink = null;
			if (treeType == TreeType.INDIVIDUAL) {
				toSeeLink = String.format(getToSeeIndividual(request), dumpId);
			} else {
				toSeeLink = getToSeeGlobal(request);
			}
			fontIcon = "<i class='fa fa-lg fa-minus-circle'></i>";
			sb.append("<span>" + fontIcon + toSeeLink + "</span>\n");
			sb.append("</li>\n");
			return Boolean.FALSE;
		} else {
			sb.append("<ul>\n");
		}
		
		for (Node<CallTreeLine> childNode : node.getChildNodes()) {
			boolean canContinue = trimmedTraverseAndGetNodes(childNode, sb, dumpId, indent + 1, treeType, request);
			if (!canContinue) {
				break;
			}
		}
		
		// A parent whose loop stopped early still closes its list and returns true, so a stop
		// never spreads past one level.
		sb.append("</ul>\n</li>\n");
		return Boolean.TRUE;
	}
	
	/**
	 * Recurses with no depth limit. Null and empty child lists both count as leaves. Example: a
	 * chain of 8 frames shows 6 visible items, the sixth (indent 5) marked with a plus icon, and
	 * hides the last two.
	 */
	private static void traverseAndGetNodes(Node<CallTreeLine> node, StringBuilder sb, int indent) {
		if (node == null) {
			return;
		}
		
		CallTreeLine callTreeLine = node.getEntity();
		
		String fontIcon = null;
		
		if (indent <= FULL_TREE_DEPTH_DEGREE) {
			sb.append("<li>\n");
		} else {
			sb.append("<li style='display:none'>");
		}
		
		String content = "(" + callTreeLine.getCount() + ") " + Beautician.escapeHTMLEntities(callTreeLine.getStackLine());
		
		
		if (node.getChildNodes() == null || node.getChildNodes().isEmpty()) {
			fontIcon = "<i class=\"fa fa-leaf\"></i>";
			sb.append("<span>" + fontIcon + " " + content + "</span></li>\n");
			return;
		}
		
		if (node.getChildNodes() != null) {
			if (indent < FULL_TREE_DEPTH_DEGREE) {
				fontIcon = "<i class='fa fa-lg fa-minus-circle'></i>";
				sb.append("<span>" + fontIcon + " " + content + "</span>\n");
			} else {
				fontIcon = "<i class='fa fa-lg fa-plus-circle'></i>";
				sb.append("<span>" + fontIcon + " " + content + "</span>\n");
			}
		}
		
		sb.append("<ul>\n");
		
		for (Node<CallTreeLine> childNode : node.getChildNodes()) {
			traverseAndGetNodes(childNode, sb, indent + 1);
		}
		
		sb.append("</ul>\n</li>\n");
	}
}
