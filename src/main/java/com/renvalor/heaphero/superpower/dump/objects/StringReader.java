package com.renvalor.heaphero.superpower.dump.objects;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the text of java.lang.String objects: a char[] value (Java 8 and older) or a byte[] value
 * with a coder (0 = Latin-1, 1 = UTF-16 in the little-endian order of the usual platforms).
 */
public class StringReader {
	private final Heap heap;
	/** Per String class: the index of its value field and of its coder field (-1 if none). */
	private final Map<JClass, int[]> fieldIdxs = new ConcurrentHashMap<>();

	public StringReader(Heap heap) {
		this.heap = heap;
	}

	/**
	 * Null for a String whose value array is missing from the dump.
	 */
	public String readString(JObject str) {
		JClass clazz = str.getClazz();
		int[] idx = fieldIdxs.computeIfAbsent(clazz, c -> new int[] { c.getLastDefinedFieldIdxForName("value"),
				c.getLastDefinedFieldIdxForNameAsOption("coder").orElse(-1) });
		JObject value = heap.getJObject(str.readField(idx[0]));
		if (value == null) {
			return null;
		}
		if (value.getClazz().specialType == JClass.SpecialType.CHAR_ARRAY) {
			char[] chars = new char[value.getLength()];
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) value.readElement(i);
			}
			return new String(chars);
		}
		byte[] bytes = value.readPrimitiveArrayBytes();
		boolean utf16 = idx[1] >= 0 && str.readField(idx[1]) != 0;
		return new String(bytes, utf16 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
	}
}
