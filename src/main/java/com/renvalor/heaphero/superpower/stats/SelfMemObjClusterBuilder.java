/*
 * Puts every heap object into a cluster keyed by its class and the tree node of its parent object,
 * adding the object's size, then builds report clusters for one class on request.
 * calculateRefChains must run first, because it stores memNums and f and fills byClass, which
 * getClustersForClass reads.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.stats.objclusters.AccumulatingCluster;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reference chains that hold the instances of each class, with the memory the instances take.
 */
public class SelfMemObjClusterBuilder {
	private final HeapStats hs;
	private final Map<JClass, Map<ObjTreeNode, AccumulatingCluster>> byClass = new HashMap<>();
	private MemNumbers memNums;
	private JFormatter f;

	public SelfMemObjClusterBuilder(HeapStats hs) {
		this.hs = hs;
	}

	public void calculateRefChains(MemNumbers memNums, JFormatter f) {
		this.memNums = memNums;
		this.f = f;
		for (int i = 0; i < hs.heap.numObjects(); i++) {
			JObject obj = hs.heap.getObjectForObjTableIdx(i);
			int parent = hs.parentIdx[i];
			// A root object (parentIdx -1) counts under its own node, and objects whose holder
			// node is null are left out.
			ObjTreeNode holder = parent >= 0 ? hs.objNodes[parent] : hs.objNodes[i];
			if (holder != null) {
				// IdentityHashMap keys nodes by identity, not Field.equals, so each tree node
				// keeps its own cluster.
				byClass.computeIfAbsent(obj.clazz, c -> new IdentityHashMap<>())
						.computeIfAbsent(holder, k -> new AccumulatingCluster(holder, obj.clazz)).add(obj.getSize(), null);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public List<FinalObjCluster>[] getClustersForClass(JClass clazz) {
		Map<ObjTreeNode, AccumulatingCluster> clusters = byClass.get(clazz);
		if (clusters == null) {
			// A class with no clustered objects gives two empty lists, the same [chains, fields]
			// shape as getBadObjectClusters.
			return new List[] { new ArrayList<>(), new ArrayList<>() };
		}
		return new FinalObjClusterBuilder(new ArrayList<>(clusters.values()), memNums, hs, f).getFinalClusters();
	}
}
