/*
 * Runs the whole analysis of a loaded heap; analyze calls the phases in a fixed order because
 * later ones read state that earlier ones leave. buildObjectTree fills parent, depth, nodes and
 * the breadth-first order array for every object. computeSizes walks order and allNodes backwards
 * to sum sizes up the tree. findDuplicateStrings records string value arrays that findDuplicates
 * then skips. Every finder reports through addProblem, whose clusters analyze finally copies into
 * the HeapStats.
 */
package com.renvalor.heaphero.superpower.analysis;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JField;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.DupStringStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.stats.ObjHistogram;
import com.renvalor.heaphero.superpower.stats.ProblemKind;
import com.renvalor.heaphero.superpower.stats.objclusters.AccumulatingCluster;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.superpower.util.MiscUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Analyses a heap: builds the object tree (each object attributed to the first path that reaches
 * it from the GC roots, breadth first; Reference.referent does not hold objects), then finds
 * duplicate strings, arrays and objects, inefficient collections and arrays, boxed numbers and
 * objects waiting for finalization, and reads the system properties.
 */
public class TopAnalyzer {
	/**
	 * parent value for an object not yet reached; roots get -1, so any other value means the
	 * object has been placed.
	 */
	private static final int UNVISITED = -2;
	/**
	 * Beyond this depth visitChild stops adding tree nodes and deeper objects share their parent's
	 * node, which bounds the node count.
	 */
	private static final int MAX_DEPTH = 128;
	private static final String FINALIZATION = "Objects waiting for finalization";
	private static final Set<String> COLLECTIONS = Set.of("java.util.ArrayList", "java.util.Vector", "java.util.HashMap",
			"java.util.Hashtable", "java.util.concurrent.ConcurrentHashMap", "java.util.WeakHashMap", "java.util.HashSet",
			"java.util.IdentityHashMap");

	private final Heap heap;
	private final Flags flags;
	/**
	 * Written by analyze and read by getProgressPercentage; volatile so another thread can poll it
	 * while analyze runs.
	 */
	private volatile int progress;
	private HeapStats hs;
	/**
	 * parent, depth and nodes are indexed by object table index; parent holds the index of the
	 * referrer that first reached the object, or -1 for a root.
	 */
	private int[] parent;
	private int[] depth;
	private ObjTreeNode[] nodes;
	/**
	 * Queue and visit order in one: head is the next to process and tail the next free slot; since
	 * parent is set on enqueue, each object enters once and n slots suffice.
	 */
	private int[] order;
	private int head, tail;
	/**
	 * Every tree node in creation order; a child is always created after its parent, so a backward
	 * walk meets children first.
	 */
	private final List<ObjTreeNode> allNodes = new ArrayList<>();
	/**
	 * Root nodes keyed by description plus class id, in insertion order, so objects of one class
	 * held the same way share one root.
	 */
	private final Map<String, ObjTreeNode.GCRoot> roots = new LinkedHashMap<>();
	/**
	 * Each root's list is the one newRoot passed to its constructor, so adding records here fills
	 * the root itself.
	 */
	private final Map<ObjTreeNode.GCRoot, List<HeapGCRoot>> rootRecords = new IdentityHashMap<>();
	private final Map<JClass, int[]> refFields = new IdentityHashMap<>();
	/**
	 * Problem kind, then holding tree node, then class of the problem object, lead to one cluster.
	 */
	private final Map<ProblemKind, Map<ObjTreeNode, Map<JClass, AccumulatingCluster>>> clusterMaps = new EnumMap<>(ProblemKind.class);
	/**
	 * Object table indexes of string value arrays, filled by findDuplicateStrings and read by
	 * findDuplicates.
	 */
	private final Set<Integer> stringValueArrays = new HashSet<>();
	/**
	 * Per-class length in bytes of instance field data in the dump, cached by instanceBytes.
	 */
	private final Map<JClass, Integer> instanceLengths = new IdentityHashMap<>();

	public TopAnalyzer(Heap heap, Flags flags) {
		this.heap = heap;
		this.flags = flags;
	}

	public int getProgressPercentage() {
		return progress;
	}

	public HeapStats analyze() {
		hs = new HeapStats(heap, flags);
		buildObjectTree();
		progress = 40;
		computeSizes();
		progress = 50;
		findDuplicateStrings();
		progress = 60;
		findDuplicates();
		progress = 75;
		findBadContainers();
		progress = 90;
		findBoxedNumbers();
		readSystemProperties();
		// Flattens the per-holder maps into one list per problem kind; order within a list follows
		// identity-map iteration, which has no fixed order.
		clusterMaps.forEach((kind, byNode) -> {
			List<AccumulatingCluster> list = new ArrayList<>();
			byNode.values().forEach(m -> list.addAll(m.values()));
			hs.clusters.put(kind, list);
		});
		List<ClassStats> histogram = new ArrayList<>();
		for (JClass c : heap.classes) {
			// Classes with no instances are left out of the histogram.
			if (c.getClassStats().numInstances > 0) {
				histogram.add(c.getClassStats());
			}
		}
		hs.objHistogram = new ObjHistogram(histogram);
		// The tree arrays are handed to HeapStats as they are.
		hs.objNodes = nodes;
		hs.parentIdx = parent;
		progress = 100;
		return hs;
	}

	private void buildObjectTree() {
		int n = heap.numObjects();
		parent = new int[n];
		Arrays.fill(parent, UNVISITED);
		depth = new int[n];
		nodes = new ObjTreeNode[n];
		order = new int[n];
		// Static fields are visited first, so an object held both by a static and by a GC root
		// record is attributed to the static.
		for (JClass c : heap.classes) {
			JField[] statics = c.getStaticFields();
			JThing[] values = c.getStaticFieldValues();
			for (int i = 0; i < statics.length; i++) {
				if (values[i] instanceof JObject) {
					int idx = heap.getObjTableIdx(((JObject) values[i]).id);
					// Each static root gets a STICKY_CLASS record naming the declaring class and a
					// description naming the field.
					visitRoot(idx, "static " + c.humanFriendlyName + "." + statics[i].name, new HeapGCRoot(HeapGCRoot.RootType.STICKY_CLASS, c.id));
				}
			}
		}
		for (HeapGCRoot r : heap.gcRoots) {
			visitRoot(heap.getObjTableIdx(r.objId), r.getDescription(heap), r);
		}
		// Everything reachable from statics and GC roots is placed before finalizer referents and
		// unreachable objects are considered.
		processQueue();
		if (heap.classes.stream().anyMatch(c -> c.finalizerHandler != null)) {
			// Only the first class that has a finalizer handler is used.
			JClass finalizerClass = heap.classes.stream().filter(c -> c.finalizerHandler != null).findFirst().get();
			ObjTreeNode.GCRoot root = null;
			for (JObject referent : finalizerClass.finalizerHandler.getUnfinalizedObjects(heap)) {
				int idx = heap.getObjTableIdx(referent.id);
				// Referents already reached from a real root keep that place; only otherwise
				// unreached ones join the finalization root.
				if (parent[idx] != UNVISITED) {
					continue;
				}
				// The finalization root is created lazily, so unfinalizedObjRoots stays empty when
				// no referent is left over.
				if (root == null) {
					root = newRoot(FINALIZATION, finalizerClass);
					hs.unfinalizedObjRoots.add(root);
				}
				rootRecords.get(root).add(new HeapGCRoot(HeapGCRoot.RootType.UNKNOWN, referent.id));
				ObjTreeNode.GCRoot r = root;
				// Referents are grouped under one "referent" Field child per class, keyed by
				// classListIdx, and enqueued at depth 0 with parent -1.
				enqueue(idx, -1, 0, root.getOrAddChild(referent.clazz.classListIdx, () -> addNode(new ObjTreeNode.Field(r, finalizerClass, "referent", referent.clazz))));
			}
			processQueue();
		}
		// Each object still unvisited becomes a root under the UNREACHABLE description and is
		// processed at once, so its unreached subgraph hangs from it; objects it reaches are
		// skipped later by visitRoot.
		for (int i = 0; i < n; i++) {
			visitRoot(i, ObjTreeNode.GCRoot.UNREACHABLE, new HeapGCRoot(HeapGCRoot.RootType.UNKNOWN, heap.getObjectForObjTableIdx(i).id));
			processQueue();
		}
	}

	private ObjTreeNode.GCRoot newRoot(String description, JClass clazz) {
		List<HeapGCRoot> records = new ArrayList<>();
		ObjTreeNode.GCRoot root = new ObjTreeNode.GCRoot(description, clazz, records);
		rootRecords.put(root, records);
		addNode(root);
		return root;
	}

	private void visitRoot(int idx, String description, HeapGCRoot record) {
		// A negative idx means the id is not in the object table; visited objects keep their first
		// attribution.
		if (idx < 0 || parent[idx] != UNVISITED) {
			return;
		}
		JClass clazz = heap.getObjectForObjTableIdx(idx).clazz;
		// Description "static Foo.bar" with class id 42 gives the key "static Foo.bar/42", shared
		// by every object of that class reached that way.
		ObjTreeNode.GCRoot root = roots.computeIfAbsent(description + "/" + clazz.id, k -> newRoot(description, clazz));
		rootRecords.get(root).add(record);
		enqueue(idx, -1, 0, root);
	}

	private ObjTreeNode addNode(ObjTreeNode node) {
		allNodes.add(node);
		return node;
	}

	private void enqueue(int idx, int parentIdx, int d, ObjTreeNode node) {
		parent[idx] = parentIdx;
		depth[idx] = d;
		nodes[idx] = node;
		order[tail++] = idx;
	}

	private void processQueue() {
		// Children are appended at tail while head advances, so the loop drains objects enqueued
		// during it in breadth-first order.
		while (head < tail) {
			int idx = order[head++];
			JObject obj = heap.getObjectForObjTableIdx(idx);
			if (obj.isArray()) {
				if (!obj.isPrimitiveArray()) {
					for (int i = 0; i < obj.getLength(); i++) {
						visitChild(idx, obj, obj.readElement(i), null);
					}
				}
			} else {
				for (int f : refFieldIdxs(obj.clazz)) {
					// Field indexes come from refFieldIdxs, so a Reference's referent field is
					// never followed.
					visitChild(idx, obj, obj.readField(f), obj.clazz.getDefinedInstanceField(f).name);
				}
			}
		}
	}

	private void visitChild(int parentIdx, JObject referrer, long ref, String fieldName) {
		// A zero reference is null; an id missing from the table gives a negative index, and both
		// are skipped.
		int idx = ref == 0 ? -1 : heap.getObjTableIdx(ref);
		if (idx < 0 || parent[idx] != UNVISITED) {
			return;
		}
		JClass clazz = heap.getObjectForObjTableIdx(idx).clazz;
		ObjTreeNode pnode = nodes[parentIdx];
		ObjTreeNode node = pnode;
		// Below MAX_DEPTH the child gets a node keyed by field and class; deeper, it joins its
		// parent's node.
		if (depth[parentIdx] < MAX_DEPTH) {
			// Field hash 5 and class index 7 give (5 << 32) | 7; array elements use the class
			// index alone, so all elements of one class under a node share a child.
			long key = fieldName == null ? clazz.classListIdx : ((long) (fieldName.hashCode() & 0x7fffffff) << 32) | clazz.classListIdx;
			node = pnode.getOrAddChild(key, () -> addNode(fieldName == null ? new ObjTreeNode.ArrayElement(pnode, referrer.clazz, clazz)
					: new ObjTreeNode.Field(pnode, referrer.clazz, fieldName, clazz)));
		}
		// Depth counts real hops even past MAX_DEPTH, so deeper objects keep sharing their
		// parent's node.
		enqueue(idx, parentIdx, depth[parentIdx] + 1, node);
	}

	/** Reference fields of a class, without the referent of java.lang.ref.Reference subclasses. */
	private int[] refFieldIdxs(JClass clazz) {
		// Computed once per class and cached in refFields.
		return refFields.computeIfAbsent(clazz, c -> {
			boolean isReference = false;
			// Walks the whole superclass chain, so any subclass of java.lang.ref.Reference counts.
			for (JClass s = c; s != null; s = s.superclass) {
				isReference |= s.name.equals("java.lang.ref.Reference");
			}
			JField[] fields = c.getDefinedInstanceFields();
			int[] result = new int[fields.length];
			int n = 0;
			for (int i = 0; i < fields.length; i++) {
				if (fields[i].isReference() && !(isReference && fields[i].name.equals("referent"))) {
					result[n++] = i;
				}
			}
			// Keeps only the n reference field indexes found.
			return Arrays.copyOf(result, n);
		});
	}

	/**
	 * Object, node and per-class sizes; a class's implementation-inclusive size adds the arrays
	 * and same-outer-class objects its instances alone hold (a HashMap's table and entries).
	 */
	private void computeSizes() {
		int n = heap.numObjects();
		long[] impl = new long[n];
		// Each object's own size adds to its node's count and memory before node totals are rolled
		// up.
		for (int i = 0; i < n; i++) {
			long size = heap.getObjectForObjTableIdx(i).getSize();
			impl[i] = size;
			hs.totalObjSize += size;
			nodes[i].numObjs++;
			nodes[i].retainedMem += size;
		}
		// Reverse breadth-first order handles every child before its parent, so impl nests. A
		// HashMap entry adds to the table array that first reached it, and that array in turn adds
		// to the map.
		for (int k = tail - 1; k >= 0; k--) {
			int i = order[k];
			int p = parent[i];
			// Only the first referrer in the tree counts, so an object reached from two places
			// adds to one owner.
			if (p >= 0 && isImplementationOf(heap.getObjectForObjTableIdx(i).clazz, heap.getObjectForObjTableIdx(p).clazz)) {
				impl[p] += impl[i];
			}
		}
		for (int i = 0; i < n; i++) {
			JClass c = heap.getObjectForObjTableIdx(i).clazz;
			// Objects of JClass.FAKE_CLASS are left out of the per-class totals.
			if (c != JClass.FAKE_CLASS) {
				c.getClassStats().totalImplInclusiveSize.addAndGet(impl[i]);
			}
		}
		// Walking allNodes backwards adds each child's memory to its parent before the parent is
		// added to its own parent.
		for (int k = allNodes.size() - 1; k >= 0; k--) {
			ObjTreeNode node = allNodes.get(k);
			if (node.getParent() != null) {
				node.getParent().retainedMem += node.retainedMem;
			}
		}
		allNodes.forEach(ObjTreeNode::finishChildren);
		hs.sortedAggrRoots = new ArrayList<>(roots.values());
		// Largest retained memory first.
		hs.sortedAggrRoots.sort((a, b) -> Long.compare(b.retainedMem, a.retainedMem));
		for (ObjTreeNode.GCRoot root : hs.unfinalizedObjRoots) {
			hs.unfinalizedObjsRetainedMemory += root.retainedMem;
		}
	}

	private static boolean isImplementationOf(JClass child, JClass owner) {
		// Array children always count; others only when nested ('$' past the first character) in
		// the same outermost class as the owner.
		return child.isArray() || (child.name.indexOf('$') > 0 && outerClassName(child).equals(outerClassName(owner)));
	}

	private static String outerClassName(JClass c) {
		// An object array name such as "[Ljava.util.HashMap$Node;" gives "java.util.HashMap$Node",
		// then "java.util.HashMap"; names not starting with "[L" are used as they are.
		String name = c.name.startsWith("[L") ? c.name.substring(c.name.lastIndexOf('[') + 2, c.name.length() - 1) : c.name;
		int dollar = name.indexOf('$');
		return dollar > 0 ? name.substring(0, dollar) : name;
	}

	private void addProblem(ProblemKind kind, int idx, long ovhd, String sample) {
		// The problem is filed under the node of the object that holds it, or the object's own
		// node for a root, so clusters group waste by where it is held.
		ObjTreeNode holder = parent[idx] >= 0 ? nodes[parent[idx]] : nodes[idx];
		JClass clazz = heap.getObjectForObjTableIdx(idx).clazz;
		// Each (kind, holder, class) triple gets one cluster, which accumulates overhead and
		// sample text.
		clusterMaps.computeIfAbsent(kind, k -> new IdentityHashMap<>()).computeIfAbsent(holder, h -> new IdentityHashMap<>())
				.computeIfAbsent(clazz, c -> new AccumulatingCluster(holder, clazz)).add(ovhd, sample);
	}

	/**
	 * Strings with equal text: every one after the first wastes its own size, plus its value
	 * array when that is not shared with the first.
	 */
	private void findDuplicateStrings() {
		DupStringStats stats = hs.dupStrings;
		Map<String, long[]> groups = new HashMap<>(); // count, first index, overhead, first value array id
		for (int i = 0; i < heap.numObjects(); i++) {
			JObject str = heap.getObjectForObjTableIdx(i);
			if (str.clazz.specialType != JClass.SpecialType.STRING) {
				continue;
			}
			stats.nStrings++;
			String text = heap.stringReader.readString(str);
			long valueId = str.readField(str.clazz.getLastDefinedFieldIdxForName("value"));
			JObject value = heap.getJObject(valueId);
			// Strings whose text or value array cannot be read count in nStrings but join no
			// group.
			if (text == null || value == null) {
				continue;
			}
			// Recorded before grouping, so findDuplicates skips the value array of every readable
			// string, not only of duplicates.
			stringValueArrays.add(heap.getObjTableIdx(valueId));
			long[] group = groups.get(text);
			if (group == null) {
				groups.put(text, new long[] { 1, i, 0, valueId });
				continue;
			}
			// A 24-byte string with its own 56-byte array wastes 80; one sharing the first
			// string's array wastes 24.
			long ovhd = str.getSize() + (valueId != group[3] ? value.getSize() : 0);
			group[0]++;
			group[2] += ovhd;
			stats.dupStringsOvhd += ovhd;
			// Only the copies are filed as problems; the first string with each text is not.
			addProblem(ProblemKind.DUP_STRINGS, i, ovhd, MiscUtils.escapeSpecialsAndAddQuotes(text, 80));
		}
		stats.nUniqueStringValues = groups.size();
		// Only texts seen at least twice are kept, largest waste first.
		groups.values().stream().filter(g -> g[0] > 1).sorted((a, b) -> Long.compare(b[2], a[2]))
				.forEach(g -> stats.dupStrings.add(new DupStringStats.DupString((int) g[0], (int) g[1], g[2])));
	}

	/**
	 * Primitive arrays (other than string values) and other instances with equal contents: the
	 * same class and the same bytes in the dump. Instances of classes without fields, strings and
	 * boxed numbers are left to their own checks.
	 */
	private void findDuplicates() {
		Map<Long, long[]> arrays = new HashMap<>(), objects = new HashMap<>(); // count, first index, overhead
		Map<JClass, DupObjStats.DupObjType> arrayTypes = new LinkedHashMap<>(), objectTypes = new LinkedHashMap<>();
		for (int i = 0; i < heap.numObjects(); i++) {
			JObject obj = heap.getObjectForObjTableIdx(i);
			boolean isArray = obj.isPrimitiveArray();
			// Skipped: empty and string-backing primitive arrays, object arrays, strings, boxed
			// numbers, classes without instance fields and FAKE_CLASS instances.
			if (isArray ? obj.getLength() == 0 || stringValueArrays.contains(i)
					: obj.isArray() || obj.clazz.specialType == JClass.SpecialType.STRING || obj.clazz.boxedNumberSize() > 0
							|| obj.clazz.numDefinedInstanceFields == 0 || obj.clazz == JClass.FAKE_CLASS) {
				continue;
			}
			byte[] data = isArray ? obj.readPrimitiveArrayBytes() : instanceBytes(obj);
			Map<Long, long[]> groups = isArray ? arrays : objects;
			DupObjStats stats = isArray ? hs.dupPrimitiveArrays : hs.dupOtherObjects;
			// One type entry per class in first-seen order, counting all of its objects.
			DupObjStats.DupObjType type = (isArray ? arrayTypes : objectTypes).computeIfAbsent(obj.clazz, DupObjStats.DupObjType::new);
			stats.nObjs++;
			type.nObjs++;
			// Class index in the high 32 bits and a hash of content and length in the low ones:
			// equal content of one class gives equal keys, and the loop below settles collisions.
			long key = ((long) obj.clazz.classListIdx << 32) | ((31 * Arrays.hashCode(data) + data.length) & 0xffffffffL);
			long[] group = groups.get(key);
			// On a key whose first member has other bytes, the next key is tried until a match or
			// a free key; the first member is read from the dump again on each compare.
			while (group != null && !Arrays.equals(data, bytesOf(heap.getObjectForObjTableIdx((int) group[1])))) {
				group = groups.get(++key); // another content with the same hash: the next free key
			}
			if (group == null) {
				// The first object with each content counts as unique and wastes nothing.
				groups.put(key, new long[] { 1, i, 0 });
				stats.nUniqObjs++;
				type.nUniqObjs++;
				continue;
			}
			// Every later copy wastes its whole shallow size.
			long ovhd = obj.getSize();
			group[0]++;
			group[2] += ovhd;
			stats.dupObjsOvhd += ovhd;
			type.ovhd += ovhd;
			addProblem(isArray ? ProblemKind.DUP_PRIMITIVE_ARRAYS : ProblemKind.DUP_OTHER_OBJECTS, i, ovhd, null);
		}
		fillDups(hs.dupPrimitiveArrays, arrays, arrayTypes);
		fillDups(hs.dupOtherObjects, objects, objectTypes);
	}

	private byte[] bytesOf(JObject obj) {
		return obj.isArray() ? obj.readPrimitiveArrayBytes() : instanceBytes(obj);
	}

	private byte[] instanceBytes(JObject obj) {
		// The length sums the in-file sizes of the class's defined instance fields, computed once
		// per class; reading starts at the object's dataPos.
		int length = instanceLengths.computeIfAbsent(obj.clazz, c -> {
			int n = 0;
			for (JField f : c.getDefinedInstanceFields()) {
				n += f.sizeInFile(heap.idSize);
			}
			return n;
		});
		byte[] data = new byte[length];
		heap.hprofFileCache.readBytes(obj.dataPos, data);
		return data;
	}

	private static void fillDups(DupObjStats stats, Map<Long, long[]> groups, Map<JClass, DupObjStats.DupObjType> types) {
		// Only contents seen more than once and types with some waste reach the stats, each sorted
		// by waste, largest first.
		groups.values().stream().filter(g -> g[0] > 1).sorted((a, b) -> Long.compare(b[2], a[2]))
				.forEach(g -> stats.dupObjs.add(new DupObject((int) g[0], (int) g[1], g[2])));
		types.values().stream().filter(t -> t.ovhd > 0).sorted((a, b) -> Long.compare(b.ovhd, a.ovhd)).forEach(stats.dupObjTypes::add);
	}

	private void findBadContainers() {
		Set<Integer> backingMaps = new HashSet<>(); // maps already counted under the collection holding them in "map"
		// A first pass collects maps held in a collection's "map" field, so a HashSet's backing
		// map is judged once, through the set.
		for (int i = 0; i < heap.numObjects(); i++) {
			JObject obj = heap.getObjectForObjTableIdx(i);
			if (!obj.isArray() && isCollection(obj.clazz) && fieldIdx(obj.clazz, "map") >= 0) {
				long ref = obj.readField(fieldIdx(obj.clazz, "map"));
				if (ref != 0) {
					backingMaps.add(heap.getObjTableIdx(ref));
				}
			}
		}
		for (int i = 0; i < heap.numObjects(); i++) {
			JObject obj = heap.getObjectForObjTableIdx(i);
			// Every array is checked; collections are the classes in COLLECTIONS and their
			// subclasses.
			if (obj.isArray()) {
				checkArray(i, obj);
			} else if (isCollection(obj.clazz) && !backingMaps.contains(i)) {
				checkCollection(i, obj);
			}
		}
	}

	private static boolean isCollection(JClass clazz) {
		// Matches when the class or any superclass has a name in COLLECTIONS.
		for (JClass c = clazz; c != null; c = c.superclass) {
			if (COLLECTIONS.contains(c.name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A collection with no elements wastes itself and its storage array; one using at most a
	 * quarter of a storage array of 8 or more slots wastes the unused slots.
	 */
	private void checkCollection(int idx, JObject coll) {
		// Overhead starts as the collection's own size, plus its backing map's size when there is
		// one.
		long ovhd = coll.getSize();
		JObject storage = coll;
		if (fieldIdx(coll.clazz, "map") >= 0) { // HashSet and its kind keep their elements in a map
			storage = heap.getJObject(coll.readField(fieldIdx(coll.clazz, "map")));
			if (storage == null) {
				return;
			}
			ovhd += storage.getSize();
		}
		int sizeIdx = fieldIdx(storage.clazz, "size|elementCount|count|baseCount");
		int arrayIdx = fieldIdx(storage.clazz, "elementData|table");
		// A storage class without a matching size or array field is not counted at all, not even
		// in nObjs.
		if (sizeIdx < 0 || arrayIdx < 0) {
			return;
		}
		long size = storage.readField(sizeIdx);
		JObject array = heap.getJObject(storage.readField(arrayIdx));
		// A null array gives capacity 0.
		int capacity = array == null ? 0 : array.getLength();
		BadContainerStats stats = hs.badCollections;
		stats.nObjs++;
		// Emptiness is judged by the size field alone, whatever the capacity.
		if (size == 0) {
			// capacity > 0 also means array is non-null here.
			ovhd += capacity > 0 ? array.getSize() : 0;
			stats.addBad(coll.clazz, ProblemKind.BadContainer.EMPTY, ovhd);
			addProblem(ProblemKind.BAD_COLLECTIONS, idx, ovhd, "empty");
		} else if (capacity >= 8 && size * 4 <= capacity) {
			// The running overhead is replaced here, so the collection's own size is not counted.
			// Size 2 in 16 slots (2 × 4 ≤ 16) wastes 14 × pointerSize, 112 bytes with 8-byte
			// pointers; size 5 in 16 slots is not reported.
			ovhd = (capacity - size) * heap.pointerSize;
			stats.addBad(coll.clazz, ProblemKind.BadContainer.SMALL, ovhd);
			addProblem(ProblemKind.BAD_COLLECTIONS, idx, ovhd, size + " of " + capacity + " slots used");
		}
	}

	private static int fieldIdx(JClass clazz, String names) {
		// -1 when the class has no such field.
		return clazz.getLastDefinedFieldIdxForNameAsOption(names).orElse(-1);
	}

	/**
	 * Arrays of length 0 or 1 waste their header; arrays of only null/zero elements their whole
	 * size; object arrays with one non-null element all other slots; arrays whose tail (at least
	 * min_trailing_zeroes_percent) or whose elements (at least min_sparse_zeroes_percent) are
	 * null/zero the slots of those elements.
	 */
	private void checkArray(int idx, JObject array) {
		boolean primitive = array.isPrimitiveArray();
		// Object arrays of FAKE_CLASS are skipped before they are counted.
		if (!primitive && array.clazz == JClass.FAKE_CLASS) {
			return;
		}
		BadContainerStats stats = primitive ? hs.badPrimitiveArrays : hs.badObjArrays;
		ProblemKind problem = primitive ? ProblemKind.BAD_PRIMITIVE_ARRAYS : ProblemKind.BAD_OBJ_ARRAYS;
		stats.nObjs++;
		int length = array.getLength();
		int elementSize = array.elementSize();
		long size = array.getSize();
		ProblemKind.BadContainer kind = null;
		long ovhd = 0;
		int zeroes = 0, trailing = 0;
		// Cases are tried in order and the first match wins, so an array is reported under one
		// kind at most.
		if (length == 0) {
			kind = ProblemKind.BadContainer.LEN_ZERO;
			ovhd = size;
		} else if (length == 1) {
			kind = ProblemKind.BadContainer.LEN_ONE;
			// Length one wastes everything except the single slot.
			ovhd = size - elementSize;
		} else {
			byte[] bytes = primitive ? array.readPrimitiveArrayBytes() : null;
			for (int i = 0; i < length; i++) {
				// A primitive element is zero when all its bytes are zero; an object element when
				// its reference is null.
				boolean zero = primitive ? isZero(bytes, i * elementSize, elementSize) : array.readElement(i) == 0;
				zeroes += zero ? 1 : 0;
				// trailing resets at each non-zero element, so after the loop it is the run of
				// zeroes that ends the array.
				trailing = zero ? trailing + 1 : 0;
			}
			if (zeroes == length) {
				kind = ProblemKind.BadContainer.EMPTY;
				ovhd = size;
			} else if (!primitive && zeroes == length - 1) {
				kind = ProblemKind.BadContainer.SINGLE_ELEM;
				ovhd = (long) zeroes * elementSize;
			} else if (trailing * 100.0 >= length * flags.minTrailingZeroesPercent) {
				kind = ProblemKind.BadContainer.TRAIL_ZEROES;
				ovhd = (long) trailing * elementSize;
			} else if (zeroes * 100.0 >= length * flags.minSparseZeroesPercent) {
				kind = ProblemKind.BadContainer.SPARSE;
				ovhd = (long) zeroes * elementSize;
			}
		}
		if (kind != null) {
			stats.addBad(array.clazz, kind, ovhd);
			// The sample reads like "trail_zeroes, length 10".
			addProblem(problem, idx, ovhd, kind.name().toLowerCase() + ", length " + length);
		}
	}

	private static boolean isZero(byte[] bytes, int from, int len) {
		for (int i = from; i < from + len; i++) {
			if (bytes[i] != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A boxed number wastes its size less the size of the value it holds.
	 */
	private void findBoxedNumbers() {
		Map<JClass, ClassStats> byType = new LinkedHashMap<>();
		for (int i = 0; i < heap.numObjects(); i++) {
			JObject obj = heap.getObjectForObjTableIdx(i);
			// boxedNumberSize gives the bytes of the held value, or 0 for other classes; arrays
			// are skipped.
			int valueSize = obj.isArray() ? 0 : obj.clazz.boxedNumberSize();
			if (valueSize == 0) {
				continue;
			}
			// A 16-byte object holding a 4-byte value wastes 12.
			long ovhd = obj.getSize() - valueSize;
			// These ClassStats belong to this section and are separate from each class's own
			// getClassStats.
			ClassStats cs = byType.computeIfAbsent(obj.clazz, ClassStats::new);
			cs.numInstances++;
			cs.totalShallowInstanceSize += obj.getSize();
			cs.ovhd += ovhd;
			hs.boxedNumbers.nObjs++;
			hs.boxedNumbers.ovhd += ovhd;
			addProblem(ProblemKind.BOXED_NUMBERS, i, ovhd, obj.valueAsString());
		}
		// Types ordered by waste, largest first.
		byType.values().stream().sorted((a, b) -> Long.compare(b.ovhd, a.ovhd)).forEach(hs.boxedNumbers.boxedNumByType::add);
	}

	/** System.props: a Properties object (a Hashtable, or holding a ConcurrentHashMap in "map"). */
	private void readSystemProperties() {
		for (JClass c : heap.classes) {
			if (!c.name.equals("java.lang.System")) {
				continue;
			}
			for (int i = 0; i < c.getStaticFields().length; i++) {
				if (c.getStaticFields()[i].name.equals("props") && c.getStaticFieldValues()[i] instanceof JObject) {
					JObject props = (JObject) c.getStaticFieldValues()[i];
					int mapIdx = fieldIdx(props.clazz, "map");
					// A Properties object with a "map" field is read through that map; otherwise
					// the object itself is read as a table-based map.
					readMap(mapIdx >= 0 ? heap.getJObject(props.readField(mapIdx)) : props, hs.systemProperties);
				}
			}
		}
	}

	private void readMap(JObject map, Map<String, String> out) {
		int tableIdx = map == null ? -1 : fieldIdx(map.clazz, "table");
		JObject table = tableIdx < 0 ? null : heap.getJObject(map.readField(tableIdx));
		// A missing map, table field or table, or a primitive table, yields nothing.
		if (table == null || table.isPrimitiveArray()) {
			return;
		}
		for (int i = 0; i < table.getLength(); i++) {
			int guard = 0;
			// Each bucket's chain is walked through "next"; guard caps a chain at 10000 entries so
			// a cycle cannot loop forever.
			for (JObject e = heap.getJObject(table.readElement(i)); e != null && guard++ < 10000; ) {
				int keyIdx = fieldIdx(e.clazz, "key"), valIdx = fieldIdx(e.clazz, "val|value"), nextIdx = fieldIdx(e.clazz, "next");
				// An entry class without a key or value field ends that bucket's walk.
				if (keyIdx < 0 || valIdx < 0) {
					break;
				}
				JObject key = heap.getJObject(e.readField(keyIdx)), value = heap.getJObject(e.readField(valIdx));
				// Only String keys with String values are kept; a later entry with the same key
				// overwrites an earlier one.
				if (key != null && value != null && key.clazz.specialType == JClass.SpecialType.STRING && value.clazz.specialType == JClass.SpecialType.STRING) {
					out.put(heap.stringReader.readString(key), heap.stringReader.readString(value));
				}
				// Without a next field only the bucket's first entry is read.
				e = nextIdx < 0 ? null : heap.getJObject(e.readField(nextIdx));
			}
		}
	}
}
