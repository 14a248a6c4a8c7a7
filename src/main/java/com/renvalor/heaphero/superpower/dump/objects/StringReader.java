package com.renvalor.heaphero.superpower.dump.objects;

import java.nio.charset.StandardCharsets;

/**
 * Reads the text of java.lang.String objects: a char[] value (Java 8 and older) or a byte[] value
 * with a coder (0 = Latin-1, 1 = UTF-16 in the little-endian order of the usual platforms).
 */
public class StringReader {
	private final Heap heap;

	public StringReader(Heap heap) {
		this.heap = heap;
	}

	/**
	 * Null for a String whose value array is missing from the dump.
	 */
	public String readString(JObject str) {
		JClass clazz = str.getClazz();
		JObject value = heap.getJObject(str.readField(clazz.getLastDefinedFieldIdxForName("value")));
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
		int coderIdx = clazz.getLastDefinedFieldIdxForNameAsOption("coder").orElse(-1);
		boolean utf16 = coderIdx >= 0 && str.readField(coderIdx) != 0;
		return new String(bytes, utf16 ? StandardCharsets.UTF_16LE : StandardCharsets.ISO_8859_1);
	}
}
