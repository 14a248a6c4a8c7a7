package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.util.ThreadUtilFinalize;
import com.renvalor.framework.tree.DepthFirstTraverser;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocking trees in which the Finalizer thread is blocked (objects then pile up waiting for
 * finalization). Beside it, the Finalizer when it is not blocked but busy in some class's finalize().
 */
public class LeprechaunTrapAnalyzer extends BaseFastThreadAnalyzer {
	private List<Node<FThread>> transitiveLocks;
	private FThread nomadFinalizer;

	public void setTransitiveLocks(List<Node<FThread>> transitiveLocks) {
		this.transitiveLocks = transitiveLocks;
	}

	@Override
	public Object doAnalyze(ThreadDump threadDump) {
		List<Node<FThread>> trapped = new ArrayList<>();
		FThread finalizer = ThreadUtilFinalize.getFinalizerThread(threadDump);
		if (finalizer == null) {
			return trapped;
		}
		if (transitiveLocks != null) {
			for (Node<FThread> root : transitiveLocks) {
				List<FThread> threads = new DepthFirstTraverser<FThread>().traverse(root);
				if (threads.indexOf(finalizer) > 0) {
					trapped.add(root);
				}
			}
		}
		if (trapped.isEmpty() && finalizer.getState() != ThreadState.BLOCKED && ThreadUtilFinalize.getFinalizeClass(finalizer) != null) {
			nomadFinalizer = finalizer;
		}
		return trapped;
	}

	public FThread getNomadFinalizer() {
		return nomadFinalizer;
	}
}
