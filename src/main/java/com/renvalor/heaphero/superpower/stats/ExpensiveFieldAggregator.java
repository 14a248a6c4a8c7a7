/*
 * Groups the given clusters by the field node their chain ends in, merges each field reached by
 * two or more clusters, and returns the merged sums that reach memNums.minReportedSize, largest
 * first. Field nodes are equal when referrer, field name and class match, so clusters from
 * different chains meet in one group.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.stats.objclusters.AccumulatingCluster;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds fields that hold problem objects through several reference chains: clusters whose chain
 * ends in the same field are added up, and a field reaching the reported size is reported once,
 * largest first.
 */
public class ExpensiveFieldAggregator {
	private final List<AccumulatingCluster> clusters;
	private final MemNumbers memNums;
	private final HeapStats hs;
	private final JFormatter f;

	public ExpensiveFieldAggregator(List<AccumulatingCluster> clusters, MemNumbers memNums, HeapStats hs, JFormatter f) {
		this.clusters = clusters;
		this.memNums = memNums;
		this.hs = hs;
		this.f = f;
	}

	public List<FinalObjCluster> detectExpensiveFields() {
		Map<ObjTreeNode, List<AccumulatingCluster>> byField = new LinkedHashMap<>();
		for (AccumulatingCluster c : clusters) {
			if (c.aggrParent instanceof ObjTreeNode.Field) {
				byField.computeIfAbsent(c.aggrParent, k -> new ArrayList<>()).add(c);
			}
		}
		List<FinalObjCluster> result = new ArrayList<>();
		for (List<AccumulatingCluster> group : byField.values()) {
			// A field reached through only one chain gives no aggregate, so single-cluster groups
			// are skipped.
			if (group.size() < 2) {
				continue;
			}
			// The sum takes the first cluster's node and class; merging keeps at most ten distinct
			// sample values, so values that only later clusters have may be dropped.
			AccumulatingCluster sum = new AccumulatingCluster(group.get(0).aggrParent, group.get(0).objClass);
			group.forEach(sum::mergeWith);
			if (sum.getTotalSizeOrOvhd() >= memNums.minReportedSize) {
				result.add(sum.toFinalCluster(memNums, null, hs, f));
			}
		}
		result.sort((a, b) -> Long.compare(b.totalSizeOrOvhd, a.totalSizeOrOvhd));
		return result;
	}
}
