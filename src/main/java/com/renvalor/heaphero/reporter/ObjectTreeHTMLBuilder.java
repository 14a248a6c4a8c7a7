package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * HTML object trees: what a GC root (or the objects waiting for finalization) holds, largest
 * first, MAX_DEPTH levels and MAX_CHILDREN children a level deep.
 */
public class ObjectTreeHTMLBuilder extends BaseHTMLBuilder {
	public static final int MAX_DEPTH = 8;
	public static final int MAX_CHILDREN = 10;

	public ObjectTreeHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		super(hs, generator);
	}

	/** "" when no object waits for finalization. */
	public String buildFinalizationObjectTree() {
		return hs.unfinalizedObjRoots.isEmpty() ? "" : buildObjectTree(hs.unfinalizedObjRoots.get(0), hs, generator);
	}

	/**
	 * The class of the root's objects in a "ClsName" font, then how they are held.
	 */
	public static String getRootNameString(ObjTreeNode.GCRoot root, HeapStats hs, ReportGenerator generator) {
		return JFormatter.CLS_NAME_START + StringEscapeUtils.escapeHtml4(root.clazz != null ? root.clazz.humanFriendlyName : "?")
				+ JFormatter.CLS_NAME_END + " (" + StringEscapeUtils.escapeHtml4(root.description) + ")";
	}

	public static String buildObjectTree(ObjTreeNode.GCRoot root, HeapStats hs, ReportGenerator generator) {
		StringBuilder b = new StringBuilder("<div class=\"tree\"><ul>");
		appendNode(b, root, hs, generator, 0);
		return b.append("</ul></div>").toString();
	}

	private static void appendNode(StringBuilder b, ObjTreeNode node, HeapStats hs, ReportGenerator generator, int depth) {
		b.append("<li><span class=\"span-tree\">").append(StringEscapeUtils.escapeHtml4(node.getNameAndNums(hs.heap, generator.f))).append("</span>");
		ObjTreeNode[] children = node.getChildren();
		if (depth < MAX_DEPTH && children.length > 0) {
			b.append("<ul>");
			for (int i = 0; i < Math.min(MAX_CHILDREN, children.length); i++) {
				appendNode(b, children[i], hs, generator, depth + 1);
			}
			if (children.length > MAX_CHILDREN) {
				b.append("<li>... ").append(children.length - MAX_CHILDREN).append(" more</li>");
			}
			b.append("</ul>");
		}
		b.append("</li>");
	}
}
