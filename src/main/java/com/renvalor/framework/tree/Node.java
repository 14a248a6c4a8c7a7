/*
 * Generic tree node holding an entity, a parent link, child and shadow-child lists, and an id,
 * level, retained size and same-type count. addChildNode and addShadowChildNode set each child's
 * parent, and the upward walks (isGrandChild, isfoundBelowMe, getAllParents, printParentChain)
 * depend on that link. setChildNodes sets no parents. Deep copies come from clone, text output and
 * membership checks go through DepthFirstTraverser, and compareTo orders nodes by a count from
 * ThreadUtil.
 */
package com.renvalor.framework.tree;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ThreadUtil;
import com.renvalor.lessbytes.entity.MemoryUnit;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Node<E> implements Comparable {
	
	protected static final Logger s_logger = LogManager.getLogger(Node.class);
	
	protected E entity;
	protected Node<E> parentNode;
	protected List<Node<E>> childNodes;
	/**
	 * Kept apart from childNodes, because traversals, clone and toString read only childNodes.
	 */
	protected List<Node<E>> shadowChildNodes;
	protected Integer id;
	protected Integer level;
	protected long retainedSize;
	protected int sameTypeNodeCount;
	
	@Override
	public Node<E> clone() {
		try {
			
			Node<E> node = cloneWithOutChildren();
			
			if(childNodes != null) {
				for(Node<E> child :  childNodes) {
					node.addChildNode(child.clone());
				}
			}
			
			return node;
		} catch (Exception e) {
			s_logger.error("Failed to clone the node: " + ExceptionUtil.getDetails(e));
			return null;
		}
		
	}
	
	/**
	 * Shares the entity and parent with this node and copies id and level, but starts with no
	 * children or shadow children, a retained size of 0 and a same-type count of 0.
	 */
	public Node<E> cloneWithOutChildren() {
		try {
			
			Node<E> node = new Node<E>();
			node.entity = this.entity;
			node.parentNode = this.parentNode;
			node.id = this.id;
			node.level = this.level;
			node.retainedSize = 0;
			node.childNodes = null;
			node.shadowChildNodes = null;
			return node;
		} catch (Exception e) {
			s_logger.error("Failed to cloneWithoutChildren: " + ExceptionUtil.getDetails(e));
			return null;
		}
		
	}
	
	public void addRetainedSize(long sz) {
		retainedSize += sz;
	}
	
	public void incrementSameTypeNodeCount() {
		sameTypeNodeCount += 1;
	}
	
	public void removeChildNodes() {
		childNodes = null;
	}
	
	//Holds FT node marked as dead lock
	public static final Node<FThread> DEADLOCK_NODE = new Node<FThread>(new FThread(), null);
	
	public Node() {
		
	}
	
	public Node(E entity) {
		this(entity, null, null);
	}

	public Node(E entity, List<Node<E>> childNodes) {
		this(entity, childNodes, null);
	}
	
	/**
	 * Children passed here are linked back to this node as their parent. A null list leaves
	 * childNodes null, which the traversals treat as a leaf.
	 */
	public Node(E entity, List<Node<E>> childNodes, Integer id) {
		this.entity = entity;
		addChildNodes(childNodes);
		setId(id);
	}
	
	public Node(E entity, List<Node<E>> childNodes, Integer id, Integer level) {
		this(entity, childNodes, id);
		this.level = level;
	}

	/**
	 * Creates the list on first use, so a node that never gets a child keeps childNodes null.
	 */
	public void addChildNode(Node<E> childNode) {
		if (childNodes == null) {
			childNodes = new ArrayList<Node<E>>();
		}
		childNode.parentNode = this;
		childNodes.add(childNode);
	}
	
	public void addShadowChildNode(Node<E> childNode) {
		if (shadowChildNodes == null) {
			shadowChildNodes = new ArrayList<Node<E>>();
		}
		childNode.parentNode = this;
		shadowChildNodes.add(childNode);
	}
	
	public void addChildNodes(Node<E>...children) {
		if(children == null) {
			return;
		}
		for(Node<E> childNode: children) {
			addChildNode(childNode);
		}
	}
	
	public void addChildNodes(List<Node<E>>children) {
		if(children == null) {
			return;
		}
		
		for(Node<E> childNode: children) {
			addChildNode(childNode);
		}
	}

	public E getEntity() {
		return entity;
	}

	public void setEntity(E entity) {
		this.entity = entity;
	}
	


	public List<Node<E>> getChildNodes() {
		return childNodes;
	}

	public void setChildNodes(List<Node<E>> childNodes) {
		this.childNodes = childNodes;
	}

	/**
	 * Returns the first child whose entity equals that of compareTo, or null if none does. Every
	 * child needs a non-null entity for the equals call.
	 */
	public Node<E> findChild(Node<E> compareTo) {
		
		if(childNodes == null ) {
			return null;			
		}
		
		for(Node<E> child : childNodes) {
			if(child.getEntity().equals(compareTo.getEntity())) {
				return child;
			}
		}
		
		return null;
	}

	/**
	 * Walks upward comparing each node's entity with parent's entity, and returns false at a node
	 * without a parent before comparing it. From main, node8.isGrandChild(node1) checks 8, then 4,
	 * then reaches node1, whose parentNode is null, and returns false.
	 */
	public boolean isGrandChild(Node<E> parent) {
		
		if(parentNode == null ) {
			return Boolean.FALSE;			
		}
		
		if(getEntity().equals(parent.getEntity())) {
			return Boolean.TRUE;
		}
		
		return parentNode.isGrandChild(parent);
	}
	
	/**
	 * Unlike isGrandChild, this compares before checking for a parent, so it is true when this
	 * node or any ancestor, the root included, has an equal entity.
	 */
	public boolean isfoundBelowMe(Node<E> entity) {

		if(getEntity().equals(entity.getEntity())) {
			return Boolean.TRUE;
		}
		
		if(parentNode == null ) {
			return Boolean.FALSE;			
		}
		
		return parentNode.isfoundBelowMe(entity);
	}
	
	
	/**
	 * Prints this entity and "<--", then continues upward until it reaches the root or a node
	 * whose entity equals parent's; that node is still printed.
	 */
	public void printParentChain(Node<E> parent) {

		System.out.print(getEntity() + "<--");
		
		if(parentNode == null ) {
			return ;			
		}
		
		if(getEntity().equals(parent.getEntity())) {
			return ;
		}
		
		parentNode.printParentChain(parent);
	}
	
	/**
	 * Adds this node's own entity first, then each ancestor's entity up to the root.
	 */
	public void getAllParents(List<E> allParents) {
		allParents.add(getEntity());
		
		if(parentNode == null ) {
			return ;
		}
	
		parentNode.getAllParents(allParents);
	}
	
	/**
	 * Unlike getAllParents, this leaves the current node out and collects the ancestor nodes
	 * themselves, nearest first.
	 */
	public void getAllNodesAboveMe(List<Node<E>> allParents) {
		
		if(parentNode == null ) {
			return ;
		}
	
		allParents.add(parentNode);
		parentNode.getAllNodesAboveMe(allParents);
	}
	
	public Node<E> getParentNode() {
		return parentNode;
	}

	public void setParentNode(Node<E> parentNode) {
		this.parentNode = parentNode;
	}

	public String toTextString() {
		DepthFirstTraverser<E> traversor = new DepthFirstTraverser<E>();
		List<E> depthFirstList = traversor.traverse(this);
		return traversor.toText(depthFirstList);
	}
	
	//Checks whether the given node's entity is found in this node tree
	public boolean contains(Node<MemoryUnit> object) {
		DepthFirstTraverser<E> traversor = new DepthFirstTraverser<E>();
		List<E> depthFirstList = traversor.traverse(this);
		
		for(E entity : depthFirstList) {
			if(entity.equals(object.getEntity())) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	@Override
	public String toString() {
		return "Node [entity=" + entity + ", childNodesSize="+(childNodes!=null?childNodes.size():0)+", level="+level+", retainedSize="+retainedSize+"]";
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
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
		
		System.out.println("Is Node1 GrandParent of Node8: " + node8.isGrandChild(node1));
		
	}

	@Override
	public int compareTo(Object o) {
		// The other node's count is passed first, so larger counts sort earlier. Any exception,
		// such as a non-Node argument, makes the pair compare as equal.
		try {
			Node oNode = (Node) o;
			int oThreadCount = ThreadUtil.totalNodeCount(oNode);
			int myThreadCount = ThreadUtil.totalNodeCount(this);
			return Integer.compare(oThreadCount, myThreadCount); // descending order of node count
		} catch (Exception e) {
		}
		return 0;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public long getRetainedSize() {
		return retainedSize;
	}

	public void setRetainedSize(long retainedSize) {
		this.retainedSize = retainedSize;
	}

	public int getSameTypeNodeCount() {
		return sameTypeNodeCount;
	}

	public void setSameTypeNodeCount(int sameTypeNodeCount) {
		this.sameTypeNodeCount = sameTypeNodeCount;
	}

	public void setShadowChildNodes(List<Node<E>> shadowChildNodes) {
		this.shadowChildNodes = shadowChildNodes;
	}

	public List<Node<E>> getShadowChildNodes() {
		return shadowChildNodes;
	}
}
