package com.renvalor.diamondgc.entity;

/**
 * The kind of young collection in a G1 cycle, as the unified log names it in "Pause Young (...)".
 */
public enum GCCycleType {
	NORMAL, CONCURRENT_START, PREPARE_MIXED, MIXED
}
