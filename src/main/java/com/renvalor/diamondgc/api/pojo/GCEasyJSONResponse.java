/*
 * Holds the JSON response body of the GC API as a plain bean, one getter and setter per field on
 * top of what BaseJSONResponse carries. The fields group the analysis findings: fatals, problems
 * and warnings, heap size, statistics, KPIs, duration summary, GC causes, command-line flags,
 * tuning tips, throughput, graphs, allocation stalls and the parser type.
 */
package com.renvalor.diamondgc.api.pojo;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.parser.GCParserType;
import com.renvalor.framework.api.BaseJSONResponse;

import java.util.List;

/**
 * No setter copies or checks its argument. Lists are stored as the given references, and any field
 * can stay null.
 */
public class GCEasyJSONResponse extends BaseJSONResponse {
   
   /**
    * A boxed Boolean, so it is null until set, unlike a primitive false.
    */
   private Boolean isProblem;
	/**
	 * Kept as separate lists from problem and warnings, so callers fill each one on its own.
	 */
	private List<String> fatals;
   private List<String> problem;
	private List<String> warnings;
   private JVMHeapSize jvmHeapSize;
   private GCStatistics gcStatistics;
   private KPI gcKPI;
   private GCDurationSummary gcDurationSummary;
   private List<GCCause> gcCauses;
   private String commandLineFlags;
   private List<String> heapTuningTips;
   /**
    * Holds Recommendation objects instead of plain strings like heapTuningTips.
    */
   private List<Recommendation> tipsToReduceGCTime;
   /**
    * A boxed Float, so it is null until set instead of 0.
    */
   private Float throughputPercentage;
   private Graphs graphs;
   private AllocationStall allocationStall;
   /**
    * Records which GCParserType handled the log.
    */
   private GCParserType parserType;
   
   
   public AllocationStall getAllocationStall() {
      return allocationStall;
   }

   public void setAllocationStall(AllocationStall allocationStall) {
      this.allocationStall = allocationStall;
   }

   public Graphs getGraphs() {
      return graphs;
   }

   public void setGraphs(Graphs graphs) {
      this.graphs = graphs;
   }

   public JVMHeapSize getJvmHeapSize() {
      return jvmHeapSize;
   }

   public void setJvmHeapSize(JVMHeapSize jvmHeapSize) {
      this.jvmHeapSize = jvmHeapSize;
   }

   public GCStatistics getGcStatistics() {
      return gcStatistics;
   }

   public void setGcStatistics(GCStatistics gcStatistics) {
      this.gcStatistics = gcStatistics;
   }

   public GCDurationSummary getGcDurationSummary() {
      return gcDurationSummary;
   }

   public void setGcDurationSummary(GCDurationSummary gcDurationSummary) {
      this.gcDurationSummary = gcDurationSummary;
   }

   public List<GCCause> getGcCauses() {
      return gcCauses;
   }

   public void setGcCauses(List<GCCause> gcCauses) {
      this.gcCauses = gcCauses;
   }

   public String getCommandLineFlags() {
      return commandLineFlags;
   }

   public void setCommandLineFlags(String commandLineFlags) {
      this.commandLineFlags = commandLineFlags;
   }

   /**
    * The getter is named getIsProblem to match the isProblem field, with setIsProblem as its pair.
    */
   public Boolean getIsProblem() {
      return isProblem;
   }

   public void setIsProblem(Boolean isProblem) {
      this.isProblem = isProblem;
   }

   public List<String> getProblem() {
      return problem;
   }

   public void setProblem(List<String> problem) {
      this.problem = problem;
   }

   public List<String> getHeapTuningTips() {
      return heapTuningTips;
   }

   public void setHeapTuningTips(List<String> heapTuningTips) {
      this.heapTuningTips = heapTuningTips;
   }

   public List<Recommendation> getTipsToReduceGCTime() {
      return tipsToReduceGCTime;
   }

   public void setTipsToReduceGCTime(List<Recommendation> tipsToReduceGCTime) {
      this.tipsToReduceGCTime = tipsToReduceGCTime;
   }

   public Float getThroughputPercentage() {
      return throughputPercentage;
   }

   public void setThroughputPercentage(Float throughputPercentage) {
      this.throughputPercentage = throughputPercentage;
   }

   public KPI getGcKPI() {
      return gcKPI;
   }

   public void setGcKPI(KPI gcKPI) {
      this.gcKPI = gcKPI;
   }

   public GCParserType getParserType() {
      return parserType;
   }

   public void setParserType(GCParserType parserType) {
      this.parserType = parserType;
   }

	public List<String> getWarnings() {
		return warnings;
	}

	public void setWarnings(List<String> warnings) {
		this.warnings = warnings;
	}

	public List<String> getFatals() {
		return fatals;
	}

	public void setFatals(List<String> fatals) {
		this.fatals = fatals;
	}
   
}
