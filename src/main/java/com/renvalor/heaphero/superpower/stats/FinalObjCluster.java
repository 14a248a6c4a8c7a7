package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.support.ObjTreeNode;

import java.util.List;

/**
 * A reported group of problem objects reached through the same reference chain: the chain's last
 * node (aggrParent), the bytes they waste or take, a summary "SIZE (PERCENT): N objects of TYPE",
 * a table of sample values (lines of tab-separated "count, value", the first a header) and, for
 * garbage, the live clusters that look like it.
 */
public class FinalObjCluster {
	public final ObjTreeNode aggrParent;
	public final long totalSizeOrOvhd;
	public final String summary;
	public final String table;
	public final List<FinalObjCluster> matchingClusters;

	public FinalObjCluster(ObjTreeNode aggrParent, long totalSizeOrOvhd, String summary, String table, List<FinalObjCluster> matchingClusters) {
		this.aggrParent = aggrParent;
		this.totalSizeOrOvhd = totalSizeOrOvhd;
		this.summary = summary;
		this.table = table;
		this.matchingClusters = matchingClusters;
	}
}
