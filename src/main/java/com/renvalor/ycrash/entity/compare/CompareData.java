package com.renvalor.ycrash.entity.compare;

/**
 * A baseline value and a benchmark value (either may be null when its incident lacks it).
 */
public class CompareData {

	private Object baseLineValue;
	private Object benchmarkValue;

	public CompareData() {
	}

	public CompareData(Object baseLineValue, Object benchmarkValue) {
		this.baseLineValue = baseLineValue;
		this.benchmarkValue = benchmarkValue;
	}

	public Object getBaseLineValue() {
		return baseLineValue;
	}

	public Object getBenchmarkValue() {
		return benchmarkValue;
	}
}
