/*
 * Keeps the record of each G1 marking-cycle phase in its own field, which the parser sets one at a
 * time through the setters. Code that only knows GCEventDetail reads them together through
 * getAllPhases.
 */
package com.renvalor.diamondgc.entity.g1;

import com.renvalor.diamondgc.entity.GCEventDetail;
import com.renvalor.diamondgc.entity.GCPhaseDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * The phases of one G1 concurrent marking cycle.
 */
public class G1Detail extends GCEventDetail {
	/**
	 * Each field is null until its setter runs, and a second call replaces the earlier value
	 * rather than merging with it.
	 */
	private GCPhaseDetail initialMark;
	private GCPhaseDetail rootRegionScanning;
	private GCPhaseDetail concurrentMarking;
	private GCPhaseDetail remark;
	private GCPhaseDetail cleanup;
	private GCPhaseDetail catchAllConcurrent;

	/**
	 * A new list on every call, in cycle order; phases not seen are null entries.
	 */
	@Override
	public List<GCPhaseDetail> getAllPhases() {
		// The list always has six entries, nulls included, so each position always maps to the
		// same phase. Callers that sum over it must skip null entries.
		List<GCPhaseDetail> phaseDetails = new ArrayList<>();
		phaseDetails.add(initialMark);
		phaseDetails.add(rootRegionScanning);
		phaseDetails.add(concurrentMarking);
		phaseDetails.add(remark);
		phaseDetails.add(cleanup);
		phaseDetails.add(catchAllConcurrent);
		return phaseDetails;
	}

	public GCPhaseDetail getInitialMark() {
		return initialMark;
	}

	public void setInitialMark(GCPhaseDetail initialMark) {
		this.initialMark = initialMark;
	}

	public GCPhaseDetail getRootRegionScanning() {
		return rootRegionScanning;
	}

	public void setRootRegionScanning(GCPhaseDetail rootRegionScanning) {
		this.rootRegionScanning = rootRegionScanning;
	}

	public GCPhaseDetail getConcurrentMarking() {
		return concurrentMarking;
	}

	public void setConcurrentMarking(GCPhaseDetail concurrentMarking) {
		this.concurrentMarking = concurrentMarking;
	}

	public GCPhaseDetail getRemark() {
		return remark;
	}

	public void setRemark(GCPhaseDetail remark) {
		this.remark = remark;
	}

	public GCPhaseDetail getCleanup() {
		return cleanup;
	}

	public void setCleanup(GCPhaseDetail cleanup) {
		this.cleanup = cleanup;
	}

	public GCPhaseDetail getCatchAllConcurrent() {
		return catchAllConcurrent;
	}

	public void setCatchAllConcurrent(GCPhaseDetail catchAllConcurrent) {
		this.catchAllConcurrent = catchAllConcurrent;
	}

}
