/*
 * Holds one memory region's size around a GC event: start size, end size and allocated size, each
 * a nullable Long where null means the value was not present. Equality and hashing cover all three
 * fields, and toString renders whichever values exist in a compact form.
 */
package com.renvalor.diamondgc.entity;

public class EventHeapSize {
	private Long startHeapSize;
	private Long endHeapSize;
	private Long allocatedSize;
	
	public EventHeapSize() {
		
	}
	
	public EventHeapSize(Long startHeapSize, Long endHeapSize, Long allocatedSize) {
		this.startHeapSize = startHeapSize;
		this.endHeapSize = endHeapSize;
		this.allocatedSize = allocatedSize;
	}

	/**
	 * True as soon as any one of the three sizes is non-null; false only when all three are null,
	 * e.g. after the no-argument constructor.
	 */
	public boolean isAnyDataPresent() {
		if (startHeapSize != null) {
			return Boolean.TRUE;
		}
		if (endHeapSize != null) {
			return Boolean.TRUE;
		}
		if (allocatedSize != null) {
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	public Long getStartHeapSize() {
		return startHeapSize;
	}

	/**
	 * Builds "start->end(allocated)", omitting each absent part: 100, 40, 200 gives
	 * "100->40(200)", while only end 40 gives "40".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (startHeapSize != null) {
			builder.append(startHeapSize + "->");
		}
		if (endHeapSize != null) {
			builder.append(endHeapSize);
		}
		if (allocatedSize != null) {
			builder.append("(" + allocatedSize + ")");
		}
		return builder.toString();
	}

	/**
	 * Combines the three fields with multiplier 31, with null contributing 0, so objects equal
	 * under equals produce the same hash.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((allocatedSize == null) ? 0 : allocatedSize.hashCode());
		result = prime * result + ((endHeapSize == null) ? 0 : endHeapSize.hashCode());
		result = prime * result + ((startHeapSize == null) ? 0 : startHeapSize.hashCode());
		return result;
	}

	/**
	 * Equal only when the other object has exactly this class and every field matches, with two
	 * nulls counting as a match.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EventHeapSize other = (EventHeapSize) obj;
		if (allocatedSize == null) {
			if (other.allocatedSize != null)
				return false;
		} else if (!allocatedSize.equals(other.allocatedSize))
			return false;
		if (endHeapSize == null) {
			if (other.endHeapSize != null)
				return false;
		} else if (!endHeapSize.equals(other.endHeapSize))
			return false;
		if (startHeapSize == null) {
			if (other.startHeapSize != null)
				return false;
		} else if (!startHeapSize.equals(other.startHeapSize))
			return false;
		return true;
	}

	public void setStartHeapSize(Long startHeapSize) {
		this.startHeapSize = startHeapSize;
	}

	public Long getEndHeapSize() {
		return endHeapSize;
	}

	public void setEndHeapSize(Long endHeapSize) {
		this.endHeapSize = endHeapSize;
	}

	public Long getAllocatedSize() {
		return allocatedSize;
	}

	public void setAllocatedSize(Long allocatedSize) {
		this.allocatedSize = allocatedSize;
	}
}
