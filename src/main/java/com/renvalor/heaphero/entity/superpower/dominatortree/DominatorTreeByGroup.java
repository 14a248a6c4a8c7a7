/*
 * Holds four views of the dominator tree as lists of DominatorTreeData: ungrouped, and grouped by
 * class, by class loader and by package. Each list is stored as passed to its setter, so the views
 * are filled independently and any may stay null.
 */
package com.renvalor.heaphero.entity.superpower.dominatortree;

import com.eat.model.dominatortree.DominatorTreeData;
import java.util.List;

/**
 * The dominator tree, grouped four ways.
 */
public class DominatorTreeByGroup {
	private List<DominatorTreeData> groupByNone;
	private List<DominatorTreeData> groupByClass;
	private List<DominatorTreeData> groupByClassloader;
	private List<DominatorTreeData> groupByPackage;

	public void setGroupByNone(List<DominatorTreeData> groupByNone) {
		this.groupByNone = groupByNone;
	}

	public void setGroupByClass(List<DominatorTreeData> groupByClass) {
		this.groupByClass = groupByClass;
	}

	public void setGroupByClassloader(List<DominatorTreeData> groupByClassloader) {
		this.groupByClassloader = groupByClassloader;
	}

	public void setGroupByPackage(List<DominatorTreeData> groupByPackage) {
		this.groupByPackage = groupByPackage;
	}
}
