package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.parser.GCParserType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Parse results for one GC log: events, safepoints, tenuring data and flags describing the log
 * format. gcEvents, tenuringDatas and allocationStalls are created on first add, so their getters
 * return null until then.
 */
public class GCLog {

	private static final Logger	s_logger	= LogManager.getLogger(GCLog.class);

	private GCParserType parserType;
	private long rawJVMDuration;
	private GCEventCalendar initialTimeStamp;
	private List<GCEvent> gcEvents;
	
	private boolean isNewLogInSameFile;
	private boolean isGCDurationGraph;
	
	private Calendar prevLogFileLastTimeStamp;
	private GCEventCalendar startTimeStamp;	//can be wall clock, elapsed time etc. based on parserType
	private GCEventCalendar endTimeStamp;	//can be wall clock, elapsed time etc. based on parserType
	private boolean isParsingComplete;
	/**
	 * Starts as an empty map, not null, keyed by cause so each cause has at most one entry.
	 */
	private Map<GCCauseType, GCCauseData> failuresCount = new HashMap<>();
	
	private boolean isG1GCLog;
	private boolean isCMSGCLog;
	private boolean isIBMGCLog;
	private boolean isIBMOldGCLog;
	private boolean isShenandoahGCLog;
	private boolean isZGCLog;
	private boolean isAndroidGCLog;
	private boolean isJava9multiLineGCLog;
	private boolean isUnifiedGCLog;
	
	private CommandLineFlags commandLineFlags;
	
	private long totalCreatedBytes;
	/**
	 * Starts empty, unlike the other lists, because addSafePoint does not create it.
	 */
	private List<SafePoint> safePoints = new ArrayList<SafePoint>();
	private List<SimpleEvent> allocationStalls;
	
	private TenuringSummaryData tenuringSummaryData;
	private List<TenuringData> tenuringDatas;
	
	private long heapRegionSize;
	private boolean isMetaspaceUCCRPresent;
	
	private JStatMetrics jstatMetrics;
	
    /**
     * True if any of the ZGC, Android or Shenandoah flags is set. The flags have independent
     * setters, so more than one may be true.
     */
    public boolean isSingleGeneration() {
        return (isZGCLog || isAndroidGCLog || isShenandoahGCLog);
    }
    
	public void addGCEvent(GCEvent gcEvent) {
		if(gcEvents == null) {
			gcEvents = new ArrayList<GCEvent>();
		}
		gcEvents.add(gcEvent);
	}

	
	/**
	 * Replaces the event at loc and does not insert. loc must be in 0..size-1. If the list was
	 * null it is created empty here, so any loc throws IndexOutOfBoundsException.
	 */
	public void setGCEvent(GCEvent gcEvent, int loc) {
		if(gcEvents == null) {
			gcEvents = new ArrayList<GCEvent>();
		}
		gcEvents.set(loc, gcEvent);
	}
	
	public void addTenuringData(TenuringData tenuringData) {
		if(tenuringDatas == null) {
			tenuringDatas = new ArrayList<>();
		}
		tenuringDatas.add(tenuringData);
	}
	
	/**
	 * A null oParams leaves the initial timestamp untouched. Otherwise it is overwritten with
	 * whatever oParams holds, including null.
	 */
	public void setOParams(OtherParameters oParams) {
		if (oParams == null)
			return;
		
		setInitialTimeStamp(oParams.getInitialTimeStamp());
	}

	/**
	 * Unlike addGCEvent, this filters through GCEvent.isValidEvent. A rejected event is only
	 * logged and dropped, so the caller gets no signal.
	 */
	public void evaluateAndAddGCEvent(GCEvent gcEvent) {
		if(GCEvent.isValidEvent(gcEvent)) {
			if(gcEvents == null) {
				gcEvents = new ArrayList<>();
			}
			gcEvents.add(gcEvent);
		} else {
			s_logger.error("Not a valid event");
		}
	}
	
	/**
	 * One event per line, each followed by a newline. Returns an empty string when no events were
	 * ever added.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if(gcEvents == null) {
			return builder.toString();
		}
		for(GCEvent gcEvent : gcEvents) {
			builder.append(gcEvent);
			builder.append("\n");
		}
		return builder.toString();
	}
	
	public void addAllocationStall(SimpleEvent simpleEvent) {
		if(allocationStalls == null) {
			allocationStalls = new ArrayList<>();
		}
		allocationStalls.add(simpleEvent);
	}
	
	
	/**
	 * @return the gcEvents
	 */
	public List<GCEvent> getGcEvents() {
		// Returns the stored list itself, or null before the first add or set, so changes made by
		// the caller change this log.
		return gcEvents;
	}
	
	/**
	 * @param gcEvents the gcEvents to set
	 */
	public void setGcEvents(List<GCEvent> gcEvents) {
		// Keeps the caller's list, so later addGCEvent calls append to it. Null makes the next add
		// create a fresh list.
		this.gcEvents = gcEvents;
	}

	/**
	 * @return the initialTimeStamp
	 */
	public GCEventCalendar getInitialTimeStamp() {
		return initialTimeStamp;
	}
	
	/**
	 * @return the isNewLogInSameFile
	 */
	public boolean isNewLogInSameFile() {
		return isNewLogInSameFile;
	}
	
	/**
	 * @return the prevLogFileLastTimeStamp
	 */
	public Calendar getPrevLogFileLastTimeStamp() {
		return prevLogFileLastTimeStamp;
	}

	/**
	 * @param when the initialTimeStamp to set
	 */
	public void setInitialTimeStamp(GCEventCalendar when) {
		this.initialTimeStamp = when;
	}
	
	/**
	 * @param isNewLogInSameFile the isNewLogInSameFile to set
	 */
	public void setNewLogInSameFile(boolean isNewLogInSameFile) {
		this.isNewLogInSameFile = isNewLogInSameFile;
	}
	
	/**
	 * @param prevLogFileLastTimeStamp the prevLogFileLastTimeStamp to set
	 */
	public void setPrevLogFileLastTimeStamp(Calendar prevLogFileLastTimeStamp) {
		this.prevLogFileLastTimeStamp = prevLogFileLastTimeStamp;
	}

	public Map<GCCauseType, GCCauseData> getFailuresCount() {
		return failuresCount;
	}

	public void setFailuresCount(Map<GCCauseType, GCCauseData> failuresCount) {
		this.failuresCount = failuresCount;
	}

	public boolean isG1GCLog() {
		return isG1GCLog;
	}

	public void setG1GCLog(boolean isG1GC) {
		this.isG1GCLog = isG1GC;
	}

	/**
	 * @return the isShenandoahGCLog
	 */
	public boolean isShenandoahGCLog() {
		return isShenandoahGCLog;
	}

	/**
	 * @param isShenandoahGCLog the isShenandoahGCLog to set
	 */
	public void setShenandoahGCLog(boolean isShenandoahGCLog) {
		this.isShenandoahGCLog = isShenandoahGCLog;
	}
	
	

	/**
	 * @return the isAndroidGCLog
	 */
	public boolean isAndroidGCLog() {
		return isAndroidGCLog;
	}

	/**
	 * @param isAndroidGCLog the isAndroidGCLog to set
	 */
	public void setAndroidGCLog(boolean isAndroidGCLog) {
		this.isAndroidGCLog = isAndroidGCLog;
	}

	public CommandLineFlags getCommandLineFlags() {
		return commandLineFlags;
	}

	public void setCommandLineFlags(CommandLineFlags commandLineFlags) {
		this.commandLineFlags = commandLineFlags;
	}

	/**
	 * @return the tenuringSummaryData
	 */
	public TenuringSummaryData getTenuringSummaryData() {
		return tenuringSummaryData;
	}

	/**
	 * @param tenuringSummaryData the tenuringSummaryData to set
	 */
	public void setTenuringSummaryData(TenuringSummaryData tenuringSummaryData) {
		this.tenuringSummaryData = tenuringSummaryData;
	}

	/**
	 * @return the tenuringDatas
	 */
	public List<TenuringData> getTenuringDatas() {
		return tenuringDatas;
	}

	/**
	 * @param tenuringDatas the tenuringDatas to set
	 */
	public void setTenuringDatas(List<TenuringData> tenuringDatas) {
		this.tenuringDatas = tenuringDatas;
	}
	
	
	/**
	 * Does not create the list on demand, so it depends on safePoints not having been set to null.
	 */
	public void addSafePoint(SafePoint safePoint) {
		safePoints.add(safePoint);
	}

	/**
	 * @return the safePoints
	 */
	public List<SafePoint> getSafePoints() {
		return safePoints;
	}

	/**
	 * @param safePoints the safePoints to set
	 */
	public void setSafePoints(List<SafePoint> safePoints) {
		this.safePoints = safePoints;
	}

	/**
	 * @return the isIBMGCLog
	 */
	public boolean isIBMGCLog() {
		return isIBMGCLog;
	}

	/**
	 * @param isIBMGCLog the isIBMGCLog to set
	 */
	public void setIBMGCLog(boolean isIBMGCLog) {
		this.isIBMGCLog = isIBMGCLog;
	}

	/**
	 * @return the isIBMOldGCLog
	 */
	public boolean isIBMOldGCLog() {
		return isIBMOldGCLog;
	}

	/**
	 * @param isIBMOldGCLog the isIBMOldGCLog to set
	 */
	public void setIBMOldGCLog(boolean isIBMOldGCLog) {
		this.isIBMOldGCLog = isIBMOldGCLog;
	}
	
	
	public boolean isJava9MultiLineGCLog() {
        return isJava9multiLineGCLog;
    }

    public void setJava9MultiLineGCLog(boolean isJava9GCLog) {
        this.isJava9multiLineGCLog = isJava9GCLog;
    }

	/**
	 * @return the heapRegionSize
	 */
	public long getHeapRegionSize() {
		return heapRegionSize;
	}

	/**
	 * @param heapRegionSize the heapRegionSize to set
	 */
	public void setHeapRegionSize(long heapRegionSize) {
		this.heapRegionSize = heapRegionSize;
	}

	/**
	 * @return the isCMSGCLog
	 */
	public boolean isCMSGCLog() {
		return isCMSGCLog;
	}

	/**
	 * @param isCMSGCLog the isCMSGCLog to set
	 */
	public void setCMSGCLog(boolean isCMSGCLog) {
		this.isCMSGCLog = isCMSGCLog;
	}
	
	public boolean isZGCLog() {
		return isZGCLog;
	}

	public void setZGCLog(boolean isZGCLog) {
		this.isZGCLog = isZGCLog;
	}

	public boolean isUnifiedGCLog() {
	    return isUnifiedGCLog;
	}
	
    public void setUnifiedGCLog(boolean isUnifiedGCLog) {
        this.isUnifiedGCLog = isUnifiedGCLog;
    }

    /**
	 * @return the endTimeStamp
	 */
	public GCEventCalendar getEndTimeStamp() {
		return endTimeStamp;
	}


	/**
	 * @param endTimeStamp the endTimeStamp to set
	 */
	public void setEndTimeStamp(GCEventCalendar endTimeStamp) {
		this.endTimeStamp = endTimeStamp;
	}


	/**
	 * @return the startTimeStamp
	 */
	public GCEventCalendar getStartTimeStamp() {
		return startTimeStamp;
	}


	/**
	 * @param startTimeStamp the startTimeStamp to set
	 */
	public void setStartTimeStamp(GCEventCalendar startTimeStamp) {
		this.startTimeStamp = startTimeStamp;
	}

	public long getTotalCreatedBytes() {
		return totalCreatedBytes;
	}

	public void setTotalCreatedBytes(long totalCreatedBytes) {
		this.totalCreatedBytes = totalCreatedBytes;
	}
	
	/**
	 * Derived from parserType on each call. Returns null until setParserType is given a non-null
	 * type.
	 */
	public TimestampType getTimestampType() {
		if(parserType != null) {
			return parserType.getTimestampType();
		}
		return null;
	}

	/**
	 * @return the isParsingComplete
	 */
	public boolean isParsingComplete() {
		return isParsingComplete;
	}

	/**
	 * @param isParsingComplete the isParsingComplete to set
	 */
	public void setParsingComplete(boolean isParsingComplete) {
		this.isParsingComplete = isParsingComplete;
	}

	/**
	 * @return the rawJVMDuration
	 */
	public long getRawJVMDuration() {
		return rawJVMDuration;
	}

	/**
	 * @param rawJVMDuration the rawJVMDuration to set
	 */
	public void setRawJVMDuration(long rawJVMDuration) {
		this.rawJVMDuration = rawJVMDuration;
	}

	/**
	 * @return the parserType
	 */
	public GCParserType getParserType() {
		return parserType;
	}

	/**
	 * @param parserType the parserType to set
	 */
	public void setParserType(GCParserType parserType) {
		this.parserType = parserType;
	}

	public List<SimpleEvent> getAllocationStalls() {
		return allocationStalls;
	}

	public void setAllocationStalls(List<SimpleEvent> allocationStalls) {
		this.allocationStalls = allocationStalls;
	}

    /**
     * @return the isMetaspaceUCCRPresent
     */
    public boolean isMetaspaceUCCRPresent() {
        return isMetaspaceUCCRPresent;
    }

    /**
     * @param isMetaspaceUCCRPresent the isMetaspaceUCCRPresent to set
     */
    public void setMetaspaceUCCRPresent(boolean isMetaspaceUCCRPresent) {
        this.isMetaspaceUCCRPresent = isMetaspaceUCCRPresent;
    }

    /**
     * @return the isGCDurationGraph
     */
    public boolean isGCDurationGraph() {
        return isGCDurationGraph;
    }

    /**
     * @param isGCDurationGraph the isGCDurationGraph to set
     */
    public void setGCDurationGraph(boolean isGCDurationGraph) {
        this.isGCDurationGraph = isGCDurationGraph;
    }

	/**
	 * @return the jstatMetrics
	 */
	public JStatMetrics getJstatMetrics() {
		return jstatMetrics;
	}

	/**
	 * @param jstatMetrics the jstatMetrics to set
	 */
	public void setJstatMetrics(JStatMetrics jstatMetrics) {
		this.jstatMetrics = jstatMetrics;
	}
	
	
}
