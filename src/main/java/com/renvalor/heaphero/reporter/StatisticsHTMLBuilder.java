/*
 * Turns a HeapStats analysis into display text, flags and chart or table fragments for an HTML
 * report. Each accessor reads one figure from the inherited hs, formats counts with US digit
 * grouping or sizes with BytesFormatter, and on any exception logs the details and returns a
 * fallback such as "n/a", "", "None" or false. Wasted-memory figures are computed lazily:
 * wastedMemory, toWastedMemoryJSON and buildWastedMemoryGraph run computeWastedMemory first
 * whenever wastedMemorySize is not yet valid, then read the fields it fills. Percentages come from
 * the generator's formatter, and heapSizeConfig drives the generator itself to print into a fresh
 * buffer.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.framework.entity.AComparableObjectLong;
import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.superpower.report.FormattedOutputBuffer;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Suppresses all warnings, which covers the raw ArrayList and raw AComparableObjectLong
 * constructions below.
 */
@SuppressWarnings("all")
public class StatisticsHTMLBuilder extends BaseHTMLBuilder {
	/**
	 * Shared by every method here; each catch block writes the exception details to it instead of
	 * rethrowing.
	 */
	protected static final Logger s_logger = LogManager.getLogger(StatisticsHTMLBuilder.class);
	
	/**
	 * Formats the total object size through BytesFormatter; any failure, including a missing hs,
	 * yields "n/a".
	 */
	public String heapSize(){
		try{
			return BytesFormatter.toStringInputInBytes(hs.totalObjSize());
		}catch(Exception e){
			s_logger.error("Failed to heapSize(): " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public String objectCount(){
		try{
			 // Locale.US fixes the grouping regardless of the platform default, so 1234567 becomes
			 // "1,234,567".
			 return NumberFormat.getNumberInstance(Locale.US).format(hs.numAllObjs());
		}catch(Exception e){
			s_logger.error("Failed to objectCount(): " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public String classCount(){
		try{
			 return NumberFormat.getNumberInstance(Locale.US).format(hs.numClasses());
		}catch(Exception e){
			s_logger.error("Failed to classCount(): " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public String threadCount(){
		try{
			int count = hs.heap.threadStacksTable.size();
			// A table with no thread stacks is shown as "n/a", the same text as a failure, rather
			// than "0".
			if (count == 0)
				return "n/a";
			else
				return NumberFormat.getNumberInstance(Locale.US).format(count);
		}catch(Exception e){
			s_logger.error("Failed to threadCount(): " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	/**
	 * Formatted total of wasted bytes, set only at the end of a successful computeWastedMemory;
	 * the lazy callers treat an invalid value as not yet computed.
	 */
	public String wastedMemorySize;
	/**
	 * Percentage of wasted memory as returned by generator.f.percentDouble; stays 0.0 until
	 * computeWastedMemory succeeds.
	 */
	public double wastedMemoryPercentage;
	
	/**
	 * One entry per detected problem type, pairing the type with its overhead in bytes; entries
	 * are appended and never cleared here.
	 */
	public List<AComparableObjectLong<ProblemType>> wastedMemorySegments = new ArrayList(); 
	/**
	 * Passed to percentText together with each segment size when building the chart labels.
	 */
	public static final String LESS_THAN = "<";
	/**
	 * Returned by heapSizeConfig in place of the generator output when that output reports the
	 * -Xmx setting as correct.
	 */
	public static final String NO_REC = "No major recommendations.";
	
	/**
	 * Sums the overhead of every analysis that exists, skipping null ones, and records each as a
	 * segment. For example, duplicate strings of 3,000,000 bytes and boxed numbers of 1,000,000
	 * bytes give a total of 4,000,000 and two segments, which are then sorted in the order
	 * AComparableObjectLong defines before the total is turned into a percentage and a size text.
	 */
	public void computeWastedMemory(){
		long totalWastedSize = 0;
		
		
		try{
			if (hs.dupStrings != null){
				totalWastedSize += hs.dupStrings.dupStringsOvhd;
				wastedMemorySegments.add(new AComparableObjectLong(ProblemType.DUPLICATE_STRINGS,hs.dupStrings.dupStringsOvhd));
			}
			if (hs.dupPrimitiveArrays != null){ 
				totalWastedSize += hs.dupPrimitiveArrays.dupObjsOvhd;
				wastedMemorySegments.add(new AComparableObjectLong(ProblemType.DUPLICATE_PRIMITIVE_ARRAYS,hs.dupPrimitiveArrays.dupObjsOvhd));
			}
			if (hs.dupOtherObjects != null) {
				totalWastedSize += hs.dupOtherObjects.dupObjsOvhd;
				wastedMemorySegments.add(new AComparableObjectLong(ProblemType.DUPLICATE_OBJECTS,hs.dupOtherObjects.dupObjsOvhd));
			}
			if (hs.badCollections() != null) {
				totalWastedSize += hs.badCollections().ovhd;
				wastedMemorySegments.add(new AComparableObjectLong(ProblemType.INEFFICIENT_COLLECTIONS,hs.badCollections().ovhd));
			}
			if (hs.badPrimitiveArrays() != null) {
				totalWastedSize += hs.badPrimitiveArrays().ovhd; 
				wastedMemorySegments.add(new AComparableObjectLong(ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS,hs.badPrimitiveArrays().ovhd));
			}
			if (hs.badObjArrays() != null) {
				totalWastedSize += hs.badObjArrays().ovhd;
				wastedMemorySegments.add(new AComparableObjectLong(ProblemType.INEFFICIENT_OBJ_ARRAYS,hs.badObjArrays().ovhd));
			}
			if (hs.boxedNumbers() != null) {
				totalWastedSize += hs.boxedNumbers().ovhd;
				wastedMemorySegments.add(new AComparableObjectLong(ProblemType.BOXED_NUMBERS,hs.boxedNumbers().ovhd));
			}
			// Only the first unfinalized root is counted, using its retained memory across all
			// generations; a null or empty list adds nothing.
			if (hs.unfinalizedObjRoots != null && hs.unfinalizedObjRoots.size() > 0){
				totalWastedSize += hs.unfinalizedObjRoots.get(0).getRetainedMemForAllGens();
				wastedMemorySegments.add(new AComparableObjectLong(ProblemType.WAITING_FINALIZATION,hs.unfinalizedObjRoots.get(0).getRetainedMemForAllGens()));
			}
			
			Collections.sort(wastedMemorySegments);
			wastedMemoryPercentage = generator.f.percentDouble(totalWastedSize);
			wastedMemorySize = BytesFormatter.toStringInputInBytes(totalWastedSize);
		}catch(Exception e){
			s_logger.error("Failed to computeWastedMemory(): " + ExceptionUtil.getDetails(e));
		}
	}
	
	public String wastedMemory(){
		if (!StringUtil.isValid(wastedMemorySize))
			computeWastedMemory();
		
		// Math.round rounds half up, so a percentage of 12.5 shows as "(13%)" after the size text.
		return wastedMemorySize + " (" + Math.round(wastedMemoryPercentage) + "%)" ;
	}
	
	/**
	 * Emits one object literal per segment for a chart: y holds the raw byte count, the font size
	 * is fixed at 12, the label joins the problem's display text, its formatted size and its
	 * percentage, and url joins the text URL_PREFIX with the problem's internal hyperlink. Keys
	 * are unquoted, and every entry, including the last, ends with ", ".
	 */
	public String toWastedMemoryJSON(){
		
		try{
			if (!StringUtil.isValid(wastedMemorySize))
				computeWastedMemory();
			
			StringBuilder builder = new StringBuilder();
			
			for (AComparableObjectLong<ProblemType> aComparableObjectLong : wastedMemorySegments) {
				long size = aComparableObjectLong.getCount();
				String formattedSize = BytesFormatter.toStringInputInBytes(aComparableObjectLong.getCount());
				builder.append("{y: ").append(size).append(", indexLabelFontSize: ").append(12).append(", label: \"").append(aComparableObjectLong.getObject().getDisplayText()).append(" ").append(formattedSize)
				.append(" (").append(generator.f.percentText(LESS_THAN, size)).append(")").append("\", url: \"").append("URL_PREFIX").append(aComparableObjectLong.getObject().getInternalHyperlink()).append("\"}, ");
			}
	
			return builder.toString();
		}catch(Exception e){
			s_logger.error("Failed to compute toWastedMemoryJSON: " + ExceptionUtil.getDetails(e));
		}
		// Failure yields an empty string, so the chart receives no entries.
		return "";
	}
	
	/**
	 * Produces a single table row holding a progress bar; aria-valuenow gets the unrounded double,
	 * for example 12.5, while the bar width and its visible text use the rounded "13%". The
	 * percentage is not clamped to 100.
	 */
	public String buildWastedMemoryGraph(){
		try{
				if (!StringUtil.isValid(wastedMemorySize))
					computeWastedMemory();

				StringBuilder builder = new StringBuilder();

				double percentage = wastedMemoryPercentage;
				String percentageText =Math.round(wastedMemoryPercentage) + "%";
				
				builder.append("<tr>")
				.append("<td>")
				.append("<div class=\"progress\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\"" +percentage+ "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:"+percentageText+"\">"+percentageText+"</div></div></td>")		
				.append("</tr>");

				
				return builder.toString();
		}catch (Exception e) {
			s_logger.error("Failed to compute buildWastedMemoryGraph: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	
	public boolean isDuplicateStringsDetected(){
		try{
			// A null dupStrings throws here; the exception is caught and the method answers false.
			return hs.dupStrings.dupStringsOvhd > 0;
		}catch(Exception e){
			s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public String totalStrings(){
		try{
			// Counts every string examined; uniqueStrings counts distinct values and
			// duplicateStrings counts the value from nUniqueDupStringValues().
			return NumberFormat.getNumberInstance(Locale.US).format( hs.dupStrings.nStrings);
		}catch(Exception e){
			s_logger.error("Failed to compute totalStrings: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	public String uniqueStrings(){
		try{
			return NumberFormat.getNumberInstance(Locale.US).format( hs.dupStrings.nUniqueStringValues);
		}catch(Exception e){
			s_logger.error("Failed to compute uniqueStrings: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public String duplicateStrings(){
		try{
			return NumberFormat.getNumberInstance(Locale.US).format(hs.dupStrings.nUniqueDupStringValues());
		}catch(Exception e){
			s_logger.error("Failed to compute uniqueStrings: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	/**
	 * Same shape as the other overhead methods: size text, the percentage from
	 * generator.f.percentText in parentheses, and a trailing space.
	 */
	public String duplicateStringsoverhead(){
		try{
			String percentageText = generator.f.percentText(hs.dupStrings.dupStringsOvhd);
			String size = BytesFormatter.toStringInputInBytes(hs.dupStrings.dupStringsOvhd);
	        return  size + " (" + percentageText+ ") ";
	        
		}catch(Exception e){
			s_logger.error("Failed to compute overhead: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public boolean isIneffficientCollectionsDetected(){
		// A null badCollections() result makes isIneffficiencyDetected catch the exception and
		// answer false.
		return isIneffficiencyDetected(hs.badCollections());
	}
	
	public String totalCollectionsCount(){
		try{
			 return NumberFormat.getNumberInstance(Locale.US).format(hs.badCollections().nObjs);
		}catch(Exception e){
			s_logger.error("Failed to compute totalCollectionsCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public String ineffficientCollectionsCount(){
		try{
			 return NumberFormat.getNumberInstance(Locale.US).format(hs.badCollections().nBadObjs);
		}catch(Exception e){
			s_logger.error("Failed to compute ineffficientCollectionsCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public String ineffficientCollectionsOverhead(){
		try{
			String percentageText = generator.f.percentText(hs.badCollections().ovhd);
			String size = BytesFormatter.toStringInputInBytes(hs.badCollections().ovhd);
	        return  size + " (" + percentageText + ") ";
		}catch(Exception e){
			s_logger.error("Failed to compute ineffficientCollectionsOverhead: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	
	public boolean isIneffficientPrimitiveArraysDetected(){
		return isIneffficiencyDetected(hs.badPrimitiveArrays());
	}
	
	public String totalPrimitiveArraysCount(){
		try{
			 return NumberFormat.getNumberInstance(Locale.US).format(hs.badPrimitiveArrays().nObjs);
		}catch(Exception e){
			s_logger.error("Failed to compute totalObjectArraysCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public String ineffficientPrimitiveArraysCount(){
		try{
			 return NumberFormat.getNumberInstance(Locale.US).format(hs.badPrimitiveArrays().nBadObjs);
		}catch(Exception e){
			s_logger.error("Failed to compute ineffficientObjectArraysCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public String ineffficientPrimitiveArraysOverhead(){
		try{
			String percentageText = generator.f.percentText(hs.badPrimitiveArrays().ovhd);
			
			String size = BytesFormatter.toStringInputInBytes(hs.badPrimitiveArrays().ovhd);
	        return  size + " (" + percentageText + ") ";
		}catch(Exception e){
			s_logger.error("Failed to compute ineffficientObjectArraysOverhead: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public boolean isIneffficientObjectArraysDetected(){
		return isIneffficiencyDetected(hs.badObjArrays());
	}
	
	public String totalObjectArraysCount(){
		try{
			 return NumberFormat.getNumberInstance(Locale.US).format(hs.badObjArrays().nObjs);
		}catch(Exception e){
			s_logger.error("Failed to compute totalObjectArraysCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public String ineffficientObjectArraysCount(){
		try{
			 return NumberFormat.getNumberInstance(Locale.US).format(hs.badObjArrays().nBadObjs);
		}catch(Exception e){
			s_logger.error("Failed to compute ineffficientObjectArraysCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public String ineffficientObjectArraysOverhead(){
		try{
			String percentageText = generator.f.percentText(hs.badObjArrays().ovhd);
			String size = BytesFormatter.toStringInputInBytes(hs.badObjArrays().ovhd);
	        return  size + " (" + percentageText + ") ";
		}catch(Exception e){
			s_logger.error("Failed to compute ineffficientObjectArraysOverhead: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public boolean isBoxedStatsDetected(){
		try{
			// Unlike the other detectors, which test for any positive value, boxed numbers count
			// only at or above generator.minReportedSize; an overhead exactly equal to that
			// threshold is reported.
			if (hs.boxedNumbers().ovhd >= generator.minReportedSize){
				return Boolean.TRUE;
			}
		}catch(Exception e){
			s_logger.error("Failed to compute isBoxedStatsAvailable(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public String totalBoxedObjects(){
		try{
			 return NumberFormat.getNumberInstance(Locale.US).format(hs.boxedNumbers().nObjs);
		}catch(Exception e){
			s_logger.error("Failed to compute totalBoxedObjects: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public String boxedOverhead(){
		try{
			String percentageText = generator.f.percentText(hs.boxedNumbers().ovhd);
			String size = BytesFormatter.toStringInputInBytes(hs.boxedNumbers().ovhd);
	        return  size + " (" + percentageText + ") ";
		}catch(Exception e){
			s_logger.error("Failed to compute overhead: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public boolean isObjectHeadersDetected(){
		try{
			// Detection only needs a positive fixed per-object overhead; the total is computed
			// separately in totalSizeOfObjectHeaders.
			return  hs.fixedPerObjectOvhd() > 0;
		}catch(Exception e){
			s_logger.error("Failed to compute isObjectHeadersDetected(): " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public String objectHeaderSize(){
		try{
			 return BytesFormatter.toStringInputInBytes( hs.fixedPerObjectOvhd());
		}catch(Exception e){
			s_logger.error("Failed to compute ObjectHeaderSize: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	
	public String totalSizeOfObjectHeaders(){
		try{
			int perObjOvhd = hs.fixedPerObjectOvhd();
			// Total header cost is the fixed per-object overhead times the number of objects, so
			// 16 bytes across 1,000,000 objects gives 16,000,000 bytes.
			long totalOvhd = perObjOvhd * hs.numAllObjs() ;
			
			String percentageText = generator.f.percentText(totalOvhd);
			String size = BytesFormatter.toStringInputInBytes(totalOvhd);
	        return  size + " (" + percentageText + ") ";
		}catch(Exception e){
			s_logger.error("Failed to compute totalSizeOfObjectHeaders: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public boolean isDuplicatePrimitiveArraysDetected(){
		try{
			DupObjStats doo = hs.dupPrimitiveArrays;
			// Without duplicate-array statistics there is nothing to report; otherwise only a
			// positive overhead counts as detected.
			if (doo == null)
				return Boolean.FALSE;
			long ovhdVal = doo != null ? doo.dupObjsOvhd : 0;	
			return ovhdVal > 0; 
		}catch(Exception e){
			s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public String duplicatePrimitiveArraysCount(){
		try{
			DupObjStats doo = hs.dupPrimitiveArrays;
			// Duplicates are all arrays minus distinct ones, so 500 arrays with 120 distinct
			// contents give 380.
			int duplicateObjectsCount = doo.nObjs - doo.nUniqObjs;
			return NumberFormat.getNumberInstance(Locale.US).format(duplicateObjectsCount);
		}catch(Exception e){
			s_logger.error("Failed to compute duplicatePrimitiveArraysCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	public String duplicatePrimitiveArraysOverhead(){
		try{
			String percentageText = generator.f.percentText(hs.dupPrimitiveArrays.dupObjsOvhd);
			String size = BytesFormatter.toStringInputInBytes(hs.dupPrimitiveArrays.dupObjsOvhd);
	        return  size + " (" + percentageText + ") ";
		}catch(Exception e){
			s_logger.error("Failed to compute duplicatePrimitiveArraysOverhead: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	public boolean isDuplicateObjectsDetected(){
		try{
			DupObjStats doo = hs.dupOtherObjects;
			if (doo == null)
				return Boolean.FALSE;
			long ovhdVal = doo != null ? doo.dupObjsOvhd : 0;	
			return ovhdVal > 0; 
		}catch(Exception e){
			s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}


	public String duplicateObjectsCount(){
		try{
			DupObjStats doo = hs.dupOtherObjects;
			// Same subtraction as for primitive arrays, applied to the other-object statistics; a
			// null dupOtherObjects throws and yields "n/a".
			int duplicateObjectsCount = doo.nObjs - doo.nUniqObjs;
			return NumberFormat.getNumberInstance(Locale.US).format(duplicateObjectsCount);
		}catch(Exception e){
			s_logger.error("Failed to compute duplicateObjectsCount: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}

	public String duplicateObjectsOverhead(){
		try{
			String percentageText = generator.f.percentText(hs.dupOtherObjects.dupObjsOvhd);
			String size = BytesFormatter.toStringInputInBytes(hs.dupOtherObjects.dupObjsOvhd);
	        return  size + " (" + percentageText + ") ";
		}catch(Exception e){
			s_logger.error("Failed to compute duplicateObjectsOverhead: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	public String heapSizeConfig(){
		try{
			// The buffer must be replaced before printHeapConfigStats runs so that getOutput
			// returns only the heap configuration text; this replaces whatever buffer the
			// generator held before.
			generator.b = new FormattedOutputBuffer();
			generator.printHeapConfigStats();
			
			String superPowerRec = generator.b.getOutput();
			// Matching is on the exact sentence, so any wording change in the generator's output
			// means the full text is returned instead of NO_REC.
			if (!superPowerRec.contains("Maximum heap size (-Xmx) is configured properly for your working set."))
				return superPowerRec;
			else
				return NO_REC;
		}catch(Exception e){
			s_logger.error("Failed to compute heapSizeConfig(): " + ExceptionUtil.getDetails(e));
		}
		// This method falls back to "None" rather than the "n/a" used elsewhere.
		return "None";
	}

	
	public boolean isFinalizationDetected(){
		try{
			// Detection reads unfinalizedObjsRetainedMemory, while finalizationOverhead reports
			// the retained memory of the first unfinalized root.
			return hs.unfinalizedObjsRetainedMemory > 0;
		}catch(Exception e){
			s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public String finalizationOverhead(){
		try{
			// An empty or null root list throws here, and the method returns "n/a".
			ObjTreeNode.GCRoot root = hs.unfinalizedObjRoots.get(0);
			long retainedMem = root.getRetainedMemForAllGens();
			
			String percentageText = generator.f.percentText(retainedMem);
			String size = BytesFormatter.toStringInputInBytes(retainedMem);
	        return  size + " (" + percentageText + ") ";
		}catch(Exception e){
			s_logger.error("Failed to compute finalizationOverhead: " + ExceptionUtil.getDetails(e));
		}
		return "n/a";
	}
	
	
	/**
	 * Shared by the collection and array detectors; a null stats object throws inside the try and
	 * the answer is false.
	 */
	public boolean isIneffficiencyDetected(BadContainerStats bcStats){
		try{
			return (bcStats.nBadObjs > 0); 
		}catch(Exception e){
			s_logger.error("Failed to compute isIneffficiencyDetected: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Hands the statistics and the report generator to BaseHTMLBuilder; every accessor here reads
	 * them through the inherited hs and generator.
	 */
	public StatisticsHTMLBuilder(HeapStats result,ReportGenerator generator){
		super(result,generator); 
		
	}
}
