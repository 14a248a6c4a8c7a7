/*
 * Wraps an analysis response and exposes its figures as strings for the compare report. Top-level
 * figures pass straight through, and the thread count is turned into text. Each wasted-memory or
 * header figure is read from its own summary section through the helper of, which yields null
 * rather than failing when that section is absent. Nothing is cached, so each call reads the
 * response again.
 */
package com.renvalor.ycrash.entity.heap;

import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;

import java.util.function.Function;

/**
 * The heap dump analysis of an incident: the key figures the compare report shows. A figure whose
 * section is missing from the analysis is null.
 */
public class YCrashHeapResult {

	/**
	 * Every getter dereferences this response, so a null one makes each of them throw
	 * NullPointerException.
	 */
	private HeapHeroJSONResponse response;

	public YCrashHeapResult(HeapHeroJSONResponse response) {
		this.response = response;
	}

	/**
	 * Example: with no boxed numbers summary, getBoxedNumbersWastedMemory returns null instead of
	 * throwing.
	 */
	private static <S> String of(S summary, Function<S, String> value) {
		return summary != null ? value.apply(summary) : null;
	}

	public String getWastedMemoryPercentage() {
		return response.getWastedMemoryPercentage();
	}

	public String getTotalSize() {
		return response.getTotalSize();
	}

	public String getClassCount() {
		return response.getClassCount();
	}

	public String getObjectCount() {
		return response.getObjectCount();
	}

	/**
	 * A missing count stays null; a present one becomes its decimal text.
	 */
	public String getThreadCount() {
		return response.getThreadCount() != null ? String.valueOf(response.getThreadCount()) : null;
	}

	public String getBoxedNumbersWastedMemory() {
		return of(response.getBoxedNumbersSummary(), s -> s.getWastedMemorySize());
	}

	public String getAllHeaderSize() {
		return of(response.getObjectsHeaderSummary(), s -> s.getAllHeadersSize());
	}

	public String getDuplicateStringsWastedMemory() {
		return of(response.getDuplicateStringsSummary(), s -> s.getWastedMemorySize());
	}

	public String getDuplicateObjectsWastedMemory() {
		return of(response.getDuplicateObjectsSummary(), s -> s.getWastedMemorySize());
	}

	public String getDuplicatePrimitveArraysWastedMemory() {
		return of(response.getDuplicatePrimitveArraysSummary(), s -> s.getWastedMemorySize());
	}

	public String getInefficientCollectionsWastedMemory() {
		return of(response.getInefficientCollectionsSummary(), s -> s.getWastedMemorySize());
	}

	public String getInefficientObjectArraysWastedMemory() {
		return of(response.getInefficientObjectArraysSummary(), s -> s.getWastedMemorySize());
	}

	public String getInefficientPrimitiveArraysWastedMemory() {
		return of(response.getInefficientPrimitiveArraysSummary(), s -> s.getWastedMemorySize());
	}
}
