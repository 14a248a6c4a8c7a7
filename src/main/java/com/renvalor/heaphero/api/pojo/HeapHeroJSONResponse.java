/*
 * Carries the heap dump analysis results that HeapHeroAPIServlet returns; PowerBroker fills it,
 * and the servlet then serializes it. The JSON path uses Gson, which reads fields directly, so
 * JSON keys are the field names below. The XML path uses org.json, which reads public getters, so
 * XML element names come from getter names. Where a field has two getters, as the three
 * inefficiency summaries do, XML therefore carries the value under both names while JSON carries
 * it once.
 */
package com.renvalor.heaphero.api.pojo;

import com.renvalor.framework.api.BaseJSONResponse;

import java.util.List;

/**
 * The response could be JSON or XML
 * @see BaseJSONResponse
 *
 */
public class HeapHeroJSONResponse extends BaseJSONResponse {
	
	/**
	 * Gson writes this as isProblem. org.json strips get from getIsProblem and lowercases the
	 * first letter, giving the same key.
	 */
	private Boolean isProblem;
    /**
     * Held by reference exactly as passed to setProblem.
     */
    private List<String> problem;
	/**
	 * The servlet treats an invalid value here as a failed analysis and throws instead of
	 * replying.
	 */
	private String totalSize;
	/**
	 * Every field is a reference type, so unset values stay null, and the default Gson instance
	 * the servlet creates leaves them out of the JSON.
	 */
	private String objectCount;
	private String classCount;
	private Integer threadCount;
	private String wastedMemorySize;
	private String wastedMemoryPercentage;
	private List<Entity> largeClasses;
	private List<ObjectType> largeObjects;
	private ObjectsHeaderSummary objectsHeaderSummary;
	private DuplicatesSummary duplicateStringsSummary;
	private DuplicatesSummary duplicateObjectsSummary;
	/**
	 * Gson emits this under the field name exactly as spelled, and its getter yields the same name
	 * in XML.
	 */
	private DuplicatesSummary duplicatePrimitveArraysSummary;
	/**
	 * Read by two getters, getInefficienctCollectionsSummary and getInefficientCollectionsSummary,
	 * so XML holds it under both names.
	 */
	private InefficientSummary inefficientCollectionsSummary;
	/**
	 * Two getter/setter pairs use this field, so a value set through either setter is read through
	 * both getters, and the later set wins.
	 */
	private InefficientSummary inefficientObjectArraysSummary;
	/**
	 * Also read by two getters with differently spelled names, each becoming its own XML element.
	 */
	private InefficientSummary inefficientPrimitiveArraysSummary;
	private BoxedNumbersSummary boxedNumbersSummary;
	private ObjectsWaitingFinalization objectsWaitingFinalization;
	private String heapSizeRecommendation;
	private String wastedMemory;
	
	public String getTotalSize() {
		return totalSize;
	}
	public void setTotalSize(String totalSize) {
		this.totalSize = totalSize;
	}
	public String getObjectCount() {
		return objectCount;
	}
	public void setObjectCount(String objectCount) {
		this.objectCount = objectCount;
	}
	public String getClassCount() {
		return classCount;
	}
	public void setClassCount(String classCount) {
		this.classCount = classCount;
	}
	
	public Integer getThreadCount() {
		return threadCount;
	}
	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}
	public String getWastedMemorySize() {
		return wastedMemorySize;
	}
	public void setWastedMemorySize(String wastedMemorySize) {
		this.wastedMemorySize = wastedMemorySize;
	}
	public String getWastedMemoryPercentage() {
		return wastedMemoryPercentage;
	}
	public void setWastedMemoryPercentage(String wastedMemoryPercentage) {
		this.wastedMemoryPercentage = wastedMemoryPercentage;
	}
	public List<Entity> getLargeClasses() {
		return largeClasses;
	}
	public void setLargeClasses(List<Entity> largeClasses) {
		this.largeClasses = largeClasses;
	}
	public List<ObjectType> getLargeObjects() {
		return largeObjects;
	}
	public void setLargeObjects(List<ObjectType> largeObjects) {
		this.largeObjects = largeObjects;
	}
	public ObjectsHeaderSummary getObjectsHeaderSummary() {
		return objectsHeaderSummary;
	}
	public void setObjectsHeaderSummary(
			ObjectsHeaderSummary objectsHeaderSummary) {
		this.objectsHeaderSummary = objectsHeaderSummary;
	}
	public DuplicatesSummary getDuplicateStringsSummary() {
		return duplicateStringsSummary;
	}
	public void setDuplicateStringsSummary(
			DuplicatesSummary duplicateStringsSummary) {
		this.duplicateStringsSummary = duplicateStringsSummary;
	}
	public DuplicatesSummary getDuplicateObjectsSummary() {
		return duplicateObjectsSummary;
	}
	public void setDuplicateObjectsSummary(
			DuplicatesSummary duplicateObjectsSummary) {
		this.duplicateObjectsSummary = duplicateObjectsSummary;
	}
	public DuplicatesSummary getDuplicatePrimitveArraysSummary() {
		return duplicatePrimitveArraysSummary;
	}
	public void setDuplicatePrimitveArraysSummary(
			DuplicatesSummary duplicatePrimitveArraysSummary) {
		this.duplicatePrimitveArraysSummary = duplicatePrimitveArraysSummary;
	}
	/**
	 * Gives the XML key inefficienctCollectionsSummary. The getter near the end of the class reads
	 * the same field under inefficientCollectionsSummary.
	 */
	public InefficientSummary getInefficienctCollectionsSummary() {
		return inefficientCollectionsSummary;
	}
	/**
	 * Only setter for this field; both of its getters return what is stored here.
	 */
	public void setInefficientCollectionsSummary(
			InefficientSummary inefficienctCollectionsSummary) {
		this.inefficientCollectionsSummary = inefficienctCollectionsSummary;
	}
	
	public InefficientSummary getInefficienctObjectArraysSummary() {
		return inefficientObjectArraysSummary;
	}
	/**
	 * Writes the same field as setInefficientObjectArraysSummary, so whichever runs last decides
	 * the value.
	 */
	public void setInefficienctObjectArraysSummary(
			InefficientSummary inefficientObjectArraysSummary) {
		this.inefficientObjectArraysSummary = inefficientObjectArraysSummary;
	}
	public InefficientSummary getInefficienctPrimitiveArraysSummary() {
		return inefficientPrimitiveArraysSummary;
	}
	/**
	 * Only setter for this field; getInefficienctPrimitiveArraysSummary and
	 * getInefficientPrimitiveArraysSummary both return it.
	 */
	public void setInefficientPrimitiveArraysSummary(
			InefficientSummary inefficientPrimitiveArraysSummary) {
		this.inefficientPrimitiveArraysSummary = inefficientPrimitiveArraysSummary;
	}
	public BoxedNumbersSummary getBoxedNumbersSummary() {
		return boxedNumbersSummary;
	}
	public void setBoxedNumbersSummary(BoxedNumbersSummary boxedNumbersSummary) {
		this.boxedNumbersSummary = boxedNumbersSummary;
	}
	public ObjectsWaitingFinalization getObjectsWaitingFinalization() {
		return objectsWaitingFinalization;
	}
	public void setObjectsWaitingFinalization(
			ObjectsWaitingFinalization objectsWaitingFinalization) {
		this.objectsWaitingFinalization = objectsWaitingFinalization;
	}
	public String getHeapSizeRecommendation() {
		return heapSizeRecommendation;
	}
	public void setHeapSizeRecommendation(String heapSizeRecommendation) {
		this.heapSizeRecommendation = heapSizeRecommendation;
	}
	public String getWastedMemory() {
		return wastedMemory;
	}
	public void setWastedMemory(String wastedMemory) {
		this.wastedMemory = wastedMemory;
	}
	public Boolean getIsProblem() {
		return isProblem;
	}
	public void setIsProblem(Boolean isProblem) {
		this.isProblem = isProblem;
	}
	
	public List<String> getProblem() {
	  	return problem;
	}

	public void setProblem(List<String> problem) {
		this.problem = problem;
	}

	/**
	 * Returns the same field as getInefficienctObjectArraysSummary; both names appear in XML
	 * output.
	 */
	public InefficientSummary getInefficientObjectArraysSummary() {
		return inefficientObjectArraysSummary;
	}

	public void setInefficientObjectArraysSummary(
			InefficientSummary inefficientObjectArraysSummary) {
		this.inefficientObjectArraysSummary = inefficientObjectArraysSummary;
	}
	public InefficientSummary getInefficientCollectionsSummary() {
		return inefficientCollectionsSummary;
	}
	
	public InefficientSummary getInefficientPrimitiveArraysSummary() {
		return inefficientPrimitiveArraysSummary;
	}
}
