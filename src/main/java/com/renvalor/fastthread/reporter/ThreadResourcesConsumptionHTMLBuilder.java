/*
 * Renders the CPU and memory consumption of the threads in a dump in two forms: an HTML table and
 * comma-separated data for charts. The AnalysisResult overload of toTableContent sorts threads by
 * CPU descending and passes them to the list overload. That overload writes one progress-bar row
 * per thread that has at least one average, flags high CPU through the ProblemPrinter, and adds a
 * link to the full list when rows were cut off. cpuGraphJson and memGraphJson sort by one metric
 * and pass the list to buildGraphJson, which emits up to ten value,label,id triplets. Each builder
 * logs exceptions rather than throwing them.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;
import com.renvalor.ycrash.report.ReportURL;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadResourcesConsumptionHTMLBuilder {
    private static final Logger s_logger = LogManager.getLogger(ThreadResourcesConsumptionHTMLBuilder.class);
    
    /**
     * The sort icons call the page's sortCPU_memory script with an order name. The descending icon
     * requests ascending order and the ascending icon requests descending order, so each click
     * flips the direction.
     */
    public static final String TABLE_HEADER = 
    	"<table id='customers'><tr>" +
    		"<th class=\"text-center-imp\" width='15%'>CPU %<i id=\"sort\" class=\"fa fa-sort\" aria-hidden=\"true\" style=\"cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" onclick=\"sortCPU_memory('CPU_ASCENDING', false);\"></i><i id=\"desc\" class=\"fa fa-sort-amount-desc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" aria-hidden=\"true\" onclick=\"sortCPU_memory('CPU_ASCENDING', false);\"></i><i id=\"asc\" class=\"fa fa-sort-amount-asc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" aria-hidden=\"true\" onclick=\"sortCPU_memory('CPU_DESCENDING', false);\"></i></th>" +
    		"<th class=\"text-center-imp\" width='15%'>Memory%<i id=\"mSort\" class=\"fa fa-sort\" aria-hidden=\"true\" style=\"cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" onclick=\"sortCPU_memory('MEM_ASCENDING', false);\"></i><i id=\"mDesc\" class=\"fa fa fa-sort-amount-desc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" aria-hidden=\"true\" onclick=\"sortCPU_memory('MEM_ASCENDING', false);\"></i><i id=\"mAsc\" class=\"fa fa-sort-amount-asc\" style=\"display: none; cursor: pointer; color: #f0ad4e; float: right; padding-top: 3px;\" aria-hidden=\"true\" onclick=\"sortCPU_memory('MEM_DESCENDING', false);\"></i></th>" +
			"<th class=\"text-center-imp\" width='70%'>Thread</th>" +
			"</tr>";
    
    /**
     * Names of this length or more are cut by computeLabelName to NAME_LENGTH - 3 characters plus
     * "...", which keeps every label at 25 characters or fewer.
     */
    public static final int NAME_LENGTH = 25;
    
    /**
     * TEN_RECORDS caps both tables and charts, while ALL_RECORDS uses Integer.MAX_VALUE so the row
     * counter in toTableContent never reaches it.
     */
    public enum RecordCount {
    	TEN_RECORDS(10),
    	ALL_RECORDS(Integer.MAX_VALUE);
    	
    	private int count;

        private RecordCount(int count) {
            this.count = count;
        }

        public int value() {
            return this.count;
        }
    }
    
    /**
     * Returns null when the dump has no top statistics, which differs from the empty builder the
     * list overload returns when it writes no row.
     */
    public static StringBuilder toTableContent(AnalysisResult ar,
    		int dumpId, ProblemPrinter pc, HttpServletRequest request) {
    	if (!ar.getThreadDump().isTopStatsPresent()) {
    		return null;
    	}
    	
    	List<FThread> sortedThreads = ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.CPU_DESCENDING, ar.getThreadDump().getThreads());
    	return toTableContent(sortedThreads, dumpId, RecordCount.TEN_RECORDS, pc, request);
    }
    
    /**
     * Rows follow the order of sortedThreads, and rowCount bounds how many are written. A thread
     * whose row throws is logged, skipped and not counted. The result is an empty builder, with no
     * header, when no row was written or the whole build failed.
     */
    public static StringBuilder toTableContent(List<FThread> sortedThreads, 
    		int dumpId, RecordCount rowCount, ProblemPrinter pc, HttpServletRequest request) {
    	try {
    		StringBuilder sb = new StringBuilder(TABLE_HEADER);
    		int count = 0;
    		
    		String link="";
    		Float avgCPUFloat = 0.0f;
    		Float avgMemoryFloat = 0.0f;
    		
 	        for(FThread t : sortedThreads) {
 	        	try {
 	        		// A thread with neither a CPU nor a memory average gets no row and does not
 	        		// count toward rowCount.
 	        		if (t.getAvgCPU() == null && t.getAvgMemory() == null) {
	 	 	        	continue; 
	 	 	        }
	 	 	        
					// The same anchor opening is reused for the thread name and the stack trace
					// link, and each use closes it with "</u></a>".
					link = "<a href=\"thread.jsp?tId=" + t.getThreadId() + "&dumpId=" + dumpId + ReportURL.ycParam(request) + "\" target=\"_blank\"><u>";
			        // A missing average is shown as a 0.0% bar.
			        avgCPUFloat = (t.getAvgCPU() != null) ? t.getAvgCPU().floatValue() : 0.0f;
			        avgMemoryFloat = (t.getAvgMemory() != null) ? t.getAvgMemory().floatValue() : 0.0f;
			        
					String innerProblem = "";
					// Problem text is built only when TaskTableRow.isConsistentlyGreater reports
					// the thread's CPU samples above 10.0. It passes through pc.addProblemCount,
					// and the string that call returns goes into the thread cell.
					if (TaskTableRow.isConsistentlyGreater(t.getCpuStats(), 10.0f)) {
						String problem = pc.addProblemCount(PCDescriptionFactory.buildTopDataCPUDesc(t, link, pc));
						innerProblem = problem + "";
					}
					
			        // Each bar's aria value, width, title and label all use the same average, so
			        // 37.5 yields a bar 37.5% wide labelled "37.5%".
			        sb.append("<tr>").
				    	append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\" style=\"margin-top: 20px;\"><div class=\"progress-bar progress-bar-warning\" role=\"progressbar\" aria-valuenow=\""
				    			+ avgCPUFloat + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:"
				    			+ avgCPUFloat + "%; color: #000;\" title=\"" + avgCPUFloat + "\">" + avgCPUFloat + "%</div></div></td>").
				    	append("<td style=\"padding:2px;margin:0px;\"><div class=\"progress\" style=\"margin-top: 20px;\"><div class=\"progress-bar progress-bar-green\" role=\"progressbar\" aria-valuenow=\""
				    			+ avgMemoryFloat + "\" aria-valuemin=\"0\" aria-valuemax=\"100\" style=\"width:"
				    			+ avgMemoryFloat + "%; color: #000;\" title=\"" + avgMemoryFloat + "\">" + avgMemoryFloat + "%</div></div></td>").
				    	append("<td class=\"top-memory-tbl\">").
				    		append(link + escapeHtml(t.getName()) + " </u></a>").
				    		append(innerProblem).
				    		append(!StringUtil.isValid(innerProblem) ? "<br/>" : "").
				    		append(Beautician.shortVersion(t.getStackTrace()) + 
				    				"<br/><span style='font-size: 70%;'>See complete " + link + "stacktrace.</u></a></span>").
				    	append("</td>").
			    	append("</tr>");
  	 	        	
  	 	        	// The counter is incremented after the row is appended, so exactly
  	 	        	// rowCount.value() rows are written: with TEN_RECORDS the tenth row ends the
  	 	        	// loop.
  	 	        	if (++count >= rowCount.value()) {
  	 	   	        	break; 
  	 	   	        }
  	 	        	
				} catch (Exception e) {
					s_logger.error("Failed to build record: " + ExceptionUtil.getDetails(e));
				}
 	        }
 	        sb.append("</table>");
 	       
 	       // The full list is requested by a rowCount parameter equal to "ALL_RECORDS" in any
 	       // letter case, and a missing parameter counts as false.
 	       boolean allRecords = (request.getParameter("rowCount") !=null) ? 
 	    		   request.getParameter("rowCount").equalsIgnoreCase(RecordCount.ALL_RECORDS.toString()) : false;
 	       // The link appears only when more than ten threads have some average and the full list
 	       // was not requested. For example, eleven such threads with no rowCount parameter show
 	       // ten rows plus "See all threads".
 	       if (sortedThreads.stream().filter(t -> t.getAvgCPU() != null || t.getAvgMemory() != null).count() > RecordCount.TEN_RECORDS.value() && !allRecords) {
 	    	   sb.append("<a href=\"ft-thread-consumption.jsp?dumpId=" + dumpId + ReportURL.ycParam(request) + "\" target=\"_blank\"" + 
 	    			   " style=\"color:#FB4D2A; text-decoration:underline; padding-top:10px;\">See all threads >></a>");
 	       }
 	       
 	       // When no eligible thread produced a row, the header and any link are discarded.
 	       return (count > 0) ? sb : new StringBuilder();
    	} catch(Exception e) {
    		s_logger.error("Failed to build toTableContent: " + ExceptionUtil.getDetails(e));
    	}
    	return new StringBuilder();
    }
    
    /**
     * Replaces the five HTML-significant characters with entities so thread names display as text;
     * for example, "a<b" becomes "a&lt;b". A null input returns null.
     */
    private static String escapeHtml(String text) {
    	if (text == null) {
    		return null;
    	}
    	StringBuilder out = new StringBuilder(text.length());
    	for (int i = 0; i < text.length(); i++) {
    		char c = text.charAt(i);
    		switch (c) {
    			case '&': out.append("&amp;"); break;
    			case '<': out.append("&lt;"); break;
    			case '>': out.append("&gt;"); break;
    			case '"': out.append("&quot;"); break;
    			case '\'': out.append("&#39;"); break;
    			default: out.append(c);
    		}
    	}
    	return out.toString();
    }
    
    /**
     * Sorting by the same metric that buildGraphJson reads puts the top ten CPU consumers into the
     * chart.
     */
    public static String cpuGraphJson(AnalysisResult ar) {
    	return buildGraphJson(ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.CPU_DESCENDING, ar.getThreadDump().getThreads()), ThreadResourceConsumptionSorter.Order.CPU_DESCENDING);
    }
    
    public static String memGraphJson(AnalysisResult ar) {
    	return buildGraphJson(ThreadResourceConsumptionSorter.sort(ThreadResourceConsumptionSorter.Order.MEM_DESCENDING, ar.getThreadDump().getThreads()), ThreadResourceConsumptionSorter.Order.MEM_DESCENDING);
    }
    
    /**
     * A name of 25 or more characters becomes its first 22 characters plus "...", so a
     * 30-character name yields a 25-character label. A failure, such as a null name, gives "".
     */
    private static String computeLabelName(FThread t) {
    	try {
    		if (t.getName().length() >= NAME_LENGTH) {
 	 	        return t.getName().substring(0, NAME_LENGTH - 3) + "...";
 	 	     } else {
 	 	        return t.getName();
 	 	     }
    	} catch(Exception e) {
    		s_logger.error("Failed to computeLabelName: " + ExceptionUtil.getDetails(e));
    	}
    	return "";
    }
    
    /**
     * Produces a flat string of value,label,threadId triplets, each ending in a comma; one thread
     * might give "12.5,pool-1 worker,0x1a,". Returns null only if the outer build fails.
     */
    public static String buildGraphJson(List<FThread> sortedThreads, ThreadResourceConsumptionSorter.Order order) { 
    	try {
    		StringBuilder sb = new StringBuilder();
  	        int count = 0;
  	        for(FThread t : sortedThreads) {
  	        	try {
  	        		String relativeValue = "0";
  					// Commas in names become spaces so that a name cannot split a triplet.
  					String label = computeLabelName(t).replace(',', ' ');
  					
  					// A thread lacking the average for the requested metric is skipped and does
  					// not use one of the ten slots. For an order that is neither CPU nor memory,
  					// the value stays "0".
  					if (ThreadResourceConsumptionSorter.Order.CPU_DESCENDING == order || 
  	 	 					ThreadResourceConsumptionSorter.Order.CPU_ASCENDING == order) {
  	 	 				if (t.getAvgCPU() == null) {
  	 	 					continue;
  	 	 				}
  	  					relativeValue = String.valueOf(t.getAvgCPU()); 
  	 	 			}
  	
  	 				if (ThreadResourceConsumptionSorter.Order.MEM_DESCENDING == order || 
  	 	 					ThreadResourceConsumptionSorter.Order.MEM_ASCENDING == order) {
  	 	 				if (t.getAvgMemory() == null) {
  	 	 					continue;
  	 	 				}
  	 	 				relativeValue = String.valueOf(t.getAvgMemory());
  	 	 			}
  					
  					sb. append(relativeValue + "," + label + "," + t.getThreadId() + ","); 
  	                
  	                if (++count >= RecordCount.TEN_RECORDS.value()) {
  	                	break; 
  	                } 
  	        	} catch (Exception e) {
  					s_logger.error("Failed to build json: " + ExceptionUtil.getDetails(e));
  				} 
  	        }
  	        
  	        return sb.toString();
    	} catch(Exception e) {
    		s_logger.error("Failed to build toGraphJson: " + ExceptionUtil.getDetails(e));
    	}
  	    
  		return null;
    }

}
