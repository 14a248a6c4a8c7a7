/*
 * Inverts the blocker map into two indexes: each blocker to the threads it blocks, and each
 * blocked thread to its blocker. doAnalyze builds and sorts one tree per blocker from the first
 * index, then walks the second to find cycles, which getCircularDeadLocks returns afterwards.
 * setBlockerMap must be called before doAnalyze, and setDeadlocks too for known deadlocks to be
 * filtered out.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Follows the blocker map transitively. Each thread that blocks others roots a tree of the threads it
 * blocks, directly or through them (largest tree first), even when it is blocked itself, as in a
 * deadlock. Chains that come back
 * to their start are circular deadlocks; two-thread ones already among the deadlocks are left out.
 */
public class BlockedTransitiveDependencyAnalyzer extends BaseFastThreadAnalyzer {
	private Map<Lock, BlockerBlocked> blockerMap;
	private List<BlockerBlocked> deadlocks;
	private List<List<FThread>> circularDeadLocks;
	private final Map<FThread, List<FThread>> blockedBy = new LinkedHashMap<>();
	private final Map<FThread, FThread> blockerOf = new LinkedHashMap<>();

	public void setBlockerMap(Map<Lock, BlockerBlocked> blockerMap) {
		this.blockerMap = blockerMap;
	}

	public void setDeadlocks(List<BlockerBlocked> deadlocks) {
		this.deadlocks = deadlocks;
	}

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		List<Node<FThread>> roots = new ArrayList<>();
		circularDeadLocks = new ArrayList<>();
		if (blockerMap == null) {
			return roots;
		}
		for (BlockerBlocked blockerBlocked : blockerMap.values()) {
			for (FThread blocked : blockerBlocked.getBlockeds()) {
				blockedBy.computeIfAbsent(blockerBlocked.getBlocker(), k -> new ArrayList<>()).add(blocked);
				// A thread waiting on several locks keeps only the blocker of the last one, so
				// each thread has a single outgoing edge in the cycle search.
				blockerOf.put(blocked, blockerBlocked.getBlocker());
			}
		}
		int id = 0;
		for (FThread blocker : blockedBy.keySet()) {
			Node<FThread> root = buildNode(blocker, new LinkedHashSet<>());
			// Ids follow blockedBy insertion order and are assigned before sorting, so they need
			// not match the sorted positions.
			root.setId(++id);
			roots.add(root);
		}
		Collections.sort(roots);
		findCycles();
		return roots;
	}

	private Node<FThread> buildNode(FThread thread, Set<FThread> visited) {
		Node<FThread> node = new Node<>(thread);
		// visited is shared across the whole tree, so a thread reached twice, or a loop back to an
		// ancestor, is added only once and the recursion ends.
		visited.add(thread);
		for (FThread blocked : blockedBy.getOrDefault(thread, Collections.emptyList())) {
			if (!visited.contains(blocked)) {
				node.addChildNode(buildNode(blocked, visited));
			}
		}
		return node;
	}

	private void findCycles() {
		Set<FThread> seen = new LinkedHashSet<>();
		for (FThread start : blockerOf.keySet()) {
			List<FThread> path = new ArrayList<>();
			FThread current = start;
			// Follows blockerOf from start until the chain ends, repeats a thread on this path, or
			// reaches a thread an earlier walk covered. For example, A→B→C→A stops at A with path
			// [A,B,C], which gives the cycle [A,B,C].
			while (current != null && !path.contains(current) && !seen.contains(current)) {
				path.add(current);
				current = blockerOf.get(current);
			}
			// Stopping on a thread from an earlier walk is not a new cycle, because that walk
			// already recorded any cycle through it.
			if (current != null && path.contains(current)) {
				List<FThread> cycle = new ArrayList<>(path.subList(path.indexOf(current), path.size()));
				if (!isKnownDeadlock(cycle)) {
					circularDeadLocks.add(cycle);
				}
			}
			// Marks the walked threads so that no later walk records the same cycle again.
			seen.addAll(path);
		}
	}

	private boolean isKnownDeadlock(List<FThread> cycle) {
		if (deadlocks == null || cycle.size() != 2) {
			return false;
		}
		for (BlockerBlocked deadlock : deadlocks) {
			// Only the first blocked thread of each known deadlock is compared, so a two-thread
			// cycle counts as known when it contains that blocker and that thread.
			if (cycle.contains(deadlock.getBlocker()) && cycle.contains(deadlock.getBlockeds().get(0))) {
				return true;
			}
		}
		return false;
	}

	public List<List<FThread>> getCircularDeadLocks() {
		return circularDeadLocks;
	}
}
