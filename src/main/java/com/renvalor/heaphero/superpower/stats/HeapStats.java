package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.stats.objclusters.AccumulatingCluster;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the analysis found in one heap (filled by TopAnalyzer).
 */
public class HeapStats {
	public Flags flags;
	public final Heap heap;
	public long objHeaderSize;
	public long totalObjSize;

	public DupStringStats dupStrings = new DupStringStats();
	public DupObjStats dupPrimitiveArrays = new DupObjStats();
	public DupObjStats dupOtherObjects = new DupObjStats();
	public final BadContainerStats badCollections = new BadContainerStats();
	public final BadContainerStats badObjArrays = new BadContainerStats();
	public final BadContainerStats badPrimitiveArrays = new BadContainerStats();
	public final BoxedNumStats boxedNumbers = new BoxedNumStats();

	public List<ObjTreeNode.GCRoot> unfinalizedObjRoots = new ArrayList<>();
	public long unfinalizedObjsRetainedMemory;
	/** GC roots (aggregated by kind and class) by the memory they retain, largest first. */
	public List<ObjTreeNode.GCRoot> sortedAggrRoots = new ArrayList<>();
	public Map<String, String> systemProperties = new HashMap<>();
	public ObjHistogram objHistogram;

	/** Per object (by object table index): its node in the object tree, and its parent object (-1 for a root). */
	public ObjTreeNode[] objNodes;
	public int[] parentIdx;
	public final Map<ProblemKind, List<AccumulatingCluster>> clusters = new EnumMap<>(ProblemKind.class);
	private final Map<ProblemKind, List<FinalObjCluster>[]> finalClusters = new EnumMap<>(ProblemKind.class);

	public HeapStats(Heap heap, Flags flags) {
		this.heap = heap;
		this.flags = flags;
		this.objHeaderSize = heap.objHeaderSize;
	}

	public BadContainerStats badCollections() {
		return badCollections;
	}

	public BadContainerStats badObjArrays() {
		return badObjArrays;
	}

	public BadContainerStats badPrimitiveArrays() {
		return badPrimitiveArrays;
	}

	public BoxedNumStats boxedNumbers() {
		return boxedNumbers;
	}

	/** Bytes every object spends on its header. */
	public int fixedPerObjectOvhd() {
		return heap.objHeaderSize;
	}

	public long numAllObjs() {
		return heap.numObjects();
	}

	public int numClasses() {
		return heap.classes.size();
	}

	public ObjHistogram objHistogram() {
		return objHistogram;
	}

	public long totalObjSize() {
		return totalObjSize;
	}

	public Map<String, String> getSystemProperties() {
		return systemProperties;
	}

	/**
	 * Reference chains of the objects with this problem: [0] the chains, [1] the fields that hold
	 * such objects through several chains. Worked out on first use.
	 */
	public synchronized List<FinalObjCluster>[] getBadObjectClusters(ProblemKind kind, MemNumbers memNums, JFormatter f) {
		List<FinalObjCluster>[] result = finalClusters.get(kind);
		if (result == null) {
			List<AccumulatingCluster> kindClusters = clusters.get(kind);
			result = new FinalObjClusterBuilder(kindClusters == null ? new ArrayList<>() : new ArrayList<>(kindClusters), memNums, this, f)
					.getFinalClusters();
			finalClusters.put(kind, result);
		}
		return result;
	}
}
