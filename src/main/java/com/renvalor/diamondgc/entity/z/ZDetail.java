/*
 * Holds the record of each phase of one ZGC cycle in its own field, filled one at a time through
 * the setters. Code that works with any GCEventDetail reads them all at once through getAllPhases.
 * The getters and setters pass the GCPhaseDetail reference itself, so a change made to a returned
 * object shows in this detail.
 */
package com.renvalor.diamondgc.entity.z;

import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCPhaseDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * The phases of one ZGC cycle.
 */
public class ZDetail extends GCEventDetail {
	/**
	 * All eight fields start null and stay null until set. Setting a field again overwrites it, so
	 * a repeated phase keeps only its last record.
	 */
	private GCPhaseDetail pauseMarkStart;
	private GCPhaseDetail concurrentMark;
	private GCPhaseDetail pauseMarkEnd;
	private GCPhaseDetail concurrentProcessNonStrongReferences;
	private GCPhaseDetail concurrentResetRelocationSet;
	private GCPhaseDetail concurrentSelectRelocationSet;
	private GCPhaseDetail pauseRelocateStart;
	private GCPhaseDetail concurrentRelocate;

	/**
	 * A new list on every call, in cycle order; phases not seen are null entries.
	 */
	@Override
	public List<GCPhaseDetail> getAllPhases() {
		// The list always has eight entries in this fixed order, nulls included, so a phase can be
		// found by position. Anything that totals times or sizes over it must skip the null
		// entries. Because a fresh list is built each call, editing it never changes the fields.
		List<GCPhaseDetail> phaseDetails = new ArrayList<>();
		phaseDetails.add(pauseMarkStart);
		phaseDetails.add(concurrentMark);
		phaseDetails.add(pauseMarkEnd);
		phaseDetails.add(concurrentProcessNonStrongReferences);
		phaseDetails.add(concurrentResetRelocationSet);
		phaseDetails.add(concurrentSelectRelocationSet);
		phaseDetails.add(pauseRelocateStart);
		phaseDetails.add(concurrentRelocate);
		return phaseDetails;
	}

	public GCPhaseDetail getPauseMarkStart() {
		return pauseMarkStart;
	}

	public void setPauseMarkStart(GCPhaseDetail pauseMarkStart) {
		this.pauseMarkStart = pauseMarkStart;
	}

	public GCPhaseDetail getConcurrentMark() {
		return concurrentMark;
	}

	public void setConcurrentMark(GCPhaseDetail concurrentMark) {
		this.concurrentMark = concurrentMark;
	}

	public GCPhaseDetail getPauseMarkEnd() {
		return pauseMarkEnd;
	}

	public void setPauseMarkEnd(GCPhaseDetail pauseMarkEnd) {
		this.pauseMarkEnd = pauseMarkEnd;
	}

	public GCPhaseDetail getConcurrentProcessNonStrongReferences() {
		return concurrentProcessNonStrongReferences;
	}

	public void setConcurrentProcessNonStrongReferences(GCPhaseDetail concurrentProcessNonStrongReferences) {
		this.concurrentProcessNonStrongReferences = concurrentProcessNonStrongReferences;
	}

	public GCPhaseDetail getConcurrentResetRelocationSet() {
		return concurrentResetRelocationSet;
	}

	public void setConcurrentResetRelocationSet(GCPhaseDetail concurrentResetRelocationSet) {
		this.concurrentResetRelocationSet = concurrentResetRelocationSet;
	}

	public GCPhaseDetail getConcurrentSelectRelocationSet() {
		return concurrentSelectRelocationSet;
	}

	public void setConcurrentSelectRelocationSet(GCPhaseDetail concurrentSelectRelocationSet) {
		this.concurrentSelectRelocationSet = concurrentSelectRelocationSet;
	}

	public GCPhaseDetail getPauseRelocateStart() {
		return pauseRelocateStart;
	}

	public void setPauseRelocateStart(GCPhaseDetail pauseRelocateStart) {
		this.pauseRelocateStart = pauseRelocateStart;
	}

	public GCPhaseDetail getConcurrentRelocate() {
		return concurrentRelocate;
	}

	public void setConcurrentRelocate(GCPhaseDetail concurrentRelocate) {
		this.concurrentRelocate = concurrentRelocate;
	}

}
