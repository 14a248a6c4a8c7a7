package com.renvalor.ycrash.entity.top;

/**
 * Memory or swap of a top snapshot, in bytes.
 */
public class TotalUsedFree {

	private double total;
	private double used;

	public TotalUsedFree(double total, double used) {
		this.total = total;
		this.used = used;
	}

	public double getTotal() {
		return total;
	}

	public double getUsed() {
		return used;
	}
}
