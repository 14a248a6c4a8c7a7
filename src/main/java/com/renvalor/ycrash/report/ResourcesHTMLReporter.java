/*
 * Prepares chart inputs for the resource graphs from top and vmstat results: x-axis formats, a
 * y-axis byte unit and label, and point lists. memoryYaxisFormat picks a unit from the first
 * used-memory sample, and memYAxisLabel wraps it in parentheses. The builders emit "{x:..., y:
 * ...}, \n" fragments, where x is a date string from GraphDataFormatter or the sample index when
 * no timestamp exists, and y is optionally converted to the chosen unit. Missing data or an
 * exception gives a hidden-values format, a null unit or an empty string instead of throwing.
 */
package com.renvalor.ycrash.report;

import com.renvalor.diamondgc.entity.DateFormat;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.diamondgc.util.GraphDataFormatter;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.entity.top.DataPoint;
import com.renvalor.ycrash.entity.vmstat.analysis.VMStatAnalysisResult;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class ResourcesHTMLReporter {

	/**
	 * Time labels are shown only when the result has timestamps; otherwise values are hidden.
	 */
	public static String VMStatXaxisFormat(VMStatAnalysisResult aResult) {
		try {
			if(aResult == null || aResult.getTimestamps() == null) {
				return DateFormat.HIDE_VALUES.getCanvasJSFormat();
			}
			return DateFormat.hh_mm_ss.getCanvasJSFormat();
		} catch (Exception e) {
			return DateFormat.HIDE_VALUES.getCanvasJSFormat();
		}
	}
		
	public static String memoryXaxisFormat(YCrashResult aResult) {
		try {
			if(aResult == null || aResult.getTopResult() == null || aResult.getTopResult().getUsedMemoryStats() == null) {
				return DateFormat.HIDE_VALUES.getCanvasJSFormat();
			}
			return DateFormat.hh_mm_ss.getCanvasJSFormat();
		} catch (Exception e) {
			return DateFormat.HIDE_VALUES.getCanvasJSFormat();
		}
	}

	/**
	 * The unit is chosen from the first sample only and the data is passed as bytes, so later
	 * samples are drawn in that unit. An empty list throws inside the try and yields null.
	 */
	public static BytesFormatter.Format memoryYaxisFormat(YCrashResult aResult) {
		try {
			if(aResult == null || aResult.getTopResult() == null || aResult.getTopResult().getUsedMemoryStats() == null) {
				return null;
			}
			double data = aResult.getTopResult().getUsedMemoryStats().get(0).getData();
			return BytesFormatter.preferedFormatInputInBytes((float)data); 
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Wraps the unit's toString in parentheses; a null unit gives no label.
	 */
	public static String memYAxisLabel(BytesFormatter.Format memYAxisFormat) {
		if(memYAxisFormat == null) {
			return "";
		}
		return new StringBuilder("(").append(memYAxisFormat.toString()).append(")").toString();
	}
	
	public static String buildVMStatJSON(List<Calendar> timeStamps, List<Integer> vmStatData) {
		return buildVMStatJSON(timeStamps, vmStatData, null);
	}
	
	/**
	 * The total and used series take the same format argument, so both are drawn in one unit when
	 * callers pass the same value.
	 */
	public static String buildTopTotalMemJSON(YCrashResult ycResult, BytesFormatter.Format format) {
		if(ycResult == null || ycResult.getTopResult() == null) {
			return new String();
		}
		return buildTopMemJSON(ycResult.getTopResult().getTotalMemoryStats(), format);
	}
	
	public static String buildTopUsedMemJSON(YCrashResult ycResult, BytesFormatter.Format format) {
		if(ycResult == null || ycResult.getTopResult() == null) {
			return new String();
		}
		return buildTopMemJSON(ycResult.getTopResult().getUsedMemoryStats(), format);
	}
	
	/**
	 * Example: two points without calendars, valued 1024 and 2048, with a null format give "{x:0,
	 * y: 1024.0}, \n{x:1, y: 2048.0}, \n". Every entry ends with a comma. Any exception discards
	 * everything built so far and returns "".
	 */
	public static String buildTopMemJSON(List<DataPoint<Double>> memStats, BytesFormatter.Format perferredFormat) {
		if(memStats == null) {
			return new String();
		}
		StringBuilder jsonBuilder = new StringBuilder();
		try {
		   int i = 0;
		   Iterator<DataPoint<Double>> statIterator = memStats.iterator();
		   GraphDataFormatter graphDataFormatter = new GraphDataFormatter();
		   while(statIterator.hasNext()) {
		    DataPoint<Double> dataPoint = statIterator.next();
			Calendar cal = dataPoint.getTimeCalendar();
			String xValue;
			if(cal != null) {
				xValue = graphDataFormatter.buildDateString(cal, Boolean.TRUE);
			} else {
				xValue = String.valueOf(i);
			}
			double yRawValue = dataPoint.getData();
			String yValue = String.valueOf(yRawValue);
			if(perferredFormat != null) {
				// Converts from bytes to the preferred unit through a float, so very large values
				// lose precision.
				yValue = String.valueOf(BytesFormatter.convertTo((float)yRawValue, BytesFormatter.Format.b, perferredFormat));
			}
			jsonBuilder.append("{x:" + xValue + ", y: " + yValue + "}, \n");
			i++;
		   }
		} catch (Exception e) {
			return new String();
		}		
		return jsonBuilder.toString();
	}
	
	/**
	 * Timestamps come from a parallel list indexed by position. If that list is shorter than the
	 * data, get throws and the whole result becomes "". Conversion uses the two-argument
	 * convertTo.
	 */
	public static String buildVMStatJSON(List<Calendar> timeStamps, List<Integer> vmStatData, BytesFormatter.Format format) {
		if(vmStatData == null || vmStatData.isEmpty()) {
			return new String();
		}
		StringBuilder vmStatJSONBuilder = new StringBuilder();
		try {
		   int i = 0;
		   Iterator<Integer> vmStatItr = vmStatData.iterator();
		   GraphDataFormatter graphDataFormatter = new GraphDataFormatter();
		   while(vmStatItr.hasNext()) {
			String xValue;
			// A null timestamp list makes the x values plain indexes 0, 1, 2 and so on.
			if(timeStamps != null) {
				Calendar cal = timeStamps.get(i);
				xValue = graphDataFormatter.buildDateString(cal, Boolean.TRUE);
			} else {
				xValue = String.valueOf(i);
			}
			Integer yRawValue = vmStatItr.next();
			String yValue = String.valueOf(yRawValue);  // default is kb
			if(format != null) {
				yValue = String.valueOf(BytesFormatter.convertTo(yRawValue.intValue(), format));
			}
			vmStatJSONBuilder.append("{x:" + xValue + ", y: " + yValue + "}, \n");
			i++;
		   }
		} catch (Exception e) {
			return new String();
		}		
		return vmStatJSONBuilder.toString();
	}
}
