/*
 * Represents one parsed GC event: its timestamp, type, subtype and cause, per-region heap sizes,
 * timings, and an optional collector-specific detail object. Region totals over young, old, perm
 * and metaspace feed saveOverallHeapSize, and overallSize in turn feeds getRelcaimedBytes and the
 * static validity checks. addGCTime and addYoungGenSize let a parser merge several partial
 * readings into one event. Detail objects are created lazily by the getOrCreate methods, and
 * getGCEventDetail returns the first one present in a fixed order.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.entity.cms.CMSDetail;
import com.renvalor.diamondgc.entity.g1.G1Detail;
import com.renvalor.diamondgc.entity.shenandoah.ShenandoahDetail;
import com.renvalor.diamondgc.entity.z.ZDetail;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.util.ExceptionUtil;

import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GCEvent extends SimpleEvent implements Comparable, Cloneable{
	private static final Logger s_logger = LogManager.getLogger(GCEvent.class);

	/**
	 * when, whenFormat and timeZoneStr are filled together by setWhen(GCEventCalendar);
	 * setWhen(Calendar) changes only when.
	 */
	private Calendar when;
	
	private String timeZoneStr;
	
	private GCEventDateFormat whenFormat;
	
	private GCCycleType cycleType;
	
	private Boolean isTimestampReset;
	
	private GCEventType gcType;
	private String androidGCType;
	private GCEventSubType gcSubType;
	//Z
	private ZDetail ZDetail;
	//Shenandoah
	private ShenandoahDetail shenandoahDetail;
	// G1
	private G1Detail g1Detail;
	// CMS
	private CMSDetail cmsDetail;
	
	
	
	private EventHeapSize youngGenSize;
	private EventHeapSize oldGenSize;
	

	private EventHeapSize permGenSize; // Perm gen memory size before and after GC
	private EventHeapSize metaSpaceSize;
	/**
	 * Either set directly or derived by saveOverallHeapSize from the region totals.
	 */
	private EventHeapSize overallSize; // memory size before and after complete GC
	private EventHeapSize humongousSize;

	private UCCR metaSpaceUCCR;
	
	
	private Long createdObjectsSize;
	private Long promotedObjectsSize;
	private GCTime transientTime;
	
	private GCCauseType gcCauseType;
	
	/**
	 * True only when overallSize exists and holds at least one non-null value.
	 */
	public boolean isOverallSizeValid() {
		if (overallSize != null && overallSize.isAnyDataPresent()) {
			return Boolean.TRUE;
		} else {
			return Boolean.FALSE;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("When: " + (when != null ? when.getTime(): "null"));
		builder.append(" type: " + gcType);
		builder.append(" Young: " + youngGenSize);
		builder.append(" old: " + oldGenSize);
		builder.append(" humongous: " + humongousSize);
		builder.append(" Perm: " + permGenSize);
		builder.append(" metaspace: " + metaSpaceSize);
		builder.append(" Overall: " + overallSize);
		builder.append(" Time: " + gcTime);
		return builder.toString();
	}
	
	/**
	 * Fills gaps in the inherited gcTime, treating the real time as pause time: with real 0.05 and
	 * both other times null, STW becomes 0.05 and concurrent 0. Values already set are kept, and a
	 * null gcTime leaves the event unchanged.
	 */
	public void saveGCTimeAsSTWTime() {
		try {
			if (gcTime == null) {
				return;
			}
			if (gcTime.getSTWTime() == null) {
				gcTime.setSTWTime(gcTime.getRealTime());
			}
			if (gcTime.getConcurrentTime() == null) {
				gcTime.setConcurrentTime(0f);
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Mirror of saveGCTimeAsSTWTime: a missing STW time becomes 0 and a missing concurrent time
	 * takes the real time.
	 */
	public void saveGCTimeAsConcurrentTime() {
		try {
			if (gcTime == null) {
				return;
			}
			if (gcTime.getSTWTime() == null) {
				gcTime.setSTWTime(0f);
			}
			if (gcTime.getConcurrentTime() == null) {
				gcTime.setConcurrentTime(gcTime.getRealTime());
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Because each total starts at 0, the resulting overallSize always has three non-null values,
	 * so isOverallSizeValid is true afterwards; humongousSize is not part of the totals.
	 */
	public void saveOverallHeapSize() {
		overallSize = new EventHeapSize(totalStartHeapSize(), totalEndHeapSize(), totalAllocatedHeapSize());
	}
	
	/**
	 * Sums the start sizes of young, old, perm and metaspace, skipping absent regions or values:
	 * young 50, old 100 and metaspace 20 give 170, and no data gives 0.
	 */
	public Long totalStartHeapSize() {
		Long total = new Long(0);
		if (youngGenSize != null && youngGenSize.getStartHeapSize() != null) {
			total= total + youngGenSize.getStartHeapSize();
		}
		if (oldGenSize != null  && oldGenSize.getStartHeapSize() != null) {
			total = total + oldGenSize.getStartHeapSize();
		}
		if (permGenSize != null  && permGenSize.getStartHeapSize() != null) {
			total = total + permGenSize.getStartHeapSize();
		}
		if (metaSpaceSize != null  && metaSpaceSize.getStartHeapSize() != null) {
			total = total + metaSpaceSize.getStartHeapSize();
		}
		return total;
	}
	
	/**
	 * Same summation over end sizes.
	 */
	public Long totalEndHeapSize() {
		Long total = new Long(0);
		if (youngGenSize != null && youngGenSize.getEndHeapSize() != null) {
			total = total + youngGenSize.getEndHeapSize();
		}
		if (oldGenSize != null && oldGenSize.getEndHeapSize() != null) {
			total = total + oldGenSize.getEndHeapSize();
		}
		if (permGenSize != null && permGenSize.getEndHeapSize() != null) {
			total = total + permGenSize.getEndHeapSize();
		}
		if (metaSpaceSize != null && metaSpaceSize.getEndHeapSize() != null) {
			total = total + metaSpaceSize.getEndHeapSize();
		}
		return total;
	}
	
	/**
	 * Same summation over allocated sizes.
	 */
	public Long totalAllocatedHeapSize() {
		Long total = new Long(0);
		if (youngGenSize != null && youngGenSize.getAllocatedSize() != null) {
			total = total + youngGenSize.getAllocatedSize();
		}
		if (oldGenSize != null && oldGenSize.getAllocatedSize() != null) {
			total = total + oldGenSize.getAllocatedSize();
		}
		if (permGenSize != null && permGenSize.getAllocatedSize() != null) {
			total = total + permGenSize.getAllocatedSize();
		}
		if (metaSpaceSize != null && metaSpaceSize.getAllocatedSize() != null) {
			total = total + metaSpaceSize.getAllocatedSize();
		}
		return total;
	}
	
	/**
	 * Start minus end of overallSize, e.g. 170 - 60 = 110; returns 0 when overallSize is null.
	 */
	public Long getRelcaimedBytes() {
		if (getOverallSize() == null) {
			return 0l;
		} else {
			return getOverallSize().getStartHeapSize() - getOverallSize().getEndHeapSize();
		}
	}

	/**
	 * The first time passed in is adopted as the event's gcTime; later ones are merged into it
	 * through GCTime.addGCTime. A null argument leaves the event unchanged.
	 */
	public void addGCTime(GCTime newGCTime) {
		if (newGCTime == null) {
			return;
		}
		if (this.gcTime == null) {
			this.gcTime = newGCTime;
			return;
		}
		this.gcTime.addGCTime(newGCTime);
	}
	
	/**
	 * The first size is stored as is; later ones replace youngGenSize with the result of
	 * GCUtil.add on the current and new sizes.
	 */
	public void addYoungGenSize(EventHeapSize eventSize) {
		if (eventSize == null) {
			return;
		}
		if (this.youngGenSize == null) {
			this.youngGenSize = eventSize;
			return;
		}
		this.youngGenSize = GCUtil.add(youngGenSize, eventSize);
	}
	
	/**
	 * Checks the detail objects in the order Z, Shenandoah, G1, CMS and returns the first non-null
	 * one, so the getOrCreate calls a parser makes decide which detail wins.
	 */
	public GCEventDetail getGCEventDetail() {
		if (this.ZDetail != null) {
			return this.ZDetail;
		}
		if (this.shenandoahDetail != null) {
			return this.shenandoahDetail;
		}
		if (this.g1Detail != null) {
			return this.g1Detail;
		}
		if (this.cmsDetail != null) {
			return this.cmsDetail;
		}
		return null;
	}
	
	public Calendar getWhen() {
		return when;
	}
	public void setWhen(Calendar when) {
		this.when = when;
	}
	

	public Boolean getIsTimestampReset() {
		return isTimestampReset;
	}

	public void setIsTimestampReset(Boolean isTimestampReset) {
		this.isTimestampReset = isTimestampReset;
	}
	
	/**
	 * Copies the calendar, its date format and its time zone string into this event; a null
	 * argument leaves all of them unchanged.
	 */
	public void setWhen(GCEventCalendar gcEventCalendar) {
		if (gcEventCalendar == null) {
			return;
		}
		this.gcEventWhen = gcEventCalendar;
		this.when = gcEventCalendar.getWhen();
		this.whenFormat = gcEventCalendar.getDateFormat();
		this.timeZoneStr = gcEventCalendar.getTimeZoneStr();
	}
	
	@Override
	public GCEventCalendar getGcEventWhen() {
		return gcEventWhen;
	}
	/**
	 * Reads the same gcType field as getGcType, so both getter and setter pairs stay in step.
	 */
	public GCEventType getGcEventType() {
		return gcType;
	}
	public void setGcEventType(GCEventType gcEventType) {
		this.gcType = gcEventType;
	}
	public GCTime getGcTime() {
		return gcTime;
	}
	public void setGcTime(GCTime gcTime) {
		this.gcTime = gcTime;
	}
	public GCEventType getGcType() {
		return gcType;
	}
	public void setGcType(GCEventType gcType) {
		this.gcType = gcType;
	}
	public EventHeapSize getYoungGenSize() {
		return youngGenSize;
	}
	public void setYoungGenSize(EventHeapSize youngGenSize) {
		this.youngGenSize = youngGenSize;
	}
	public EventHeapSize getOldGenSize() {
		return oldGenSize;
	}
	public void setOldGenSize(EventHeapSize oldGenSize) {
		this.oldGenSize = oldGenSize;
	}
	public EventHeapSize getPermGenSize() {
		return permGenSize;
	}
	public void setPermGenSize(EventHeapSize permGenSize) {
		this.permGenSize = permGenSize;
	}
	
	
	public EventHeapSize getMetaSpaceSize() {
		return metaSpaceSize;
	}

	public void setMetaSpaceSize(EventHeapSize metaSpaceSize) {
		this.metaSpaceSize = metaSpaceSize;
	}

	public EventHeapSize getOverallSize() {
		return overallSize;
	}
	public void setOverallSize(EventHeapSize overallSize) {
		this.overallSize = overallSize;
	}
	
	/**
	 * False when whenFormat is null or any value other than ABSOLUTE.
	 */
	public Boolean isWhenAbsolute() {
		return this.whenFormat == GCEventDateFormat.ABSOLUTE;
	}

	public String getTimeZoneStr() {
		return timeZoneStr;
	}

	public void setTimeZoneStr(String timeZoneStr) {
		this.timeZoneStr = timeZoneStr;
	}

	public GCEventDateFormat getWhenFormat() {
		return whenFormat;
	}

	public void setWhenFormat(GCEventDateFormat whenFormat) {
		this.whenFormat = whenFormat;
	}
	
	@Override
	public int compareTo(Object o) {
		return Integer.compare(this.hashCode(), o.hashCode());
	}

	/**
	 * Rejects null events, and events with zero start and end totals, no usable overallSize and no
	 * gcTime; an event with only a gcTime still passes.
	 */
	public static boolean isValidEvent(GCEvent gcEvent) {
		if (gcEvent == null) {
			return Boolean.FALSE;
		}
		if (gcEvent.totalStartHeapSize()==0 && gcEvent.totalEndHeapSize() == 0 && !gcEvent.isOverallSizeValid()) {
			if (gcEvent.getGcTime() == null) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Concurrent mark and region scan subtypes always pass, and remark and string deduplication
	 * pass when they have a gcTime. Every other event, including remark without a time, fails only
	 * when both totals are 0 and overallSize is null; here a non-null but empty overallSize is
	 * enough to pass.
	 */
	public static boolean isG1GCEventValid(GCEvent gcEvent) {
		if (gcEvent == null) {
			return Boolean.FALSE;
		}
		if (gcEvent.getGCEventSubType() != null && 
				(gcEvent.getGCEventSubType() == GCEventSubType.G1_CONCURRENT_MARK || gcEvent.getGCEventSubType() == GCEventSubType.G1_CONCURRENT_REGION_SCAN)) {
			return Boolean.TRUE;
		}
		if (gcEvent.getGCEventSubType() != null && 
				(gcEvent.getGCEventSubType() == GCEventSubType.G1_REMARK || gcEvent.getGCEventSubType() == GCEventSubType.G1_STRING_DEDUPLICATION)) {
			if (gcEvent.getGcTime() != null) {
				return Boolean.TRUE;
			}
		}
		
		if (gcEvent.totalStartHeapSize()==0 && gcEvent.totalEndHeapSize() == 0) {
			if (gcEvent.getOverallSize() == null) {
				return Boolean.FALSE;
			}
		}
		return Boolean.TRUE;
	}
	
	/**
	 * Returns null after logging if clone throws, so callers must handle a null copy.
	 */
	public GCEvent copy() {
		try {
			return (GCEvent) clone();
		} catch(Exception e) {
			s_logger.error("Failed to clone: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	public Long getCreatedObjectsSize() {
		return createdObjectsSize;
	}

	public void setCreatedObjectsSize(Long createdObjectsSize) {
		this.createdObjectsSize = createdObjectsSize;
	}

	public Long getPromotedObjectsSize() {
		return promotedObjectsSize;
	}

	public void setPromotedObjectsSize(Long promotedObjectsSize) {
		this.promotedObjectsSize = promotedObjectsSize;
	}

	public GCEventSubType getGCEventSubType() {
		return gcSubType;
	}

	public void setGCEventSubType(GCEventSubType gcEventSubType) {
		this.gcSubType = gcEventSubType;
	}

	public String getAndroidGCType() {
		return androidGCType;
	}

	public void setAndroidGCType(String androidGCType) {
		this.androidGCType = androidGCType;
	}

	public ShenandoahDetail getShenandoahDetail() {
		return shenandoahDetail;
	}

	public void setShenandoahDetail(ShenandoahDetail shenandoahDetail) {
		this.shenandoahDetail = shenandoahDetail;
	}

	/**
	 * Creates the detail on first use and returns the same instance afterwards; creating it also
	 * changes what getGCEventDetail returns.
	 */
	public ZDetail getOrCreateZDetail() {
		if (this.ZDetail != null) {
			return getZDetail();
		}
		this.ZDetail = new ZDetail();
		return getZDetail();
	}
	
	public ShenandoahDetail getOrCreateShenandoahDetail() {
		if (this.shenandoahDetail != null) {
			return getShenandoahDetail();
		}
		this.shenandoahDetail = new ShenandoahDetail();
		return getShenandoahDetail();
	}
	
	public G1Detail getOrCreateG1Detail() {
		if (this.g1Detail != null) {
			return getG1Detail();
		}
		this.g1Detail = new G1Detail();
		return getG1Detail();
	}

	public CMSDetail getOrCreateCMSDetail() {
		if (this.cmsDetail != null) {
			return getCMSDetail();
		}
		this.cmsDetail = new CMSDetail();
		return getCMSDetail();
	}
	
	/**
	 * Returns the same field as getCmsDetail.
	 */
	public CMSDetail getCMSDetail() {

		return cmsDetail;
	}
	
	public CMSDetail getCmsDetail() {
		return cmsDetail;
	}

	public void setCmsDetail(CMSDetail cmsDetail) {
		this.cmsDetail = cmsDetail;
	}

	public EventHeapSize getHumongousSize() {
		return humongousSize;
	}

	public void setHumongousSize(EventHeapSize humongousSize) {
		this.humongousSize = humongousSize;
	}

	public G1Detail getG1Detail() {
		return g1Detail;
	}

	public void setG1Detail(G1Detail g1Detail) {
		this.g1Detail = g1Detail;
	}

	public GCCauseType getGCCauseType() {
		return gcCauseType;
	}

	public void setGCCauseType(GCCauseType gcCauseType) {
		this.gcCauseType = gcCauseType;
	}

	public GCTime getTransientTime() {
		return transientTime;
	}

	public void setTransientTime(GCTime transientTime) {
		this.transientTime = transientTime;
	}

	public ZDetail getZDetail() {
		return ZDetail;
	}

	public void setZDetail(ZDetail zDetail) {
		ZDetail = zDetail;
	}

	public GCCycleType getCycleType() {
		return cycleType;
	}

	public void setCycleType(GCCycleType cycleType) {
		this.cycleType = cycleType;
	}

	public UCCR getMetaSpaceUCCR() {
		return metaSpaceUCCR;
	}

	public void setMetaSpaceUCCR(UCCR metaSpaceUCCR) {
		this.metaSpaceUCCR = metaSpaceUCCR;
	}
	
	

}
