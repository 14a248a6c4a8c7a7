package com.renvalor.diamondgc.entity;

import java.util.List;

/**
 * Collector-specific phases of one GC cycle.
 */
public abstract class GCEventDetail {
	public abstract List<GCPhaseDetail> getAllPhases();
}
