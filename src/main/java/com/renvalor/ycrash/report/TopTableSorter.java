/*
 * Orders the rows of a top task table by CPU or by memory, ascending or descending. Both sort
 * methods wrap the order in a comparator, sort the given list in place and return that same list.
 * The local Order enum is mapped by constant name to ThreadResourceConsumptionSorter.Order, so the
 * names must match there. Comparison errors are logged and treated as equal.
 */
package com.renvalor.ycrash.report;

import com.renvalor.fastthread.reporter.ThreadResourceConsumptionSorter;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.entity.top.analysis.TaskTableRow;

import java.util.Comparator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopTableSorter implements Comparator<TaskTableRow>{
	private static final Logger s_logger = LogManager.getLogger(TopTableSorter.class);

	public enum Order {
		CPU_ASCENDING, CPU_DESCENDING, MEM_ASCENDING, MEM_DESCENDING
	}

	/**
	 * A null order makes the switch throw; the exception is caught, so every pair compares equal
	 * and the stable list sort leaves the order unchanged.
	 */
	private ThreadResourceConsumptionSorter.Order sortOrder;
	public TopTableSorter(ThreadResourceConsumptionSorter.Order sortOrder) {
		this.sortOrder = sortOrder;
	}

	public static List<TaskTableRow> sort(ThreadResourceConsumptionSorter.Order orderType, List<TaskTableRow> taskTableRows) {
		Comparator<TaskTableRow> comparator = new TopTableSorter(orderType);
		taskTableRows.sort(comparator);
		return taskTableRows;
	}

	public static List<TaskTableRow> sort(Order orderType, List<TaskTableRow> taskTableRows) {
		// valueOf throws IllegalArgumentException if the other enum has no constant with this
		// name.
		return sort(ThreadResourceConsumptionSorter.Order.valueOf(orderType.name()), taskTableRows);
	}

	@Override
    public int compare(TaskTableRow row1, TaskTableRow row2) {
    	try {     
    		// equal values compare as 0 so the comparator contract holds
    		switch(sortOrder) {
	        	case CPU_ASCENDING: {
					// Example: row1 cpu 5 and row2 cpu 3 return 1, so row1 sorts after row2 and
					// lower CPU comes first.
					return row2.getCpu()<row1.getCpu() ? 1 : (row2.getCpu()>row1.getCpu() ? -1 : 0);
	        	}
	         
	        	case CPU_DESCENDING: {
	        		// The comparisons are reversed from the ascending case, so higher CPU comes
	        		// first.
	        		return row2.getCpu()>row1.getCpu() ? 1 : (row2.getCpu()<row1.getCpu() ? -1 : 0);
	        	}
	        	case MEM_ASCENDING: {
	        		return row2.getMemory()<row1.getMemory() ? 1 : (row2.getMemory()>row1.getMemory() ? -1 : 0);
	        	}
	
	        	case MEM_DESCENDING: {
					return row2.getMemory() > row1.getMemory() ? 1 : (row2.getMemory() < row1.getMemory() ? -1 : 0);
				}
	        }
		} catch (Exception e) {
			s_logger.error("Failed to compare: " + ExceptionUtil.getDetails(e));
		}
    	// Reached after a logged exception, or for an order constant not listed in the switch.
    	return 0;
    }
}
