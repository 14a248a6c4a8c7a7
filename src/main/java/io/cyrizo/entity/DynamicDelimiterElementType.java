/*
 * Stores one learned column as a value: delimiter, type and an optional timestamp format. equals
 * and hashCode cover all three fields, so two instances with the same contents are interchangeable
 * in sets and maps.
 */
package io.cyrizo.entity;

import java.util.Objects;

/** One column of a learned pattern: its delimiter, its type and, for timestamps, the format. */
public class DynamicDelimiterElementType {
	private final DynamicDelimiter dynamicDelimiter;
	private final LogElementType elementType;
	private final String metadata;

	public DynamicDelimiterElementType(DynamicDelimiter dynamicDelimiter, LogElementType elementType) {
		this(dynamicDelimiter, elementType, null);
	}

	/**
	 * metadata may be null, the two-argument constructor passes null.
	 */
	public DynamicDelimiterElementType(DynamicDelimiter dynamicDelimiter, LogElementType elementType, String metadata) {
		this.dynamicDelimiter = dynamicDelimiter;
		this.elementType = elementType;
		this.metadata = metadata;
	}

	public DynamicDelimiter getDynamicDelimiter() {
		return dynamicDelimiter;
	}

	public LogElementType getElementType() {
		return elementType;
	}

	public String getMetadata() {
		return metadata;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DynamicDelimiterElementType)) {
			return false;
		}
		DynamicDelimiterElementType other = (DynamicDelimiterElementType) o;
		// The enums compare by identity; Objects.equals treats two null formats as equal.
		return dynamicDelimiter == other.dynamicDelimiter && elementType == other.elementType && Objects.equals(metadata, other.metadata);
	}

	@Override
	public int hashCode() {
		return Objects.hash(dynamicDelimiter, elementType, metadata);
	}

	@Override
	public String toString() {
		// Leaves out the metadata, so two columns differing only in timestamp format print the
		// same.
		return elementType + "/" + dynamicDelimiter;
	}
}
