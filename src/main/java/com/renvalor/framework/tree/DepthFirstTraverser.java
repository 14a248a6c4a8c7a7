/*
 * Walks a Node tree in pre-order, visiting each node before its children, and either collects
 * entities or nodes into a list or writes nested JSON of names and thread ids. Each public entry
 * point resets treeDepth and starts a fresh list or builder, then hands off to a private recursive
 * overload that shares that one accumulator. The entity and JSON walks raise totalNodeCount and
 * nothing resets it, so repeated calls on one instance add up. toText joins an entity list into
 * one arrow-separated line, subject to the optional limit.
 */
package com.renvalor.framework.tree;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Depth first traversal of a Node tree, counting the visited nodes.
 */
public class DepthFirstTraverser<E> {
	/** Maximum length of a node name before it is trimmed */
	public static final int LENGTH = 36;
	/**
	 * Each public traversal sets this to 1, and only the JSON walk raises it: once for each leaf
	 * that is the last of its siblings.
	 */
	private Integer treeDepth;
	private Integer limit;
	private Integer totalNodeCount = new Integer(0);
	
	public DepthFirstTraverser() {
		
	}
	
	public DepthFirstTraverser(Integer limit) {
		this.limit = limit;
	}

	/**
	 * Uses Depth First Search 
	 * @param rootNode
	 * @return the nodes in the tree (root to tip)
	 */
	
	public List<E> traverse(Node<E> rootNode) {
		treeDepth = 1;
		
		return traverse(rootNode, new ArrayList<E>());
	}
	
	public List<Node<E>> traverseAndGetNodes(Node<E> rootNode) {
		treeDepth = 1;
		
		return traverseAndGetNodes(rootNode, new ArrayList<Node<E>>());
	}
	
	public StringBuilder traverseBuildJsonString(Node<E> rootNode) {
		treeDepth = 1;
		return traverseBuildJsonString(rootNode, Boolean.TRUE, new StringBuilder());
	}
	
	/**
	 * A 40-character name becomes its first 36 characters plus "...", 39 in all. Null, or text
	 * that StringUtil.isValid rejects, gives an empty string.
	 */
	public String trimmedName(Object object) {
		if(object == null) {
			return "";
		}
		String name = object.toString();
		if(!StringUtil.isValid(name)) {
			return "";
		}
		if(name.length() > LENGTH) {
			return name.substring(0, LENGTH) + "...";
		}
		return name;
	}
	
	/**
	 * Every entity must be an FThread, because its thread id is read through a cast.
	 * isLastSibiling decides whether the closing brace takes a comma, so siblings are separated
	 * and the last one is not; the root is passed true. Example: root a with leaf children b and c
	 * yields { "name": "a", "tId": ..., "children": [{ b ...},{ c ...}]}. A non-null but empty
	 * child list still writes an empty children array.
	 */
	private StringBuilder traverseBuildJsonString(Node<E> rootNode, boolean isLastSibiling, StringBuilder builder) {
		if(rootNode == null) {
			return builder;
		}
		//Escape backslashes and quotes so the name stays a valid JSON string
		String name = trimmedName(rootNode.getEntity()).replace("\\", "\\\\").replace("\"", "\\\"");
		builder.append("{ \"name\": \"" + name + "\"" + ", \"tId\": \"" +((FThread)rootNode.getEntity()).getThreadId() + "\"");
		
		totalNodeCount++;
		
		if(rootNode.getChildNodes() == null) {//Last node in current level
			if(isLastSibiling) {//No comma
				treeDepth++;
				builder.append("}");
			}
			else {
				builder.append("},");
			}
			return builder;
		}
		
		builder.append(", \"children\": [");
		
		int counter = 0;
		boolean isLastnode;
		for(Node<E> childNode : rootNode.getChildNodes() ) {
			counter++;
			
			isLastnode = counter== rootNode.getChildNodes().size() ? Boolean.TRUE : Boolean.FALSE;
			
			traverseBuildJsonString(childNode, isLastnode, builder);
		}
		
		
		builder.append("]");
		if(isLastSibiling) {
			builder.append("}");
		}
		else {
			builder.append("},");
		}
		
		return builder;
	}
	
	/**
	 * Adds the entity before recursing into the children, so the tree built in main yields 1, 2,
	 * 5, 6, 3, 7, 4, 8.
	 */
	private List<E> traverse(Node<E> rootNode, List<E> depthList) {
		if(rootNode == null) {
			return depthList;
		}
		
		totalNodeCount++;
		
		depthList.add(rootNode.getEntity());
		if(rootNode.getChildNodes() == null) {//Last node in current level
			
			return depthList;
		}
		
		for(Node<E> childNode : rootNode.getChildNodes() ) {
			traverse(childNode, depthList);
		}
		
		return depthList;
	}
	
	/**
	 * Same pre-order walk as traverse, but it keeps the Node objects and leaves totalNodeCount
	 * unchanged.
	 */
	private List<Node<E>> traverseAndGetNodes(Node<E> rootNode, List<Node<E>> depthList) {
		if(rootNode == null) {
			return depthList;
		}
		
		depthList.add(rootNode);
		if(rootNode.getChildNodes() == null) {//Last node in current level
			
			return depthList;
		}
		
		for(Node<E> childNode : rootNode.getChildNodes() ) {
			traverseAndGetNodes(childNode, depthList);
		}
		
		return depthList;
	}
	
	
	public String toText(List<E> depthList) {
		
		StringBuilder builder = new StringBuilder();
		
		// When a limit is set, a list of at most limit entries gives an empty string. Otherwise
		// every entity is followed by " <---" and one newline ends the text, so [1, 2] becomes "1
		// <---2 <---" plus a newline.
		if(limit != null) {
			
			//Return empty string if size is not more than limit.
			if(depthList.size() <= limit) {
				return builder.toString();
			}
			
		}
		
		for(E entity : depthList) {
			builder.append(entity + " <---");
		}
		builder.append("\n");
		return builder.toString();
	}
	
	public Integer getTreeDepth() {
		return treeDepth;
	}
	
	public Integer getTotalNodeCount() {
		return totalNodeCount;
	}
	
	
	public static void main(String[] args) {
		Node<Integer> node5 = new Node<Integer>(5,null);
		Node<Integer> node6 = new Node<Integer>(6,null);
		
		Node<Integer> node7 = new Node<Integer>(7,null);
		
		Node<Integer> node8 = new Node<Integer>(8,null);
		
		List<Node<Integer>> node2Children = new ArrayList<Node<Integer>>();
		node2Children.add(node5);
		node2Children.add(node6);
		Node<Integer> node2 = new Node<Integer>(2,node2Children);
		
		List<Node<Integer>> node3Children = new ArrayList<Node<Integer>>();
		node3Children.add(node7);
		Node<Integer> node3 = new Node<Integer>(3,node3Children);
		
		List<Node<Integer>> node4Children = new ArrayList<Node<Integer>>();
		node4Children.add(node8);
		Node<Integer> node4 = new Node<Integer>(4,node4Children);
		
		List<Node<Integer>> node1Children = new ArrayList<Node<Integer>>();
		node1Children.add(node2);
		node1Children.add(node3);
		node1Children.add(node4);
		Node<Integer> node1 = new Node<Integer>(1,node1Children);
		
		
		DepthFirstTraverser<Integer> traverser= new DepthFirstTraverser<Integer>();
		traverser.traverse(node1);
		System.out.println("Tree Depth: "+traverser.getTreeDepth());
		
	}

}
