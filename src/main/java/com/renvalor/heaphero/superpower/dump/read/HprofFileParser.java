/*
 * Parses a binary HPROF dump into a Heap in two phases. read() walks the top-level records after
 * the header; each record is a one-byte tag, a four-byte time offset and a four-byte body length.
 * Along the way it fills the maps below with names, class loads, frames, traces and thread roots,
 * turns each CLASS_DUMP sub-record into a RawClass, and appends every instance and array to the
 * heap's object table, keeping its class id in objClassIds. Only after the whole file is read does
 * buildHeap pick the reference size, build the JClass objects and attach each object to its class,
 * so an object's class may appear anywhere in the file. pos and numObjsRead are volatile so
 * another thread can poll progress while read() runs.
 */
package com.renvalor.heaphero.superpower.dump.read;

import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.HprofFileCache;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JField;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.JThing;
import com.renvalor.heaphero.superpower.dump.objects.JUnresolvedObj;
import com.renvalor.heaphero.superpower.dump.objects.ThreadStack;
import com.renvalor.heaphero.superpower.support.JTypes;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a binary HPROF heap dump (format 1.0.1 / 1.0.2) into a Heap. Strings, classes, stack
 * traces and GC roots are read in full; instances and arrays are recorded by their position in the
 * memory-mapped file. A file that is no HPROF dump gives UserErrorUtil.HEAP_PARSING_FAILED, one that
 * ends too early UserErrorUtil.FILE_CORRUPTED.
 */
public class HprofFileParser {
	/**
	 * The character after this prefix must be the version digit '1' or '2'.
	 */
	private static final String HEADER_PREFIX = "JAVA PROFILE 1.0.";

	// top-level record tags
	private static final int UTF8 = 0x01, LOAD_CLASS = 0x02, STACK_FRAME = 0x04, STACK_TRACE = 0x05, HEAP_DUMP = 0x0C,
			HEAP_DUMP_SEGMENT = 0x1C, HEAP_DUMP_END = 0x2C;
	// heap dump sub-record tags
	private static final int ROOT_UNKNOWN = 0xFF, ROOT_JNI_GLOBAL = 0x01, ROOT_JNI_LOCAL = 0x02, ROOT_JAVA_FRAME = 0x03,
			ROOT_NATIVE_STACK = 0x04, ROOT_STICKY_CLASS = 0x05, ROOT_THREAD_BLOCK = 0x06, ROOT_MONITOR_USED = 0x07,
			ROOT_THREAD_OBJECT = 0x08, CLASS_DUMP = 0x20, INSTANCE_DUMP = 0x21, OBJ_ARRAY_DUMP = 0x22, PRIM_ARRAY_DUMP = 0x23;

	private final File file;
	private final Flags flags;
	private HprofFileCache cache;
	/**
	 * Offset of the record or heap sub-record being read; readHeapDump updates it per sub-record,
	 * so progress also moves inside one large segment.
	 */
	private volatile long pos;
	private volatile int numObjsRead;
	private int idSize;
	/**
	 * True between a HEAP_DUMP_SEGMENT and its HEAP_DUMP_END; still true at the end of the file
	 * means the dump was cut off.
	 */
	private boolean inHeapDump;

	/**
	 * UTF8 record id to its text; holds the names of classes, fields, methods and source files.
	 */
	private final Map<Long, String> strings = new HashMap<>();
	/**
	 * Class object id to the string id of its name, from LOAD_CLASS records.
	 */
	private final Map<Long, Long> classNameIds = new HashMap<>();
	/**
	 * Class serial to class object id; stack frames name their class only by serial.
	 */
	private final Map<Integer, Long> classSerialToId = new HashMap<>();
	/**
	 * Frame id to {method name id, source file id, class serial, line}.
	 */
	private final Map<Long, long[]> frames = new HashMap<>();
	private final Map<Integer, long[]> traces = new HashMap<>();
	/**
	 * Thread serial to {thread object id, stack trace serial}, from ROOT_THREAD_OBJECT
	 * sub-records.
	 */
	private final Map<Integer, long[]> threadObjects = new HashMap<>();
	private final List<RawClass> rawClasses = new ArrayList<>();
	/** Class id of each object of the object table; -(sig id + 1) for primitive arrays. */
	private long[] objClassIds = new long[1024];
	/** Data length of each instance, for working out the dumped JVM's reference size. */
	private int[] instanceLengths = new int[1024];

	/**
	 * A class dump kept as raw ids and types until buildHeap, when all names and the reference
	 * size are known.
	 */
	private static class RawClass {
		long id, superId, loaderId;
		int instanceSize;
		long[] staticNameIds, staticValues, fieldNameIds;
		int[] staticTypes, fieldTypes;
	}

	public HprofFileParser(File file, Flags flags) {
		this.file = file;
		this.flags = flags;
	}

	public int getProgressPercentage() {
		// pos as a share of the file size; 0 before the file is opened or for an empty file.
		// Example: pos 50,000,000 of 200,000,000 gives 25.
		return cache == null || cache.size == 0 ? 0 : (int) (pos * 100 / cache.size);
	}

	public int getNumObjsRead() {
		return numObjsRead;
	}

	public String getObjIdMapDebugInfo() {
		return numObjsRead + " objects read, " + rawClasses.size() + " classes, " + strings.size() + " strings";
	}

	/**
	 * Does nothing before read() has opened the file.
	 */
	public void closeFileHandles() {
		if (cache != null) {
			cache.close();
		}
	}

	public Heap read() throws IOException {
		cache = new HprofFileCache(file);
		Heap heap;
		try {
			heap = new Heap(cache, readHeader());
			// A record body starts 9 bytes after its tag. Example: a record at 100 with length 20
			// has its body at 109, and the next record starts at 129.
			while (pos < cache.size) {
				int tag = cache.readU1(pos);
				// The mask reads the length as unsigned, so a body over 2 GB does not turn
				// negative.
				long length = cache.readInt(pos + 5) & 0xffffffffL;
				long body = pos + 9;
				// Turns a record cut off by the end of the file into FILE_CORRUPTED instead of a
				// read past the mapping.
				if (body + length > cache.size) {
					throw new IndexOutOfBoundsException("Record at " + pos + " ends beyond the end of the file");
				}
				readRecord(heap, tag, body, length);
				pos = body + length;
			}
			if (inHeapDump) {
				throw new IndexOutOfBoundsException("the heap dump segments have no end record");
			}
		} catch (IndexOutOfBoundsException e) {
			throw new IllegalStateException(UserErrorUtil.FILE_CORRUPTED + " (" + e.getMessage() + ")", e);
		}
		// Runs outside the try, so an out-of-range read here is not reported as a corrupted file.
		buildHeap(heap);
		return heap;
	}

	/**
	 * Checks the "JAVA PROFILE 1.0.x" header and returns the id size.
	 */
	private int readHeader() {
		// Reads the prefix plus the version digit, 18 bytes, or fewer for a shorter file; a
		// shorter read then fails startsWith or the digit check rather than reading past the end.
		byte[] start = new byte[Math.min(HEADER_PREFIX.length() + 1, (int) Math.min(cache.size, 32))];
		cache.readBytes(0, start);
		String version = new String(start, StandardCharsets.ISO_8859_1);
		if (!version.startsWith(HEADER_PREFIX) || (version.charAt(version.length() - 1) != '1' && version.charAt(version.length() - 1) != '2')) {
			throw new IllegalArgumentException(UserErrorUtil.HEAP_PARSING_FAILED);
		}
		// The 17-character prefix, the digit and a zero byte put the id size at offset 19.
		long headerEnd = HEADER_PREFIX.length() + 2; // version digit and terminating zero
		idSize = cache.readInt(headerEnd);
		if (idSize != 4 && idSize != 8) {
			throw new IllegalArgumentException(UserErrorUtil.HEAP_PARSING_FAILED);
		}
		// Records start at 31: 19 plus the 4-byte id size and the 8-byte time stamp.
		pos = headerEnd + 4 + 8; // id size, time stamp
		return idSize;
	}

	private long id(long at) {
		return cache.readId(at, idSize);
	}

	private void readRecord(Heap heap, int tag, long body, long length) {
		switch (tag) {
			case UTF8:
				// The body is an id followed by the text. Example: with 8-byte ids, a length of 13
				// leaves 5 bytes of UTF-8.
				byte[] text = new byte[(int) (length - idSize)];
				cache.readBytes(body + idSize, text);
				strings.put(id(body), new String(text, StandardCharsets.UTF_8));
				break;
			case LOAD_CLASS:
				// LOAD_CLASS body: u4 class serial, class id at 4, u4 stack trace serial at 4 +
				// idSize, name id at 8 + idSize.
				classSerialToId.put(cache.readInt(body), id(body + 4));
				classNameIds.put(id(body + 4), id(body + 8 + idSize));
				break;
			case STACK_FRAME:
				// Method name id at idSize, then the signature id (not kept), then the source file
				// id at 3 * idSize, then u4 class serial and u4 line.
				frames.put(id(body), new long[] { id(body + idSize), id(body + 3L * idSize), cache.readInt(body + 4L * idSize),
						cache.readInt(body + 4L * idSize + 4) });
				break;
			case STACK_TRACE:
				// STACK_TRACE body: u4 trace serial, u4 thread serial, u4 frame count at 8, then
				// that many frame ids from offset 12.
				int nFrames = cache.readInt(body + 8);
				long[] frameIds = new long[nFrames];
				for (int i = 0; i < nFrames; i++) {
					frameIds[i] = id(body + 12 + (long) i * idSize);
				}
				traces.put(cache.readInt(body), frameIds);
				break;
			// A single HEAP_DUMP record needs no end record, so only segments set inHeapDump.
			case HEAP_DUMP:
				readHeapDump(heap, body, body + length);
				break;
			case HEAP_DUMP_SEGMENT:
				inHeapDump = true;
				readHeapDump(heap, body, body + length);
				break;
			case HEAP_DUMP_END:
				inHeapDump = false;
				break;
			// Other tags are skipped, since read() moves to the next record by the length alone.
			default:
				break;
		}
	}

	/**
	 * Sub-records carry no length, so each case must advance p by its exact size; an unknown tag
	 * cannot be skipped and stops the parse.
	 */
	private void readHeapDump(Heap heap, long p, long end) {
		while (p < end) {
			pos = p;
			int tag = cache.readU1(p++);
			switch (tag) {
				case ROOT_UNKNOWN:
					p = root(heap, HeapGCRoot.RootType.UNKNOWN, p, 0);
					break;
				case ROOT_JNI_GLOBAL:
					p = root(heap, HeapGCRoot.RootType.JNI_GLOBAL, p, idSize);
					break;
				case ROOT_JNI_LOCAL:
					// Each root is an object id; extraBytes skips the fields after it, here the u4
					// thread serial and u4 frame number.
					p = root(heap, HeapGCRoot.RootType.JNI_LOCAL, p, 8);
					break;
				case ROOT_JAVA_FRAME:
					// Body: object id, u4 thread serial, u4 frame depth.
					heap.gcRoots.add(new HeapGCRoot.JavaLocal(id(p), cache.readInt(p + idSize), cache.readInt(p + idSize + 4)));
					p += idSize + 8;
					break;
				case ROOT_NATIVE_STACK:
					p = root(heap, HeapGCRoot.RootType.NATIVE_STACK, p, 4);
					break;
				case ROOT_STICKY_CLASS:
					p = root(heap, HeapGCRoot.RootType.STICKY_CLASS, p, 0);
					break;
				case ROOT_THREAD_BLOCK:
					p = root(heap, HeapGCRoot.RootType.THREAD_BLOCK, p, 4);
					break;
				case ROOT_MONITOR_USED:
					p = root(heap, HeapGCRoot.RootType.MONITOR_USED, p, 0);
					break;
				case ROOT_THREAD_OBJECT:
					// Thread serial at p + idSize and stack trace serial at p + idSize + 4;
					// buildThreadStacks later joins them with the traces.
					threadObjects.put(cache.readInt(p + idSize), new long[] { id(p), cache.readInt(p + idSize + 4) });
					p = root(heap, HeapGCRoot.RootType.THREAD_OBJECT, p, 8);
					break;
				case CLASS_DUMP:
					p = readClassDump(p);
					break;
				case INSTANCE_DUMP: {
					// INSTANCE_DUMP body: id, u4 trace serial, class id at 4 + idSize, u4 byte
					// count at 4 + 2 * idSize, field data at 8 + 2 * idSize. Example: with 8-byte
					// ids and 16 data bytes, the next sub-record starts 40 bytes after p.
					int nBytes = cache.readInt(p + 4 + 2L * idSize);
					addObject(heap, new JObject(heap, id(p), p + 8 + 2L * idSize, JObject.NOT_ARRAY), id(p + 4 + idSize), nBytes);
					p += 8 + 2L * idSize + nBytes;
					break;
				}
				case OBJ_ARRAY_DUMP: {
					// Element count at 4 + idSize, element class id at 8 + idSize, elements at 8 +
					// 2 * idSize; -1 marks it as no instance for compressedReferencesUsed.
					int n = cache.readInt(p + 4 + idSize);
					addObject(heap, new JObject(heap, id(p), p + 8 + 2L * idSize, n), id(p + 8 + idSize), -1);
					p += 8 + 2L * idSize + (long) n * idSize;
					break;
				}
				case PRIM_ARRAY_DUMP: {
					// The element type byte sits at 8 + idSize and the elements start one byte
					// later.
					int n = cache.readInt(p + 4 + idSize);
					int sigId = JTypes.hprofTypeToSigId(cache.readU1(p + 8 + idSize));
					if (sigId < 0) {
						throw new IllegalArgumentException(UserErrorUtil.FILE_CORRUPTED);
					}
					// The class is stored as -(sigId + 1), e.g. -3 for sig id 2, which buildHeap
					// maps back to a primitive array class.
					addObject(heap, new JObject(heap, id(p), p + 9 + idSize, n), -(sigId + 1), -1);
					p += 9 + idSize + (long) n * JTypes.primitiveArrElementSize(sigId);
					break;
				}
				default:
					throw new IllegalArgumentException(UserErrorUtil.FILE_CORRUPTED + " (unknown heap dump record " + tag + " at " + (p - 1) + ")");
			}
		}
	}

	/**
	 * Records a plain root and returns the position after its id and the extraBytes that follow
	 * it.
	 */
	private long root(Heap heap, HeapGCRoot.RootType type, long p, int extraBytes) {
		heap.gcRoots.add(new HeapGCRoot(type, id(p)));
		return p + idSize + extraBytes;
	}

	private void addObject(Heap heap, JObject obj, long classId, int instanceLength) {
		// The slot is taken before heap.addObject, so objClassIds and instanceLengths are indexed
		// like the heap's object table; they double when full, 1024 to 2048 and so on.
		int idx = heap.numObjects();
		if (idx == objClassIds.length) {
			objClassIds = Arrays.copyOf(objClassIds, idx * 2);
			instanceLengths = Arrays.copyOf(instanceLengths, idx * 2);
		}
		objClassIds[idx] = classId;
		instanceLengths[idx] = instanceLength;
		heap.addObject(obj);
		numObjsRead++;
	}

	private long readClassDump(long p) {
		RawClass c = new RawClass();
		c.id = id(p);
		c.superId = id(p + 4 + idSize);
		c.loaderId = id(p + 4 + 2L * idSize);
		// Skips the u4 trace serial, the super and loader ids and four more ids, landing on the u4
		// instance size.
		p += 4 + 7L * idSize;
		c.instanceSize = cache.readInt(p);
		p += 4;
		int constants = cache.readU2(p);
		p += 2;
		// Each constant pool entry is a u2 index, a u1 type and a value; all are skipped.
		for (int i = 0; i < constants; i++) {
			p += 2;
			p += 1 + valueSize(cache.readU1(p));
		}
		int statics = cache.readU2(p);
		p += 2;
		c.staticNameIds = new long[statics];
		c.staticTypes = new int[statics];
		c.staticValues = new long[statics];
		for (int i = 0; i < statics; i++) {
			c.staticNameIds[i] = id(p);
			c.staticTypes[i] = cache.readU1(p + idSize);
			// Only reference statics keep their value; a primitive static stays 0, which buildHeap
			// turns into no value.
			if (c.staticTypes[i] == JTypes.HPROF_OBJECT) {
				c.staticValues[i] = id(p + idSize + 1);
			}
			p += idSize + 1 + valueSize(c.staticTypes[i]);
		}
		int fields = cache.readU2(p);
		p += 2;
		c.fieldNameIds = new long[fields];
		c.fieldTypes = new int[fields];
		// Instance fields carry only name id and type; their values lie in each INSTANCE_DUMP.
		for (int i = 0; i < fields; i++) {
			c.fieldNameIds[i] = id(p);
			c.fieldTypes[i] = cache.readU1(p + idSize);
			p += idSize + 1;
		}
		rawClasses.add(c);
		return p;
	}

	/**
	 * Bytes a value of this HPROF type takes in the file; an unknown type throws, as the rest of
	 * the record could not be located.
	 */
	private int valueSize(int hprofType) {
		if (hprofType == JTypes.HPROF_OBJECT) {
			return idSize;
		}
		int sigId = JTypes.hprofTypeToSigId(hprofType);
		if (sigId < 0) {
			throw new IllegalArgumentException(UserErrorUtil.FILE_CORRUPTED + " (unknown value type " + hprofType + ")");
		}
		return JTypes.primitiveArrElementSize(sigId);
	}

	/**
	 * A name id with no UTF8 record gives "unknown-" plus its hex id.
	 */
	private String string(long id) {
		String s = strings.get(id);
		return s != null ? s : "unknown-" + Long.toHexString(id);
	}

	/**
	 * Turns the raw records into the heap model: layout, classes, object classes, thread stacks.
	 */
	private void buildHeap(Heap heap) {
		// Must come first: JField sizes and array sizes below use heap.pointerSize.
		setLayout(heap);
		Map<String, JClass> byName = new HashMap<>();
		for (RawClass rc : rawClasses) {
			JField[] fields = new JField[rc.fieldNameIds.length];
			for (int i = 0; i < fields.length; i++) {
				fields[i] = new JField(string(rc.fieldNameIds[i]), rc.fieldTypes[i], heap.pointerSize);
			}
			JField[] statics = new JField[rc.staticNameIds.length];
			JThing[] staticValues = new JThing[statics.length];
			for (int i = 0; i < statics.length; i++) {
				statics[i] = new JField(string(rc.staticNameIds[i]), rc.staticTypes[i], heap.pointerSize);
				// A zero reference becomes null; others wait as JUnresolvedObj ids, as objects are
				// not linked to classes yet.
				staticValues[i] = rc.staticValues[i] != 0 ? new JUnresolvedObj(rc.staticValues[i]) : null;
			}
			Long nameId = classNameIds.get(rc.id);
			// Dumps write class names with slashes, e.g. "java/util/HashMap" becomes
			// "java.util.HashMap".
			String name = nameId != null ? string(nameId).replace('/', '.') : "unknown-class-" + Long.toHexString(rc.id);
			JClass clazz = new JClass(rc.id, name, rc.superId, rc.loaderId, fields, statics, staticValues, rc.instanceSize);
			addClass(heap, clazz, byName);
		}
		heap.javaLangClass = byName.get("java.lang.Class");
		JClass[] primitiveArrayClasses = new JClass[JTypes.PRIMITIVE_NAMES.length];
		for (int sigId = 0; sigId < primitiveArrayClasses.length; sigId++) {
			// "ZBCSIJFD" is indexed by sig id, e.g. sig id 4 gives "[I"; a missing class is made
			// up with id -(sigId + 1).
			String name = "[" + "ZBCSIJFD".charAt(sigId);
			primitiveArrayClasses[sigId] = byName.get(name);
			if (primitiveArrayClasses[sigId] == null) {
				JClass synthetic = new JClass(-(sigId + 1), name, 0, 0, JClass.NO_FIELDS, JClass.NO_FIELDS, JClass.NO_VALUES, 0);
				addClass(heap, synthetic, byName);
				primitiveArrayClasses[sigId] = synthetic;
			}
		}
		for (int i = 0; i < heap.numObjects(); i++) {
			JObject obj = heap.getObjectForObjTableIdx(i);
			long classId = objClassIds[i];
			// Negative ids pick the primitive array class; an id with no class dump gets
			// JClass.FAKE_CLASS.
			obj.clazz = classId < 0 ? primitiveArrayClasses[(int) (-classId - 1)] : heap.classIdToJClass.getOrDefault(classId, JClass.FAKE_CLASS);
			if (!obj.isArray() && obj.clazz != JClass.FAKE_CLASS) {
				obj.clazz.getClassStats().numInstances++;
			}
		}
		for (JClass clazz : heap.classes) {
			clazz.finishInitialization(heap);
		}
		// Arrays are counted and sized in a second pass, after every class's finishInitialization,
		// as getSize reads the array class's element size.
		for (int i = 0; i < heap.numObjects(); i++) {
			JObject obj = heap.getObjectForObjTableIdx(i);
			if (obj.isArray()) {
				obj.clazz.getClassStats().numInstances++;
				obj.clazz.getClassStats().totalShallowInstanceSize += obj.getSize();
			}
		}
		heap.prepareFieldOffsets();
		buildThreadStacks(heap);
		// The parallel arrays are dropped once objects have classes and setLayout has used
		// instanceLengths.
		objClassIds = null;
		instanceLengths = null;
	}

	private void addClass(Heap heap, JClass clazz, Map<String, JClass> byName) {
		heap.classIdToJClass.put(clazz.id, clazz);
		heap.classes.add(clazz);
		clazz.classListIdx = heap.classes.size() - 1;
		// The first class of a name stays in byName; each later one of the same name is chained to
		// it with addNextVersion.
		JClass sameName = byName.putIfAbsent(clazz.name, clazz);
		if (sameName != null) {
			sameName.addNextVersion(clazz);
		}
	}

	/**
	 * The dump gives ids as wide as the dumped JVM's addresses, but not the size of references
	 * inside its objects. With 8-byte ids, an instance takes at least 16 + its field data bytes
	 * (rounded up to 8) without compressed references; when neighbouring addresses are closer than
	 * that for more than one instance in twenty, references were compressed to 4 bytes.
	 * -hprof_pointer_size overrides this.
	 */
	private void setLayout(Heap heap) {
		// A flag value of 4 or 8 wins; anything else means detect.
		int pointerSize = flags.hprofPointerSize;
		if (pointerSize != 4 && pointerSize != 8) {
			pointerSize = idSize == 4 ? 4 : (compressedReferencesUsed(heap) ? 4 : 8);
		}
		heap.pointerSize = pointerSize;
		// Object header 12 bytes with 4-byte references, 16 with 8; arrays add 4 for the length.
		heap.objHeaderSize = pointerSize == 4 ? 12 : 16;
		heap.arrayHeaderSize = heap.objHeaderSize + 4;
	}

	private boolean compressedReferencesUsed(Heap heap) {
		// The dump lists a heap region's objects by address, so neighbours in the object table
		// are mostly neighbours in memory; other pairs give gaps that are negative or too large.
		int instances = 0, tooClose = 0;
		// Looks only at pairs whose first object is an instance; arrays have -1 lengths.
		for (int i = 0; i + 1 < heap.numObjects(); i++) {
			if (instanceLengths[i] >= 0) {
				instances++;
				long gap = heap.getObjectForObjTableIdx(i + 1).id - heap.getObjectForObjTableIdx(i).id;
				// Example: 12 field bytes give at least 16 + 12 = 28, rounded to 32; a next object
				// 24 bytes further counts as too close.
				if (gap > 0 && gap < Heap.getAlignedObjectSize(16 + instanceLengths[i], 8)) {
					tooClose++;
				}
			}
		}
		// More than one in twenty: with 1000 instances, 51 too close gives 1020 > 1000, so
		// compressed.
		return tooClose * 20L > instances;
	}

	private void buildThreadStacks(Heap heap) {
		for (Map.Entry<Integer, long[]> thread : threadObjects.entrySet()) {
			// A thread with no matching trace gets an empty stack; a frame id with no STACK_FRAME
			// record is skipped.
			long[] frameIds = traces.getOrDefault((int) thread.getValue()[1], new long[0]);
			List<String> stack = new ArrayList<>(frameIds.length);
			for (long frameId : frameIds) {
				long[] frame = frames.get(frameId);
				if (frame == null) {
					continue;
				}
				Long classId = classSerialToId.get((int) frame[2]);
				Long nameId = classId != null ? classNameIds.get(classId) : null;
				String className = nameId != null ? string(nameId).replace('/', '.') : "?";
				int line = (int) frame[3];
				// A positive line gives "File.java:42", -3 gives "Native Method", else the source
				// file name if known, else "Unknown Source"; e.g.
				// "java.lang.Thread.sleep(Thread.java:42)".
				String location = line > 0 ? string(frame[1]) + ":" + line : line == -3 ? "Native Method" : strings.containsKey(frame[1]) ? string(frame[1]) : "Unknown Source";
				stack.add(className + "." + string(frame[0]) + "(" + location + ")");
			}
			heap.threadStacksTable.put(thread.getKey(), new ThreadStack(thread.getKey(), thread.getValue()[0], stack));
		}
	}
}
