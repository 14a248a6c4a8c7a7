/*
 * Turns a finished HeapStats into text. generateReport starts a new buffer b and writes its
 * sections in a fixed order: largest classes, largest GC roots, duplicate strings, primitive
 * arrays and objects, inefficient containers, boxed numbers, finalizable objects, heap size advice
 * and thread stacks. Each list is cut to twenty rows, and progress rises by twenty after each
 * group so another thread can poll it. Sizes are printed with their share of hs.totalObjSize
 * through f. The public helpers build single pieces of text for other callers, except
 * printHeapConfigStats, which writes into whatever b currently is.
 */
package com.renvalor.heaphero.superpower.report;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.ThreadStack;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.DupStringStats;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;
import com.renvalor.heaphero.superpower.util.MiscUtils;

import java.util.List;

/**
 * Writes the text report of a heap analysis, and the text pieces the web report takes over
 * (reference chain extras, heap size advice, per-record percentages).
 */
public class ReportGenerator {
	public static final String MATCH = "Similar live chain: ";
	public static final String STACK = "Stack trace of the GC root:";
	private static final int MAX_ROWS = 20;

	public final HeapStats hs;
	public final JFormatter f;
	public final long minReportedSize;
	public final MemNumbers memNums;
	/**
	 * Replaced on each generateReport, so callers must read the output before the next run.
	 */
	public FormattedOutputBuffer b = new FormattedOutputBuffer();
	private volatile int progress;

	public ReportGenerator(HeapStats hs, Flags flags) {
		this.hs = hs;
		this.f = new JFormatter(hs.totalObjSize);
		// Cut-off for reported rows: e.g. 1 percent of 200,000,000 bytes is 2,000,000; the cast
		// drops any fraction.
		this.minReportedSize = (long) (hs.totalObjSize * flags.minReportedPercent / 100);
		this.memNums = new MemNumbers(hs.totalObjSize, minReportedSize);
	}

	public int getProgressPercentage() {
		return progress;
	}

	/**
	 * The formatted size followed by its percentage in brackets.
	 */
	private String size(long bytes) {
		return BytesFormatter.toStringInputInBytes(bytes) + " (" + f.percentText(bytes) + ")";
	}

	public String generateReport() {
		b = new FormattedOutputBuffer();
		b.println("Heap: " + BytesFormatter.toStringInputInBytes(hs.totalObjSize) + ", " + hs.numAllObjs() + " objects, " + hs.numClasses()
				+ " classes, " + hs.heap.threadStacksTable.size() + " threads");
		b.println(hs.heap.getObjLayoutReport());
		b.println("");
		b.println("Largest classes (implementation-inclusive size, instances):");
		for (ClassStats cs : top(hs.objHistogram().sortedByClassStatsMetrics(minReportedSize, cs -> cs.totalImplInclusiveSize.get()))) {
			b.println("  " + size(cs.totalImplInclusiveSize.get()) + " " + cs.clazz.humanFriendlyName + ", " + cs.numInstances);
		}
		progress = 20;
		b.println("");
		b.println("Largest GC roots (retained size):");
		for (ObjTreeNode.GCRoot root : top(hs.sortedAggrRoots)) {
			b.println("  " + size(root.retainedMem) + " " + root.getName(hs.heap));
		}
		progress = 40;
		DupStringStats ds = hs.dupStrings;
		b.println("");
		b.println("Duplicate strings: " + ds.nStrings + " strings, " + ds.nUniqueStringValues + " unique values, overhead " + size(ds.dupStringsOvhd));
		for (DupStringStats.DupString d : top(ds.dupStrings)) {
			b.println("  " + size(d.ovhd) + " " + d.nInstances + " x " + MiscUtils.escapeSpecialsAndAddQuotes(
					hs.heap.stringReader.readString(hs.heap.getObjectForObjTableIdx(d.objIdxInObjTable)), 80));
		}
		printDups("Duplicate primitive arrays", hs.dupPrimitiveArrays);
		printDups("Duplicate objects", hs.dupOtherObjects);
		progress = 60;
		printBad("Inefficient collections", hs.badCollections());
		printBad("Inefficient object arrays", hs.badObjArrays());
		printBad("Inefficient primitive arrays", hs.badPrimitiveArrays());
		b.println("");
		b.println("Boxed numbers: " + hs.boxedNumbers().nObjs + " objects, overhead " + size(hs.boxedNumbers().ovhd));
		for (ClassStats cs : top(hs.boxedNumbers().boxedNumByType)) {
			b.println("  " + size(cs.ovhd) + " " + cs.clazz.humanFriendlyName + ", " + cs.numInstances);
		}
		b.println("");
		b.println("Objects waiting for finalization: " + size(hs.unfinalizedObjsRetainedMemory));
		progress = 80;
		b.println("");
		printHeapConfigStats();
		b.println("");
		b.println("Threads:");
		for (ThreadStack ts : hs.heap.threadStacksTable.values()) {
			b.println("  \"" + ts.getName(hs.heap) + "\"");
			ts.frames.forEach(frame -> b.println("    at " + frame));
		}
		progress = 100;
		return b.getOutput();
	}

	/**
	 * A view of at most the first 20 entries, not a copy; an empty list gives an empty view.
	 */
	private static <T> List<T> top(List<T> list) {
		return list.subList(0, Math.min(MAX_ROWS, list.size()));
	}

	private void printDups(String title, DupObjStats stats) {
		b.println("");
		b.println(title + ": " + stats.nObjs + " objects, " + stats.nUniqObjs + " unique, overhead " + size(stats.dupObjsOvhd));
		for (DupObject d : top(stats.dupObjs)) {
			b.println("  " + size(d.ovhd) + " " + d.nInstances + " x " + hs.heap.getObjectForObjTableIdx(d.objIdxInObjTable).valueAsString());
		}
	}

	private void printBad(String title, BadContainerStats stats) {
		b.println("");
		b.println(title + ": " + stats.nBadObjs + " of " + stats.nObjs + ", overhead " + size(stats.ovhd));
		// Rows come from topBadContainers at the report cut-off, each with the share of its
		// class's instances.
		for (BadContainerStats.BadContainerRec rec : stats.topBadContainers(minReportedSize)) {
			b.println("  " + size(rec.ovhd) + " " + rec.clazz.humanFriendlyName + " " + rec.kind + ", " + rec.nObjs + " (" + getPercent(rec) + " of them)");
		}
	}

	/**
	 * The live data of the heap gives the least maximum heap size the application needs; the
	 * advice names a -Xmx of twice the live data.
	 */
	public void printHeapConfigStats() {
		long live = 0;
		for (ObjTreeNode.GCRoot root : hs.sortedAggrRoots) {
			// Roots marked unreachable add nothing, so live holds only retained memory of
			// reachable roots.
			live += root.isUnreachable() ? 0 : root.retainedMem;
		}
		b.println("Live data (objects reachable from GC roots): " + BytesFormatter.toStringInputInBytes(live) + " of "
				+ BytesFormatter.toStringInputInBytes(hs.totalObjSize) + " in the heap.");
		// Example: 300 MB of live data gives advice of 600 MB.
		b.println("Set the maximum heap size (-Xmx) to at least " + BytesFormatter.toStringInputInBytes(live * 2)
				+ " (twice the live data), so that the garbage collector does not run too often.");
	}

	/** Share of the class's instances that have this problem, e.g. "45%". */
	public String getPercent(BadContainerStats.BadContainerRec rec) {
		int all = rec.clazz.getClassStats().numInstances;
		// Integer division truncates: 1 of 3 gives "33%"; a class with no instances gives "0%"
		// instead of dividing by zero.
		return (all == 0 ? 0 : rec.nObjs * 100L / all) + "%";
	}

	/** The live chains that look like the given garbage chain, one block each. */
	public String getMatchingClustersTablePrintout(FinalObjCluster cluster) {
		StringBuilder out = new StringBuilder();
		// Each match prints a MATCH line with its summary, then its chain one node a line with
		// CHAIN_PREFIX.
		for (FinalObjCluster match : cluster.matchingClusters) {
			out.append(MATCH).append(match.summary).append('\n');
			for (String node : match.aggrParent.getReverseChain(hs.heap, f)) {
				out.append(FormattedOutputBuffer.CHAIN_PREFIX).append(node).append('\n');
			}
		}
		return out.toString();
	}

	/** The stack trace of a local-variable root; "" for other roots. */
	public String getRootStackTraceButtonIfPossible(ObjTreeNode.GCRoot root) {
		// Only the root's first HeapGCRoot is checked; any other kind gives "".
		HeapGCRoot first = root.getFirstHeapGCRoot();
		return first instanceof HeapGCRoot.JavaLocal ? STACK + "\n" + ((HeapGCRoot.JavaLocal) first).getStackTraceAsSingleString(hs.heap, f) : "";
	}

	/**
	 * Copies into top the leading entries of all (largest first) that reach the reported size, at
	 * most 20; when none does, the first five.
	 */
	public <T> void filterTopDupObjects(List<T> all, List<T> top) {
		for (T item : all) {
			// Every item must be a DupObject or a DupStringStats.DupString; any other type fails
			// the cast.
			long ovhd = item instanceof DupObject ? ((DupObject) item).ovhd : ((DupStringStats.DupString) item).ovhd;
			// Stops at the first entry below minReportedSize, as later ones in a sorted list are
			// no larger, or once top holds 20.
			if (ovhd < minReportedSize || top.size() == MAX_ROWS) {
				break;
			}
			top.add(item);
		}
		// When nothing reached the cut-off, e.g. all overheads below it, the first five entries
		// are taken whatever their size.
		if (top.isEmpty()) {
			top.addAll(all.subList(0, Math.min(5, all.size())));
		}
	}
}
