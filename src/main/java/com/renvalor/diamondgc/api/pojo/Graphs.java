/*
 * Graph links of the API answer; heapAfterGCGraph holds the URL of the heap-after-GC graph page.
 */
package com.renvalor.diamondgc.api.pojo;

public class Graphs {
	private String heapAfterGCGraph;

	public Graphs(String heapAfterGCGraph) {
		this.heapAfterGCGraph = heapAfterGCGraph;
	}

	public String getHeapAfterGCGraph() {
		return heapAfterGCGraph;
	}
}
