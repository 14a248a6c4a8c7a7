/*
 * Parses the three text parts of a reference chain cluster into one ReferenceChain;
 * parseDuplicateSummaryText only forwards to parseRefChain. parseRefChain cuts size, percentage
 * and object type out of the summary, and splits the chain text into the main chain plus one child
 * chain per ReportGenerator.MATCH line. It turns each table row into an array of at most two
 * parts.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.superpower.report.FormattedOutputBuffer;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;

import java.util.ArrayList;

/**
 * Reads the text of a reference chain cluster back into a ReferenceChain: the summary
 * ("SIZE (PERCENT): N objects of TYPE"), the chain lines of FormattedOutputBuffer (followed, for
 * garbage, by the similar live chains) and the table of sample values.
 */
public class RefChainParser {

	public static ReferenceChain parseDuplicateSummaryText(String summary, String formattedOutput, String table) {
		return parseRefChain(summary, formattedOutput, table);
	}

	public static ReferenceChain parseRefChain(String summary, String formattedOutput, String table) {
		ReferenceChain chain = new ReferenceChain();
		// The summary must contain " (" and later "):", or substring throws. For "12 KB (3.5%): 4
		// objects of Foo", size is "12 KB", percentage "3.5%" and objectType "Foo".
		int open = summary.indexOf(" (");
		int close = summary.indexOf("):");
		chain.size = summary.substring(0, open);
		chain.percentage = summary.substring(open + 2, close);
		int of = summary.indexOf(" objects of ");
		chain.objectType = of >= 0 ? summary.substring(of + " objects of ".length()) : "";
		chain.referenceTree = new ArrayList<>();
		chain.childRefChains = new ArrayList<>();
		chain.actualData = new ArrayList<>();
		// Chain lines go to current, which switches to a fresh child chain at each MATCH line;
		// lines with neither prefix are ignored.
		ReferenceChain current = chain;
		for (String line : formattedOutput.split("\n")) {
			if (line.startsWith(ReportGenerator.MATCH)) {
				current = new ReferenceChain();
				current.referenceTree = new ArrayList<>();
				chain.childRefChains.add(current);
			} else if (line.startsWith(FormattedOutputBuffer.CHAIN_PREFIX)) {
				current.referenceTree.add(line.substring(FormattedOutputBuffer.CHAIN_PREFIX.length()));
			}
		}
		chain.referenceTreeFirstNode = chain.referenceTree.isEmpty() ? "" : chain.referenceTree.get(0);
		// Unreachable when the main chain's last line begins with GCRoot.UNREACHABLE; an empty
		// chain counts as reachable.
		chain.isRootUnreachable = !chain.referenceTree.isEmpty()
				&& chain.referenceTree.get(chain.referenceTree.size() - 1).startsWith(ObjTreeNode.GCRoot.UNREACHABLE);
		if (table != null) {
			for (String row : table.split("\n")) {
				// A limit of 2 splits at the first tab only, so a value containing tabs stays
				// whole, and a row without a tab gives a one-element array.
				chain.actualData.add(row.split("\t", 2));
			}
		}
		return chain;
	}
}
