/*
 * Collects the external engine's troubleshooting results: a status flag with a message, a detail
 * message and ErrorData, then one field per report section, each holding a model object or a list
 * from the engine. Every field is filled through its own setter; only the status and the error
 * have getters in this class.
 */
package com.renvalor.heaphero.entity.eat;

import com.eat.model.classloaders.ClassLoader;
import com.eat.model.directbytebuffer.DirectByteBuffer;
import com.eat.model.duplicateclass.ClassItem;
import com.eat.model.gcroot.GCRootData;
import com.eat.model.heapproblem.Problem;
import com.eat.model.leaksuspect.LeakSuspect;
import com.eat.model.overview.HeapDetails;
import com.eat.model.systemproperties.SystemProperties;
import com.eat.model.topconsumer.TopConsumer;
import com.eat.model.unreachableobjects.UnreachableObject;
import com.renvalor.heaphero.entity.ErrorData;
import com.renvalor.heaphero.entity.superpower.dominatortree.DominatorTreeByGroup;
import com.renvalor.heaphero.entity.superpower.histogram.HistogramByGroup;
import java.util.List;

/**
 * The troubleshooting report of the external engine.
 */
public class EATResponse {
	private Boolean status;
	private String message;
	private String detailMessage;
	/**
	 * Holds the code and user message in the form that ErrorHandler.getErrorData builds.
	 */
	private ErrorData errorData;
	/**
	 * Set separately from problems; nothing in this class keeps it equal to that list's size.
	 */
	private int problemCount;
	private List<Problem> problems;
	private HeapDetails overview;
	private UnreachableObject unreachableObjects;
	private LeakSuspect leakSuspects;
	/**
	 * The section setters store the caller's list itself, not a copy.
	 */
	private List<HistogramByGroup> histograms;
	private List<GCRootData> gcRoots;
	private List<DominatorTreeByGroup> dominatorTrees;
	private TopConsumer largeObjects;
	private List<ClassItem> duplicateClasses;
	private ClassLoader classLoaders;
	private DirectByteBuffer directByteBuffers;
	private SystemProperties systemProperties;

	/**
	 * Boolean.TRUE.equals reads both null and FALSE as false, so a response whose status was never
	 * set counts as failed.
	 */
	public boolean getStatus() {
		return Boolean.TRUE.equals(status);
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDetailMessage(String detailMessage) {
		this.detailMessage = detailMessage;
	}

	/**
	 * Returns errorData under the name getError; it stays null until setErrorData is called.
	 */
	public ErrorData getError() {
		return errorData;
	}

	public void setErrorData(ErrorData errorData) {
		this.errorData = errorData;
	}

	public void setProblemCount(int problemCount) {
		this.problemCount = problemCount;
	}

	public void setProblems(List<Problem> problems) {
		this.problems = problems;
	}

	public void setOverview(HeapDetails overview) {
		this.overview = overview;
	}

	public void setUnreachableObjects(UnreachableObject unreachableObjects) {
		this.unreachableObjects = unreachableObjects;
	}

	public void setLeakSuspects(LeakSuspect leakSuspects) {
		this.leakSuspects = leakSuspects;
	}

	public void setHistograms(List<HistogramByGroup> histograms) {
		this.histograms = histograms;
	}

	public void setGcRoots(List<GCRootData> gcRoots) {
		this.gcRoots = gcRoots;
	}

	public void setDominatorTrees(List<DominatorTreeByGroup> dominatorTrees) {
		this.dominatorTrees = dominatorTrees;
	}

	public void setLargeObjects(TopConsumer largeObjects) {
		this.largeObjects = largeObjects;
	}

	public void setDuplicateClasses(List<ClassItem> duplicateClasses) {
		this.duplicateClasses = duplicateClasses;
	}

	public void setClassLoaders(ClassLoader classLoaders) {
		this.classLoaders = classLoaders;
	}

	public void setDirectByteBuffers(DirectByteBuffer directByteBuffers) {
		this.directByteBuffers = directByteBuffers;
	}

	public void setSystemProperties(SystemProperties systemProperties) {
		this.systemProperties = systemProperties;
	}
}
