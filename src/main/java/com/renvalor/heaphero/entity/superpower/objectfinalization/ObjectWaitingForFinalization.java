/*
 * Serves both as the finalization section and as one node of its object tree. The fields detected
 * and howToFix describe the section, while name, size, percentage and stacktrace describe a node
 * whose children sit in references. hasChildren and totalReferences are set apart from that list.
 */
package com.renvalor.heaphero.entity.superpower.objectfinalization;

import java.util.List;

/**
 * Objects waiting for finalization, or one node of their object tree.
 */
public class ObjectWaitingForFinalization {
	private boolean detected;
	private String name;
	private String size;
	private String percentage;
	private String stacktrace;
	private boolean hasChildren;
	private int totalReferences;
	/**
	 * Nodes nest through this list, so the tree reaches whatever depth the caller builds.
	 */
	private List<ObjectWaitingForFinalization> references;
	private String howToFix;

	public void setDetected(boolean detected) {
		this.detected = detected;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}

	public void setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
	}

	public void setHasChildren(boolean hasChildren) {
		this.hasChildren = hasChildren;
	}

	public void setTotalReferences(int totalReferences) {
		this.totalReferences = totalReferences;
	}

	public void setReferences(List<ObjectWaitingForFinalization> references) {
		this.references = references;
	}

	public void setHowToFix(String howToFix) {
		this.howToFix = howToFix;
	}
}
