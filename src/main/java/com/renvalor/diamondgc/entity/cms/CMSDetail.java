/*
 * Holds the phases of one CMS old-generation cycle, each a GCPhaseDetail set on its own.
 * getAllPhases gathers them into a seven-slot list in cycle order, from init mark to reset, so a
 * slot's position identifies its phase. A phase that was never set stays a null slot, and callers
 * that iterate the list must skip nulls. Two of the phases are pauses by name, init mark and final
 * remark, and the rest are concurrent phases.
 */
package com.renvalor.diamondgc.entity.cms;

import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCPhaseDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * The phases of one CMS old-generation cycle.
 */
public class CMSDetail extends GCEventDetail {
	/**
	 * Null until set, and then a null slot in getAllPhases.
	 */
	private GCPhaseDetail pauseInitMark;
	private GCPhaseDetail concurrentMark;
	private GCPhaseDetail concurrentPreclean;
	private GCPhaseDetail concurrentAbortablePreClean;
	private GCPhaseDetail pauseFinalReMark;
	private GCPhaseDetail concurrentSweep;
	private GCPhaseDetail concurrentReset;

	/**
	 * A new list on every call, in cycle order; phases not seen are null entries.
	 */
	@Override
	public List<GCPhaseDetail> getAllPhases() {
		// A new list on each call, so adding to it or removing from it leaves the fields alone;
		// the entries are the same GCPhaseDetail objects, not copies.
		List<GCPhaseDetail> phaseDetails = new ArrayList<>();
		phaseDetails.add(pauseInitMark);
		phaseDetails.add(concurrentMark);
		phaseDetails.add(concurrentPreclean);
		phaseDetails.add(concurrentAbortablePreClean);
		phaseDetails.add(pauseFinalReMark);
		phaseDetails.add(concurrentSweep);
		// The order of these adds sets the slot order; inserting a phase in the middle shifts the
		// position of every later phase.
		phaseDetails.add(concurrentReset);
		return phaseDetails;
	}

	public GCPhaseDetail getPauseInitMark() {
		return pauseInitMark;
	}

	public void setPauseInitMark(GCPhaseDetail pauseInitMark) {
		this.pauseInitMark = pauseInitMark;
	}

	public GCPhaseDetail getConcurrentMark() {
		return concurrentMark;
	}

	public void setConcurrentMark(GCPhaseDetail concurrentMark) {
		this.concurrentMark = concurrentMark;
	}

	public GCPhaseDetail getConcurrentPreclean() {
		return concurrentPreclean;
	}

	public void setConcurrentPreclean(GCPhaseDetail concurrentPreclean) {
		this.concurrentPreclean = concurrentPreclean;
	}

	public GCPhaseDetail getConcurrentAbortablePreClean() {
		return concurrentAbortablePreClean;
	}

	public void setConcurrentAbortablePreClean(GCPhaseDetail concurrentAbortablePreClean) {
		this.concurrentAbortablePreClean = concurrentAbortablePreClean;
	}

	public GCPhaseDetail getPauseFinalReMark() {
		return pauseFinalReMark;
	}

	public void setPauseFinalReMark(GCPhaseDetail pauseFinalReMark) {
		this.pauseFinalReMark = pauseFinalReMark;
	}

	public GCPhaseDetail getConcurrentSweep() {
		return concurrentSweep;
	}

	public void setConcurrentSweep(GCPhaseDetail concurrentSweep) {
		this.concurrentSweep = concurrentSweep;
	}

	public GCPhaseDetail getConcurrentReset() {
		return concurrentReset;
	}

	public void setConcurrentReset(GCPhaseDetail concurrentReset) {
		this.concurrentReset = concurrentReset;
	}

}
