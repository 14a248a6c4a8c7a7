/*
 * Turns a GC log written one XML-style element per line into a GCLog of GCEvent objects and
 * command-line flag values. isIBMGCLog is a quick static check over the first lines. parse walks
 * every line once, classifies it with whatTypeOfLogLine and hands it to static helpers that pull
 * out quoted attribute values. parse carries the event being built and its size objects across
 * lines: memory lines before a gc-end line set start sizes, and those after it set end sizes on
 * the same objects. An event is stored only when the next gc-start arrives or input ends, and the
 * flags then get a final PostParser pass.
 */
package com.renvalor.diamondgc.parser;

import com.renvalor.diamondgc.entity.CommandLineFlags;
import com.renvalor.diamondgc.entity.EventHeapSize;
import com.renvalor.diamondgc.entity.GCEvent;
import com.renvalor.diamondgc.entity.GCEventType;
import com.renvalor.diamondgc.entity.GCLog;
import com.renvalor.diamondgc.entity.GCTime;
import com.renvalor.diamondgc.entity.OtherParameters;
import com.renvalor.diamondgc.entity.TimestampType;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.reporter.ValueBytes;
import com.renvalor.diamondgc.util.GCUtil;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IBMGCParser {

	private static final Logger s_logger = LogManager
				.getLogger(IBMGCParser.class);

	/**
	 * Attribute values are read as the text after a marker such as name=" up to this closing
	 * quote.
	 */
	public static final String QUOTE = "\"";
	public static final String NAME = "name=\"";

	/**
	 * IBM GC Log's distinct signature: if more than 3 of the first 300 lines
	 * contain the keywords below then it's IBM.
	 */
	public static boolean isIBMGCLog(List<String> lines) {
		try {
			if (lines == null || lines.size() == 0) {
				return Boolean.FALSE;
			}

			// Only the first 300 lines are examined, or all of them when there are fewer, so a
			// long log is tested without a full scan.
			int investigationLineCount = Math.min(lines.size(), 300);
			int matchingCount = 0;
			String line;
			for ( int counter = 0; counter < investigationLineCount; counter++ ) {
				line = lines.get(counter);
				// A line counts once however many of these markers it holds. A log with 4 matching
				// lines passes; one with 3 does not.
				if ( line.contains("<gc-start ") || line.contains("<cycle-start ") || line.contains("<gc-op ") 
						|| line.contains("<gc-end ") || line.contains("<cycle-end ")
						|| line.contains("<attribute name=") || line.contains("<mem-info ") || line.contains("<mem ")) {
					matchingCount++;
				}
			}
			return matchingCount > 3 ? Boolean.TRUE : Boolean.FALSE;
		} catch (Exception e) {
			// Any exception, for example from a null entry in the list, is logged and the method
			// falls through to false.
			s_logger.error("Failed in is() method: " + ExceptionUtil.getBriefDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Result of whatTypeOfLogLine, which parse switches on. A new constant does nothing in parse
	 * unless a case is added there.
	 */
	public enum LogLineType{
		GC_START,
		TOTAL_MEMORY,
		YOUNG_MEMORY,
		OLD_MEMORY,
		GC_END,
		VM_ARG,
		OTHER
	}
	
	/**
	 * Returns null for a null or empty list. Otherwise it returns a GCLog, even when no line
	 * yields an event.
	 */
	public GCLog parse(List<String> lines, OtherParameters oParams) {
		if ( lines == null || lines.size() == 0) {
			return null;
		}
		GCLog gcLog = new GCLog();
		gcLog.setOParams(oParams);
		gcLog.setIBMGCLog(Boolean.TRUE);
		gcLog.setParserType(GCParserType.IBMGCParser);
		Iterator<String> iterator = lines.iterator();
		GCEvent gcEvent = null;
		String currentLine = null;
		// True between a gc-start line and the next gc-end line; it decides whether a memory line
		// describes the start or the end of the collection.
		boolean isGCStart = Boolean.FALSE;
		// These hold the size objects created for the current event, so a memory line after gc-end
		// updates the object already attached to that event rather than a new one.
		EventHeapSize overallSize = null;
		EventHeapSize youngGenSize = null;
		EventHeapSize oldGenSize = null;
		while ( iterator.hasNext() ) {
			try {
				currentLine = iterator.next();
				LogLineType type = this.whatTypeOfLogLine(currentLine);
				switch ( type ) {
				case GC_START:
					// The previous event is stored only here, after its end lines have been read,
					// and only if GCEvent.isValidEvent accepts it.
					if ( GCEvent.isValidEvent(gcEvent)) {
						addGCEvent(gcLog, gcEvent);
					}
					gcEvent = new GCEvent();
					gcEvent.setWhen(UniversalTimestampParser.parse(TimestampType.IBM, currentLine, gcLog));
					gcEvent.setGcEventType(parseGCType(currentLine));
					isGCStart = Boolean.TRUE;
					break;
					
				case TOTAL_MEMORY:
					// Inside the start block a new EventHeapSize is created and attached. After
					// gc-end the held object receives the end size, so the event sees the change
					// without another setter call.
					if ( isGCStart ) {
						overallSize = parseHeapSize(currentLine);
						gcEvent.setOverallSize(overallSize);
					} else {
						// If overallSize is still null here, parseHeapSize throws and the catch
						// below logs the line.
						overallSize = parseHeapSize(currentLine, overallSize);
					}
					break;
				case YOUNG_MEMORY:
					if ( isGCStart ) {
						youngGenSize = parseHeapSize(currentLine);
						gcEvent.setYoungGenSize(youngGenSize);
					} else {
						youngGenSize = parseHeapSize(currentLine, youngGenSize);
					}
					break;
				case OLD_MEMORY:
					if ( isGCStart ) {
						oldGenSize = parseHeapSize(currentLine);
						gcEvent.setOldGenSize(oldGenSize);
					} else {
						oldGenSize = parseHeapSize(currentLine, oldGenSize);
					}
					break;
					
				// gc-end also clears isGCStart, so the mem-info and mem lines that follow it
				// record end sizes. A gc-end before any gc-start throws on the null event and is
				// logged.
				case GC_END:
					gcEvent.setGcTime(parseGCTime(currentLine));
					isGCStart = Boolean.FALSE;
					break;
					
				case VM_ARG:
					parseCommandLineFlag(currentLine, gcLog);
					break;
					
				case OTHER:
					break;
				}
			} catch ( Exception e ) {
				// A line that fails to parse is logged and skipped. The loop goes on, and the
				// event and sizes built so far are kept.
				s_logger.error("Failed to parse the log line: " + currentLine
						+ ", because of: " + ExceptionUtil.getBriefDetails(e));
			}
		}
		// The last event has no following gc-start to store it, so it is stored here.
		if ( GCEvent.isValidEvent(gcEvent)) {
			addGCEvent(gcLog, gcEvent);
		}
		
		// Runs after the loop so that the NewRatio and size flags from every vmarg line are in
		// place before PostParser derives values from them.
		processCommandLineFlags(gcLog.getCommandLineFlags());
		return gcLog;
	}
	
	/**
	 * When no tenure line set an old gen size, it is derived from the overall and young sizes
	 * through GCUtil.subtractIfNotNull. If that fails, the event is still added without it.
	 */
	private void addGCEvent(GCLog gcLog, GCEvent gcEvent) {
		if ( gcEvent.getOldGenSize() == null ) {
			try {
				EventHeapSize oldGenSize = GCUtil.subtractIfNotNull(gcEvent.getOverallSize(), gcEvent.getYoungGenSize());
				gcEvent.setOldGenSize(oldGenSize);
			} catch ( Exception e ) {
				s_logger.error("Failed to compute old gen");
			}
		}
		gcLog.addGCEvent(gcEvent);
	}
	
	/**
	 * Does nothing when no vmarg line was seen, because only parseCommandLineFlag creates the
	 * flags object. Failures are logged, not thrown.
	 */
	private void processCommandLineFlags(CommandLineFlags flags) {
		try {
			if ( flags != null ) {
				PostParser.newRatioCompute(flags.getNewRatioString(), flags);
		    	PostParser.computeOldGenSize(flags);
			}
		}  catch ( Exception e ) {
			s_logger.error("Failed to parse final touches to Command Line Flags, because of: "
					+ ExceptionUtil.getBriefDetails(e));
		}
		
	}
		
	/**
	 * Each _LEN constant is the length of its marker and is passed to ParserUtil.plough together
	 * with that marker.
	 */
	public static final int NAME_LEN = "name=\"".length();
	public static final String XMN = "-Xmn";
	public static final int XMN_LEN = XMN.length();
	public static final String XMX = "-Xmx";
	public static final int XMX_LEN = XMX.length();
	public static final String XX_MAX_PERM_SIZE="-XX:MaxPermSize=";
	public static final int XX_MAX_PERM_SIZE_LEN = XX_MAX_PERM_SIZE.length();
	public static final String XX_PERM_SIZE="-XX:PermSize=";
	public static final int XX_PERM_SIZE_LEN = XX_PERM_SIZE.length();
	public static final String XX_META_SPACE_SIZE="-XX:MetaspaceSize=";
	public static final int XX_META_SPACE_SIZE_LEN = XX_META_SPACE_SIZE.length();
	public static final String FREE = "free=\"";
	
	/**
	 * Creates the GCLog's CommandLineFlags on first use. It then records the raw name="..." value
	 * of every vmarg line before checking for known flags.
	 */
	public static void parseCommandLineFlag(String line, GCLog gcLog) {
		CommandLineFlags flags = gcLog.getCommandLineFlags();
		if ( flags == null) {
			flags = new CommandLineFlags();
			gcLog.setCommandLineFlags(flags);
		}
		//Proceed anyway.
		flags.addRawString(ParserUtil.plough(line, NAME, NAME_LEN, QUOTE));
		
		// At most one flag is taken per line: the checks run in this order and each match returns.
		// For name="-Xmx2048m", the text after -Xmx up to the quote, 2048m, goes to
		// BytesFormatter.extractValueBytes and the result is converted to KB.
		if ( line.contains(XMN) ) {
			String stringValueWithBytes = ParserUtil.plough(line, XMN, XMN_LEN, QUOTE);
			ValueBytes valueBytes = BytesFormatter.extractValueBytes(stringValueWithBytes);
			// The cast to long drops any fractional KB.
			flags.setConfiguredYoungGenSize((long)BytesFormatter.convertToKB(valueBytes.getValue(), valueBytes.getFormat()));
			return;
		} 
		
		if ( line.contains(XX_META_SPACE_SIZE) ) {
			String stringValueWithBytes = ParserUtil.plough(line, XX_META_SPACE_SIZE, XX_META_SPACE_SIZE_LEN, QUOTE);
			ValueBytes valueBytes = BytesFormatter.extractValueBytes(stringValueWithBytes);
			flags.setConfiguredMetaSpaceSize((long)BytesFormatter.convertToKB(valueBytes.getValue(), valueBytes.getFormat()));
			return;
		} 
		
		if ( line.contains(XX_MAX_PERM_SIZE) ) {
			String stringValueWithBytes = ParserUtil.plough(line, XX_MAX_PERM_SIZE, XX_MAX_PERM_SIZE_LEN, QUOTE);
			ValueBytes valueBytes = BytesFormatter.extractValueBytes(stringValueWithBytes);
			flags.setConfiguredPermGenSize((long)BytesFormatter.convertToKB(valueBytes.getValue(), valueBytes.getFormat()));
			return;
		} 
		
		// Both -XX:MaxPermSize= and -XX:PermSize= set the configured perm gen size, so when a log
		// has both, the line read last wins.
		if ( line.contains(XX_PERM_SIZE) ) {
			String stringValueWithBytes = ParserUtil.plough(line, XX_PERM_SIZE, XX_PERM_SIZE_LEN, QUOTE);
			ValueBytes valueBytes = BytesFormatter.extractValueBytes(stringValueWithBytes);
			flags.setConfiguredPermGenSize((long)BytesFormatter.convertToKB(valueBytes.getValue(), valueBytes.getFormat()));
			return;
		} 
		
		if ( line.contains(XMX) ) {
			String stringValueWithBytes = ParserUtil.plough(line, XMX, XMX_LEN, QUOTE);
			ValueBytes valueBytes = BytesFormatter.extractValueBytes(stringValueWithBytes);
			flags.setConfiguredOverallSize((long)BytesFormatter.convertToKB(valueBytes.getValue(), valueBytes.getFormat()));
			return;
		} 
		
		
		// NewRatio is kept as a raw string; processCommandLineFlags turns it into sizes later.
		if ( line.contains("NewRatio") ) {
			flags.setNewRatioString(PostParser.getFlagValue(line, "NewRatio"));
			return;
		}
	}
	
	public static final int  FREE_LEN = FREE.length();
	public static final String TOTAL = "total=\"";
	public static final int TOTAL_LEN = TOTAL.length();
	public static final String DURATION_MS = "durationms=\"";
	public static final int DURATION_MS_LEN = DURATION_MS.length();
	public static final String USERTIME_MS = "usertimems=\"";
	public static final int USERTIME_MS_LEN = USERTIME_MS.length();
	public static final String SYSTEMTIME_MS = "systemtimems=\"";
	public static final int SYSTEMTIME_MS_LEN = SYSTEMTIME_MS.length();
	/**
	 * These tags match the literals isIBMGCLog tests, but whatTypeOfLogLine checks only some of
	 * them: cycle-start, cycle-end, gc-op and attribute lines fall to OTHER.
	 */
	public static final String GC_START_TAG = "<gc-start ";
	public static final String CYCLE_START_TAG = "<cycle-start ";
	public static final String GC_OP_TAG = "<gc-op ";
	public static final String GC_END_TAG = "<gc-end ";
	public static final String CYCLE_END_TAG = "<cycle-end ";
	public static final String ATTRIBUTE_NAME_TAG = "<attribute name=";
	public static final String MEM_INFO_TAG = "<mem-info ";
	public static final String MEM_TAG = "<mem ";
	public static final String GC_END_CLOSING_TAG = "</gc-end>";
	//<mem type="nursery" free="168592000" total="170717184" percent="98"/>
	//<mem type="tenure" free="1126467776" total="2147483648" percent="52" /> 
	public static final String TYPE_NURSERY = "type=\"nursery\"";
	public static final String TYPE_EDEN = "type=\"eden\"";
	public static final String TYPE_TENURE = "type=\"tenure\"";
	
	public static final String VMARG_TAG = "<vmarg name=";
	// <gc-end id="8" type="global" contextid="0" timestamp="2015-10-23T10:08:36.632" intervalms="340280.162">
	//  <mem-info id="9" free="1636858256" total="2147483648" percent="76">
	//    <mem type="nursery" free="0" total="238551040" percent="0" >
	//      <mem type="allocate" free="0" total="238550984" percent="0" />
	//      <mem type="survivor" free="0" total="56" percent="0" />
	//    </mem>
	//    <mem type="tenure" free="1636858256" total="1909444608" percent="85" >
	//      <mem type="soa" free="1625930200" total="1624195072" percent="100" />
	//      <mem type="loa" free="10928056" total="285249536" percent="3" />
	//    </mem>
	//    <remembered-set count="758" />
	//  </mem-info>
	//  <refs-cleared soft="0" weak="0" phantom="0" />
	//  <finalization objects-queued="0" />
	//  <compact movedbytes="52332328" movedobjects="152993" />
	//  <cycle-end id="10" type="global" contextid="0" timestamp="2015-10-23T10:08:36.632" intervalms="0.000" />
	//  <gc-op id="11" type="global" timems="3342.379" contextid="0" timestamp="2015-10-23T10:08:39.975" />
	// </gc-end>
	
	// <gc-end id="13" type="scavenge" contextid="0" timestamp="2015-11-06T09:49:32.000">
	//  <mem-info id="14" free="2036677832" total="2147483648" percent="94">
	//    <mem type="nursery" free="228751872" total="238551040" percent="95">
	//      <mem type="allocate" free="228750664" total="238550984" percent="95" />
	//    </mem>
	//    <mem type="tenure" free="1807926160" total="1909444608" percent="94" >
	//      <mem type="soa" free="1763790456" total="1763791872" percent="99" />
	//      <mem type="loa" free="44135704" total="145652736" percent="30" />
	//    </mem>
	//    <remembered-set count="285" />
	//  </mem-info>
	//   <refs-cleared soft="0" weak="0" phantom="0" />
	//   <finalization objects-queued="0" />
	//   <compact movedbytes="12173040" movedobjects="5621" />
	// </gc-end>
	public static GCTime parseGCTime(String currentLine) {
		// Reads durationms, usertimems and systemtimems, each in milliseconds, and stores them in
		// seconds. An attribute that StringUtil.isValid rejects leaves that time unset in the new
		// GCTime.
		String durationString = ParserUtil.plough(currentLine, DURATION_MS, DURATION_MS_LEN, QUOTE);
		String userTimeString = ParserUtil.plough(currentLine, USERTIME_MS, USERTIME_MS_LEN, QUOTE);
		String systemTimeString = ParserUtil.plough(currentLine, SYSTEMTIME_MS, SYSTEMTIME_MS_LEN, QUOTE);
		GCTime gcTime = new GCTime();
		
		// 3342.379, which means 3342.379 msec (3 seconds)
		if ( StringUtil.isValid(durationString) ) {
			float duration = Float.valueOf(durationString)/1000;
			// The one duration serves as both real time and stop-the-world time.
			gcTime.setRealTime(duration);
			gcTime.setSTWTime(duration);
		}
		//Sample from WAS report: usertimems="2.656" systemtimems="0.586"
		if ( StringUtil.isValid(userTimeString) ) {
			// For usertimems="2.656" this stores 0.002656.
			gcTime.setUserTime(Float.valueOf(userTimeString)/1000);
		}
		if ( StringUtil.isValid(systemTimeString) ) {
			gcTime.setSysTime(Float.valueOf(systemTimeString)/1000);
		}
		
		return gcTime;
	}
	
	/**
	 * Completes an existing EventHeapSize with the used size after collection and the total,
	 * leaving its start size as it was. The same object is returned.
	 */
	public static EventHeapSize parseHeapSize(String currentLine, EventHeapSize eventHeapSize) {
		String freeSizeString = ParserUtil.plough(currentLine, FREE, FREE_LEN, QUOTE);
		String totalSizeString = ParserUtil.plough(currentLine, TOTAL, TOTAL_LEN, QUOTE);

		Long freeSize = convertToKB(freeSizeString);
		Long totalSize = convertToKB(totalSizeString);

		// Used size is total minus free, each converted to KB first, so the result is in KB.
		Long startSize = totalSize - freeSize;
		eventHeapSize.setEndHeapSize(startSize);
		eventHeapSize.setAllocatedSize(totalSize);
		return eventHeapSize;
	}
	
	/**
	 * Creates the EventHeapSize for the start of an event, with the used size as start size and
	 * the total as allocated size; parse later completes it with the other overload.
	 */
	public static EventHeapSize parseHeapSize(String currentLine) {
		String freeSizeString = ParserUtil.plough(currentLine, FREE, FREE_LEN, QUOTE);
		String totalSizeString = ParserUtil.plough(currentLine, TOTAL, TOTAL_LEN, QUOTE);

		Long freeSize = convertToKB(freeSizeString);
		Long totalSize = convertToKB(totalSizeString);

		Long startSize = totalSize - freeSize;
		EventHeapSize eventHeapSize = new EventHeapSize();
		eventHeapSize.setStartHeapSize(startSize);
		eventHeapSize.setAllocatedSize(totalSize);
		return eventHeapSize;
	}
	
	/**
	 * Parses a byte count as a float and returns it in KB, truncated to a long. A null or
	 * non-numeric string throws, which the per-line catch in parse logs.
	 */
	public static Long convertToKB(String heapSizeString) {
		// free="2031387552" total="2147483648"
		// values are in bytes.
		return (long) BytesFormatter.convertToKB(Float.valueOf(heapSizeString), BytesFormatter.Format.b);
	}
	
	/**
	 * type="global is matched without its closing quote, so any type value starting with global
	 * counts as FULL, while the other types must match exactly. A line with type="partial gc"
	 * becomes YOUNG, and an unlisted type becomes OTHER.
	 */
	public static GCEventType parseGCType(String currentLine) {
		//Line Example: 
		//<gc-start id="1" type="global" contextid="0" timestamp="2015-10-16T15:29:39 */
		//<gc-start id="1" type="partial gc" contextid="0" timestamp="2015-08-24T16:33:56.206">
		//<gc-start id="85077" type="scavenger" contextid="34707" timestamp="2015-09-23T22:25:17.146"/
		//<gc-start id="15827" type="tenured" contextid="15931" timestamp="2015-09-24T01:57:14.469"/
		if ( currentLine.contains("type=\"global") || currentLine.contains("type=\"tenured\"") ) {
			return GCEventType.FULL;
		} else if ( currentLine.contains("type=\"scavenge\"") || currentLine.contains("type=\"scavenger\"") 
				|| currentLine.contains("type=\"partial gc\"") || currentLine.contains("type=\"nursery\"")) {
			return GCEventType.YOUNG;
		} else {
			return GCEventType.OTHER;
		}
	}
	
	/**
	 * The order of checks sets precedence: a line holding both a gc-start and a gc-end tag is
	 * GC_START, and a line StringUtil.isValid rejects is OTHER.
	 */
	private LogLineType whatTypeOfLogLine(String currentLine) {
		if ( !StringUtil.isValid(currentLine) ) {
			return LogLineType.OTHER;
		}
		if ( currentLine.contains(GC_START_TAG) ) {
			return LogLineType.GC_START;
		} else if (currentLine.contains(MEM_INFO_TAG) ) {
			return LogLineType.TOTAL_MEMORY;
		} else
		if ( currentLine.contains(MEM_TAG) ) {
			// A mem line of any other type, such as allocate, soa or loa, matches neither branch
			// and falls through to the gc-end and vmarg checks. Only the nursery, eden and tenure
			// totals are used.
			if ( currentLine.contains(TYPE_NURSERY) || currentLine.contains(TYPE_EDEN) ) {
				return LogLineType.YOUNG_MEMORY;
			} else if ( currentLine.contains(TYPE_TENURE) ) {
				return LogLineType.OLD_MEMORY;
			}
		}
		if ( currentLine.contains(GC_END_TAG) ) {
			return LogLineType.GC_END;
		}
		if ( currentLine.contains(VMARG_TAG) ) {
			return LogLineType.VM_ARG;
		}
		
		return LogLineType.OTHER;
	}
	
}
