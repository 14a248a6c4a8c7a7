package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.tree.Node;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Merges the threads' stacks into one tree whose nodes count the threads passing through each frame;
 * the root counts all threads with frames. Subclasses give the order a stack is walked in.
 */
public abstract class CallTreeBuilder {
	public static final String ROOT = "All threads";

	/** The thread's frames ("at ..." lines without "at ") in the order the tree is built. */
	protected abstract List<String> orderedFrames(List<String> framesTopFirst);

	public Node<CallTreeLine> buildCallTree(ThreadDump threadDump) {
		return threadDump == null ? null : buildCallTree(threadDump.getThreads());
	}

	public Node<CallTreeLine> buildCallTree(List<FThread> threads) {
		Node<CallTreeLine> root = new Node<>(new CallTreeLine(ROOT));
		for (FThread thread : threads) {
			if (thread.getStackTrace() == null) {
				continue;
			}
			List<String> frames = new ArrayList<>();
			for (String line : thread.getStackTrace().getStackLines()) {
				if (line.startsWith("at ")) {
					frames.add(line.substring(3));
				}
			}
			if (frames.isEmpty()) {
				continue;
			}
			root.getEntity().increment();
			Node<CallTreeLine> node = root;
			for (String frame : orderedFrames(frames)) {
				Node<CallTreeLine> child = node.findChild(new Node<>(new CallTreeLine(frame)));
				if (child == null) {
					child = new Node<>(new CallTreeLine(frame));
					node.addChildNode(child);
				}
				child.getEntity().increment();
				node = child;
			}
		}
		sort(root);
		return root;
	}

	private static void sort(Node<CallTreeLine> node) {
		if (node.getChildNodes() == null) {
			return;
		}
		node.getChildNodes().sort(Comparator.comparingInt((Node<CallTreeLine> n) -> n.getEntity().getCount()).reversed());
		for (Node<CallTreeLine> child : node.getChildNodes()) {
			sort(child);
		}
	}
}
