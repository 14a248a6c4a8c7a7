package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.TimestampType;

/**
 * The log formats DiamondGCParserOrchestrator recognizes; each constant is named after the parser class that reads it.
 */
public enum GCParserType {
	IBMGCParser(TimestampType.IBM),
	UnifiedGCParser(TimestampType.UNIFIED),
	ShenandoahParser(TimestampType.UNIFIED),
	HotSpotGCParser(TimestampType.HOTSPOT),
	JStatParser(TimestampType.JSTAT);

	private TimestampType timestampType;

	GCParserType(TimestampType timestampType) {
		this.timestampType = timestampType;
	}

	public TimestampType getTimestampType() {
		return timestampType;
	}
}
