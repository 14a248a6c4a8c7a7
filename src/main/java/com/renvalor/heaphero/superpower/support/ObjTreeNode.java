package com.renvalor.heaphero.superpower.support;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.util.JFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A node of the aggregated object tree: all objects of one class reached from the same parent
 * node in the same way (through the same field, as array elements, or straight from a GC root).
 * retainedMem is the size of the objects of this node and of all nodes below it.
 */
public abstract class ObjTreeNode {
	public static final ObjTreeNode[] NO_CHILDREN = new ObjTreeNode[0];

	protected final ObjTreeNode parent;
	public final JClass clazz;
	public long retainedMem;
	public int numObjs;
	private ObjTreeNode[] children = NO_CHILDREN;
	private Map<Long, ObjTreeNode> childMap;

	protected ObjTreeNode(ObjTreeNode parent, JClass clazz) {
		this.parent = parent;
		this.clazz = clazz;
	}

	public ObjTreeNode getParent() {
		return parent;
	}

	public ObjTreeNode[] getChildren() {
		return children;
	}

	public GCRoot getGCRoot() {
		ObjTreeNode n = this;
		while (!(n instanceof GCRoot)) {
			n = n.parent;
		}
		return (GCRoot) n;
	}

	public long getRetainedMemForAllGens() {
		return retainedMem;
	}

	/** How the objects of this node are held, and their class, e.g. "ArrayList.elementData -> Object[]". */
	public abstract String getName(Heap heap);

	protected abstract ObjTreeNode copyWithParent(ObjTreeNode newParent);

	public String getNameAndNums(Heap heap, JFormatter f) {
		return getName(heap) + " " + BytesFormatter.toStringInputInBytes(retainedMem) + " (" + f.percentText(retainedMem) + "), " + numObjs
				+ (numObjs == 1 ? " object" : " objects");
	}

	/** Names of this node and of its parents up to the GC root, this node first. */
	public List<String> getReverseChain(Heap heap, JFormatter f) {
		List<String> chain = new ArrayList<>();
		for (ObjTreeNode n = this; n != null; n = n.parent) {
			chain.add(n.getName(heap));
		}
		return chain;
	}

	/** A copy of this node and its parents that ends at the given root instead. */
	public ObjTreeNode cloneReverseChainWithNewRoot(GCRoot root) {
		return this instanceof GCRoot ? root : copyWithParent(parent.cloneReverseChainWithNewRoot(root));
	}

	/** The child for (key, clazz), made by factory on first use. */
	public ObjTreeNode getOrAddChild(long key, java.util.function.Supplier<ObjTreeNode> factory) {
		if (childMap == null) {
			childMap = new HashMap<>();
		}
		return childMap.computeIfAbsent(key, k -> factory.get());
	}

	/** Turns the child map into the children array, largest first; call when sizes are final. */
	public void finishChildren() {
		if (childMap != null) {
			children = childMap.values().toArray(NO_CHILDREN);
			java.util.Arrays.sort(children, (a, b) -> Long.compare(b.retainedMem, a.retainedMem));
			childMap = null;
		}
	}

	protected static String name(JClass c) {
		return c != null ? c.humanFriendlyName : "?";
	}

	/**
	 * Objects held in an instance field (or a static field, when the referrer is the class itself).
	 */
	public static class Field extends ObjTreeNode {
		public final JClass referrer;
		public final String fieldName;

		public Field(ObjTreeNode parent, JClass referrer, String fieldName, JClass clazz) {
			super(parent, clazz);
			this.referrer = referrer;
			this.fieldName = fieldName;
		}

		@Override
		public String getName(Heap heap) {
			return name(referrer) + "." + fieldName + " -> " + name(clazz);
		}

		@Override
		protected ObjTreeNode copyWithParent(ObjTreeNode newParent) {
			return new Field(newParent, referrer, fieldName, clazz);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Field && ((Field) o).referrer == referrer && ((Field) o).clazz == clazz && ((Field) o).fieldName.equals(fieldName);
		}

		@Override
		public int hashCode() {
			return Objects.hash(name(referrer), fieldName, name(clazz));
		}
	}

	/**
	 * Objects held as elements of arrays.
	 */
	public static class ArrayElement extends ObjTreeNode {
		public final JClass arrayClass;

		public ArrayElement(ObjTreeNode parent, JClass arrayClass, JClass clazz) {
			super(parent, clazz);
			this.arrayClass = arrayClass;
		}

		@Override
		public String getName(Heap heap) {
			return name(arrayClass) + " element -> " + name(clazz);
		}

		@Override
		protected ObjTreeNode copyWithParent(ObjTreeNode newParent) {
			return new ArrayElement(newParent, arrayClass, clazz);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof ArrayElement && ((ArrayElement) o).arrayClass == arrayClass && ((ArrayElement) o).clazz == clazz;
		}

		@Override
		public int hashCode() {
			return Objects.hash(name(arrayClass), name(clazz));
		}
	}

	/**
	 * Objects held straight by GC roots of one kind (or a static field, or no root at all for
	 * garbage).
	 */
	public static class GCRoot extends ObjTreeNode {
		public static final String UNREACHABLE = "Unreachable (garbage) objects";

		public final String description;
		private final List<HeapGCRoot> heapRoots;

		public GCRoot(String description, JClass clazz, List<HeapGCRoot> heapRoots) {
			super(null, clazz);
			this.description = description;
			this.heapRoots = heapRoots;
		}

		public static GCRoot create(ArrayList<HeapGCRoot> heapRoots, Heap heap) {
			HeapGCRoot first = heapRoots.get(0);
			String description = heapRoots.size() + " GC roots like: " + first.getDescription(heap);
			return new GCRoot(description, heap.getObjectForId(first.objId) == null ? null : heap.getObjectForId(first.objId).getClazz(), heapRoots);
		}

		public boolean isUnreachable() {
			return description.startsWith(UNREACHABLE);
		}

		public HeapGCRoot getFirstHeapGCRoot() {
			return heapRoots.get(0);
		}

		public void addHeapRootsToList(ArrayList<HeapGCRoot> list) {
			list.addAll(heapRoots);
		}

		@Override
		public String getName(Heap heap) {
			return description + " -> " + name(clazz);
		}

		@Override
		protected ObjTreeNode copyWithParent(ObjTreeNode newParent) {
			return this;
		}
	}
}
