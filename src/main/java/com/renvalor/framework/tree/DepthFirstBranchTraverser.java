package com.renvalor.framework.tree;

import java.util.ArrayList;
import java.util.List;

/**
 * Depth first walk of a Node tree that keeps every branch (root to leaf) apart.
 */
public class DepthFirstBranchTraverser<E> {
	private Integer limit;
	private List<List<E>> branches = new ArrayList<>();

	public DepthFirstBranchTraverser() {

	}

	/**
	 * Branches with no more than limit entries are left out of the text.
	 */
	public DepthFirstBranchTraverser(Integer limit) {
		this.limit = limit;
	}

	public List<List<E>> traverse(Node<E> rootNode) {
		branches = new ArrayList<>();
		traverse(rootNode, new ArrayList<E>());
		return branches;
	}

	private void traverse(Node<E> node, List<E> branch) {
		if (node == null) {
			return;
		}
		List<E> current = new ArrayList<>(branch);
		current.add(node.getEntity());
		if (node.getChildNodes() == null || node.getChildNodes().isEmpty()) {
			branches.add(current);
			return;
		}
		for (Node<E> childNode : node.getChildNodes()) {
			traverse(childNode, current);
		}
	}

	/**
	 * One line per branch of the last traversal, in the form of toBranchText.
	 */
	public String toText() {
		StringBuilder builder = new StringBuilder();
		for (List<E> branch : branches) {
			builder.append(toBranchText(branch));
		}
		return builder.toString();
	}

	/**
	 * Each entity followed by " <---", then a newline; [1, 2] gives "1 <---2 <---".
	 */
	public String toBranchText(List<E> branch) {
		StringBuilder builder = new StringBuilder();
		if (branch == null || (limit != null && branch.size() <= limit)) {
			return builder.toString();
		}
		for (E entity : branch) {
			builder.append(entity + " <---");
		}
		builder.append("\n");
		return builder.toString();
	}
}
