package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.support.JTypes;

/**
 * An instance or an array of the dumped heap. Its data stays in the file; dataPos is where it
 * starts (the instance field values, or the array elements).
 */
public class JObject extends JHeapObject {
	public static final int NOT_ARRAY = -1;
	private static final int MAX_SHOWN = 10;

	public final long id;
	public final Heap heap;
	public JClass clazz;
	public final long dataPos;
	private final int length;

	public JObject(Heap heap, long id, long dataPos, int length) {
		this.heap = heap;
		this.id = id;
		this.dataPos = dataPos;
		this.length = length;
	}

	@Override
	public JClass getClazz() {
		return clazz;
	}

	@Override
	public long readId() {
		return id;
	}

	public boolean isArray() {
		return length != NOT_ARRAY;
	}

	public int getLength() {
		return length;
	}

	public boolean isPrimitiveArray() {
		return isArray() && clazz.isSingleDimPrimitiveArray();
	}

	/** Bytes one element of this array takes in the dumped JVM. */
	public int elementSize() {
		return isPrimitiveArray() ? clazz.primitiveElementSize : heap.pointerSize;
	}

	@Override
	public long getSize() {
		if (!isArray()) {
			return clazz.instanceSize;
		}
		return Heap.getAlignedObjectSize(heap.arrayHeaderSize + (long) length * elementSize(), heap.objAlignment);
	}

	/**
	 * The value of the defined instance field idx (see JClass.getDefinedInstanceField): an object
	 * id for references, else the primitive value (float and double as their raw bits).
	 */
	public long readField(int idx) {
		return heap.readFieldValue(this, idx);
	}

	/** Element i of an array: an object id, or the primitive value. */
	public long readElement(int i) {
		if (!isPrimitiveArray()) {
			return heap.hprofFileCache.readId(dataPos + (long) i * heap.idSize, heap.idSize);
		}
		int sigId = clazz.primitiveArrSigId;
		return heap.readPrimitive(dataPos + (long) i * clazz.primitiveElementSize, sigId);
	}

	/** The raw bytes of a primitive array's elements. */
	public byte[] readPrimitiveArrayBytes() {
		byte[] data = new byte[length * clazz.primitiveElementSize];
		heap.hprofFileCache.readBytes(dataPos, data);
		return data;
	}

	@Override
	public String valueAsString() {
		StringBuilder b = new StringBuilder(clazz.humanFriendlyName);
		if (isArray()) {
			int brackets = b.indexOf("[]");
			b.insert(brackets >= 0 ? brackets + 1 : b.length(), length);
			b.append('{');
			for (int i = 0; i < Math.min(length, MAX_SHOWN); i++) {
				b.append(i > 0 ? ", " : "").append(isPrimitiveArray() ? primitiveText(readElement(i), clazz.primitiveArrSigId) : refText(readElement(i)));
			}
			return b.append(length > MAX_SHOWN ? ", ...}" : "}").toString();
		}
		if (clazz.specialType == JClass.SpecialType.STRING) {
			return b.append(' ').append('"').append(heap.stringReader.readString(this)).append('"').toString();
		}
		JField[] fields = clazz.getDefinedInstanceFields();
		b.append('{');
		for (int i = 0; i < Math.min(fields.length, MAX_SHOWN); i++) {
			JField f = fields[i];
			long v = readField(i);
			b.append(i > 0 ? ", " : "").append(f.name).append('=')
					.append(f.isReference() ? refText(v) : primitiveText(v, JTypes.hprofTypeToSigId(f.hprofType)));
		}
		return b.append(fields.length > MAX_SHOWN ? ", ...}" : "}").toString();
	}

	private String refText(long refId) {
		if (refId == 0) {
			return "null";
		}
		JHeapObject o = heap.getObjectForId(refId);
		if (o instanceof JObject && ((JObject) o).clazz.specialType == JClass.SpecialType.STRING) {
			return '"' + heap.stringReader.readString((JObject) o) + '"';
		}
		return (o != null ? o.getClazz().humanFriendlyName : "?") + "@" + Long.toHexString(refId);
	}

	private static String primitiveText(long v, int sigId) {
		switch (sigId) {
			case 0: return String.valueOf(v != 0);
			case 2: return "'" + (char) v + "'";
			case 6: return String.valueOf(Float.intBitsToFloat((int) v));
			case 7: return String.valueOf(Double.longBitsToDouble(v));
			default: return String.valueOf(v);
		}
	}

	@Override
	public String toString() {
		return clazz.humanFriendlyName + "@" + Long.toHexString(id);
	}
}
