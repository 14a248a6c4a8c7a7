/*
 * Gathers the sections of a heap analysis result as public fields. Each section object is created
 * along with the response, so callers fill its fields directly, while summariesMap and
 * memLeakSuspects start null and must be assigned before use.
 */
package com.renvalor.heaphero.entity.web;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.parser.PowerBroker;

import java.util.List;
import java.util.Map;

public class WebResponse {

	public static final String EMPTY_STRING = "";

	/**
	 * Starts as an empty string rather than null.
	 */
	public String timestamp = EMPTY_STRING;
	public PowerBroker.Type processor;

	public HeapStatsResponse heapStatsResponse = new HeapStatsResponse();
	public LargeClassesResponse largeClassesResponse = new LargeClassesResponse();
	public LargeObjectsResponse largeObjectsResponse = new LargeObjectsResponse();

	public ObjectHeadersResponse objectHeadersResponse = new ObjectHeadersResponse();

	public SectionResponse dStrings = new SectionResponse(); // duplicate strings
	public SectionResponse dObjects = new SectionResponse(); // duplicate objects
	public SectionResponse dPrimitiveArrays = new SectionResponse(); // duplicate primitive arrays
	public SectionResponse iCollections = new SectionResponse(); // inefficient collections
	public SectionResponse iObjectArrays = new SectionResponse(); // inefficient object arrays
	public SectionResponse iPrimitiveArrays = new SectionResponse(); // inefficient primitive arrays
	public SectionResponse boxedNumbers = new SectionResponse(); // boxed numbers

	public FinalizationResponse finalizationResponse = new FinalizationResponse();
	
	public EverythingElseResponse ee = new EverythingElseResponse();

	/**
	 * Null until assigned; it maps each problem type to its reference chains.
	 */
	public Map<ProblemType, List<ReferenceChain>> summariesMap;

	/**
	 * Uses the same shape as largeObjectsResponse but is a separate object, left null unless a
	 * caller sets it.
	 */
	public LargeObjectsResponse memLeakSuspects;
}
