package com.renvalor.heaphero.superpower.stats.objclusters;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Problem objects of one class held through the same reference chain (ending at aggrParent),
 * gathered while the heap is analysed: their number, the bytes they waste (or take) and a sample
 * of their values with counts.
 */
public class AccumulatingCluster {
	private static final int MAX_SAMPLES = 10;

	public ObjTreeNode aggrParent;
	public final JClass objClass;
	private long totalSizeOrOvhd;
	private int nObjs;
	private final Map<String, Integer> samples = new LinkedHashMap<>();

	public AccumulatingCluster(ObjTreeNode aggrParent, JClass objClass) {
		this.aggrParent = aggrParent;
		this.objClass = objClass;
	}

	public void add(long sizeOrOvhd, String sampleValue) {
		totalSizeOrOvhd += sizeOrOvhd;
		nObjs++;
		if (sampleValue != null && (samples.size() < MAX_SAMPLES || samples.containsKey(sampleValue))) {
			samples.merge(sampleValue, 1, Integer::sum);
		}
	}

	public long getTotalSizeOrOvhd() {
		return totalSizeOrOvhd;
	}

	public long rank() {
		return totalSizeOrOvhd;
	}

	/** False when the chain starts at the garbage root. */
	public boolean isLive() {
		return !aggrParent.getGCRoot().isUnreachable();
	}

	public boolean isMergeable() {
		return true;
	}

	/** Clusters are not split further. */
	public List<AccumulatingCluster> split() {
		return null;
	}

	/** Hash of the chain below the GC root and of the object class. */
	public int getRefChainHashCode() {
		int h = objClass.name.hashCode();
		for (ObjTreeNode n = aggrParent; !(n instanceof ObjTreeNode.GCRoot); n = n.getParent()) {
			h = 31 * h + n.hashCode();
		}
		return h;
	}

	/** 30 when the other cluster holds objects of the same class, else 0. */
	public int calculateSimilarity(AccumulatingCluster other) {
		return other.objClass.name.equals(objClass.name) ? 30 : 0;
	}

	public void mergeWith(AccumulatingCluster other) {
		totalSizeOrOvhd += other.totalSizeOrOvhd;
		nObjs += other.nObjs;
		other.samples.forEach((value, count) -> {
			if (samples.size() < MAX_SAMPLES || samples.containsKey(value)) {
				samples.merge(value, count, Integer::sum);
			}
		});
	}

	public FinalObjCluster toFinalCluster(MemNumbers memNums, List<FinalObjCluster> matchingClusters, HeapStats hs, JFormatter f) {
		String summary = BytesFormatter.toStringInputInBytes(totalSizeOrOvhd) + " (" + f.percentText(totalSizeOrOvhd) + "): " + nObjs
				+ " objects of " + objClass.humanFriendlyName;
		StringBuilder table = new StringBuilder("Count\tValue");
		samples.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
				.forEach(e -> table.append('\n').append(e.getValue()).append('\t').append(e.getKey().replace('\n', ' ').replace('\t', ' ')));
		return new FinalObjCluster(aggrParent, totalSizeOrOvhd, summary, table.toString(), matchingClusters);
	}
}
