package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.FThread;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** Orders threads by the CPU or memory that top showed for them; threads without figures go last. */
public class ThreadResourceConsumptionSorter {
	public enum Order {
		CPU_ASCENDING, CPU_DESCENDING, MEM_ASCENDING, MEM_DESCENDING
	}

	/** A sorted copy; the given list stays as it is. */
	public static List<FThread> sort(Order order, List<FThread> threads) {
		boolean cpu = order == Order.CPU_ASCENDING || order == Order.CPU_DESCENDING;
		Comparator<Float> values = order == Order.CPU_ASCENDING || order == Order.MEM_ASCENDING ? Comparator.naturalOrder() : Comparator.reverseOrder();
		List<FThread> sorted = new ArrayList<>(threads);
		sorted.sort(Comparator.comparing((FThread t) -> cpu ? t.getAvgCPU() : t.getAvgMemory(), Comparator.nullsLast(values)));
		return sorted;
	}
}
