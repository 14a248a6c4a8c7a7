package com.renvalor.heaphero.superpower.dump.objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The dumped heap: its classes, its objects (in the object table, in file order), GC roots and
 * thread stacks, and the memory layout of the dumped JVM.
 */
public class Heap {
	public final int idSize;
	/** Size of a reference inside an object of the dumped JVM (4 with compressed references). */
	public int pointerSize;
	public int objHeaderSize;
	public int arrayHeaderSize;
	public int objAlignment = 8;

	public final Map<Long, JClass> classIdToJClass = new HashMap<>();
	public final List<JClass> classes = new ArrayList<>();
	public JClass javaLangClass;
	public final List<HeapGCRoot> gcRoots = new ArrayList<>();
	/** Thread serial number to that thread's stack. */
	public final Map<Integer, ThreadStack> threadStacksTable = new LinkedHashMap<>();
	public final StringReader stringReader = new StringReader(this);
	public final HprofFileCache hprofFileCache;

	private final ArrayList<JObject> objTable = new ArrayList<>();
	private final IdIndex idToIdx = new IdIndex();
	private final Map<JClass, int[]> fieldOffsets = new IdentityHashMap<>();

	public Heap(HprofFileCache hprofFileCache, int idSize) {
		this.hprofFileCache = hprofFileCache;
		this.idSize = idSize;
	}

	public static long getAlignedObjectSize(long size, int alignment) {
		return (size + alignment - 1) / alignment * alignment;
	}

	public void addObject(JObject obj) {
		idToIdx.put(obj.id, objTable.size());
		objTable.add(obj);
	}

	/**
	 * Object id to object table index, open addressing over plain arrays (ids are never 0).
	 */
	private static final class IdIndex {
		private long[] keys = new long[1 << 16];
		private int[] values = new int[1 << 16];
		private int size;

		private int slot(long key, long[] table) {
			int mask = table.length - 1;
			long h = key * 0x9E3779B97F4A7C15L;
			int i = (int) (h ^ (h >>> 32)) & mask;
			while (table[i] != 0 && table[i] != key) {
				i = (i + 1) & mask;
			}
			return i;
		}

		void put(long key, int value) {
			if (size * 2 >= keys.length) {
				long[] oldKeys = keys;
				int[] oldValues = values;
				keys = new long[oldKeys.length * 2];
				values = new int[oldKeys.length * 2];
				for (int i = 0; i < oldKeys.length; i++) {
					if (oldKeys[i] != 0) {
						int j = slot(oldKeys[i], keys);
						keys[j] = oldKeys[i];
						values[j] = oldValues[i];
					}
				}
			}
			int i = slot(key, keys);
			size += keys[i] == 0 ? 1 : 0;
			keys[i] = key;
			values[i] = value;
		}

		int get(long key) {
			int i = slot(key, keys);
			return keys[i] == key && key != 0 ? values[i] : -1;
		}
	}

	public int numObjects() {
		return objTable.size();
	}

	public JObject getObjectForObjTableIdx(int idx) {
		return objTable.get(idx);
	}

	/** -1 when no object has this id. */
	public int getObjTableIdx(long id) {
		return idToIdx.get(id);
	}

	/** The class or object with this id; null for 0 or an id the dump lacks. */
	public JHeapObject getObjectForId(long id) {
		if (id == 0) {
			return null;
		}
		JClass clazz = classIdToJClass.get(id);
		if (clazz != null) {
			return clazz;
		}
		int idx = idToIdx.get(id);
		return idx < 0 ? null : objTable.get(idx);
	}

	/** The object with this id when it is an instance or array, else null. */
	public JObject getJObject(long id) {
		JHeapObject o = getObjectForId(id);
		return o instanceof JObject ? (JObject) o : null;
	}

	long readFieldValue(JObject obj, int idx) {
		int[] offsets = fieldOffsets.computeIfAbsent(obj.clazz, this::computeFieldOffsets);
		JField field = obj.clazz.getDefinedInstanceField(idx);
		long pos = obj.dataPos + offsets[idx];
		return field.isReference() ? hprofFileCache.readId(pos, idSize) : readPrimitive(pos, com.renvalor.heaphero.superpower.support.JTypes.hprofTypeToSigId(field.hprofType));
	}

	long readPrimitive(long pos, int sigId) {
		switch (sigId) {
			case 0: return hprofFileCache.readU1(pos);
			case 1: return (byte) hprofFileCache.readU1(pos);
			case 2: return hprofFileCache.readU2(pos);
			case 3: return (short) hprofFileCache.readU2(pos);
			case 4:
			case 6: return hprofFileCache.readInt(pos);
			default: return hprofFileCache.readLong(pos);
		}
	}

	/**
	 * File offsets of the defined instance fields. The dump writes a class's own fields first and
	 * then those of each superclass, while defined field indexes start with the topmost superclass.
	 */
	private int[] computeFieldOffsets(JClass clazz) {
		int[] offsets = new int[clazz.numDefinedInstanceFields];
		int filePos = 0;
		int idxEnd = offsets.length;
		for (JClass c = clazz; c != null; c = c.superclass) {
			JField[] declared = c.getDeclaredInstanceFields();
			int idxStart = idxEnd - declared.length;
			for (int i = 0; i < declared.length; i++) {
				offsets[idxStart + i] = filePos;
				filePos += declared[i].sizeInFile(idSize);
			}
			idxEnd = idxStart;
		}
		return offsets;
	}

	/** Fills the field offsets of every class, so that reads need no locking afterwards. */
	public synchronized void prepareFieldOffsets() {
		for (JClass c : classes) {
			fieldOffsets.computeIfAbsent(c, this::computeFieldOffsets);
		}
	}

	public String getObjLayoutReport() {
		return "Object layout: " + idSize + "-byte ids in the dump, " + pointerSize + "-byte references ("
				+ (pointerSize == 4 ? "compressed" : "uncompressed") + "), object header " + objHeaderSize
				+ " bytes, array header " + arrayHeaderSize + " bytes, alignment " + objAlignment + " bytes. "
				+ classes.size() + " classes, " + objTable.size() + " objects, " + gcRoots.size() + " GC roots, "
				+ threadStacksTable.size() + " threads.";
	}
}
