/*
 * Runs a fixed sequence of thread-dump analyzers over one parsed dump and gathers their outputs
 * into a single AnalysisResult. orchestrate is the entry point. Each helper creates a fresh
 * analyzer, runs it on the dump and stores what it returns in the result. The result also serves
 * as shared state: later steps read what earlier ones stored. Deadlocks must be stored before the
 * blocked-thread chains are built, the chains feed the finalizer check, and the repeating stack
 * traces feed the panel. embedCPUMem is a separate static step that attaches CPU and memory data
 * from top output to a list of dumps.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.EliminateConquerPanel;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.TouchyAPIInfo;
import com.renvalor.fastthread.reporter.dashboard.EliminateConquerPanelBuilder;
import com.renvalor.framework.tree.Node;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.List;
import java.util.Map;

/**
 * Orchestrates the analysis of a thread dump across multiple analyzers to generate an AnalysisResult object
 *
 */
public class ThreadDumpAnalysisOrchestrator {

	/**
	 * Thread-count levels, with warning below severe; they are public and non-final, so any code
	 * can read or reassign them at run time.
	 */
	public static int WARNING_THREADS_THRESHOLD_COUNT = 500;
	public static int SEVERE_THREADS_THRESHOLD_COUNT = 1000;
	
	/**
	 * GC thread-count limits; the plain limit is half the warning limit.
	 */
	public static final int GC_THREAD_LIMIT = 50;
	public static final int GC_THREAD_LIMIT_WARNING = 100;
	
	/**
	 * Builds the result for one dump; threadDumpId numbers it within a multi-dump request. A null
	 * dump yields a result that holds only the single-dump pattern list and no findings.
	 */
	public AnalysisResult orchestrate(ThreadDump threadDump, int threadDumpId, TopAnalysisResult topHAnalysisResult) {
		AnalysisResult result = new AnalysisResult(threadDump, threadDumpId);
		// The full single-dump pattern list is set before any analysis runs, because the Athlete
		// step may later remove one entry from it.
		result.setAllAppliedPatterns(Pattern.getAllPatterns(Pattern.Type.SINGLE_DUMP));
		if (threadDump == null) {
			return result;
		}
		// From here on the dump is non-null. The thread states returned by the portfolio step are
		// kept for the traffic-jam step, and deadlocks must be in the result before that step,
		// which reads them back from it.
		result.setOriginalFileName(threadDump.getFileName());
		
		//Portfolio/Profile Pattern
		List<SameTypeThreads> threadStates = applyPortfolioPattern(threadDump, result);
		
		//******** Stack Traces patterns  ********
		applyCallTreePattern(threadDump, result);
		
		//Repeating stack trace Pattern
		applyRSIPattern(threadDump, result);
		
		applyAllRoadsPattern(threadDump, result);
		
		// Skipped when the dump carries top statistics; see applyAtheletPattern.
		applyAtheletPattern(threadDump, result);
		
		//Deadlock Pattern
		applyDeadlockPattern(threadDump, result);
		
		//Traffic jam and circular deadlock Pattern
		List<Node<FThread>> transitiveLocks =applyTrafficJamCircularDeadLockPattern(threadDump, threadStates, result);
		
		//Finalizer Pattern
		applyLeprechaunPattern(threadDump, transitiveLocks, result);
		
		//GC Pattern
		applyScavengerPattern(threadDump, result);
		
		applyLengthyStackTracePattern(threadDump, result);
		
		//Exception search
		searchExceptions(threadDump, result);
		
		// The finder is given the result as well as the dump, and at this point it sees every
		// field filled by the steps above.
		findTouchyAPIs(threadDump, result);
		
		//build Eliminate & Conquer Panel
		buildECPanel(threadDump, result);
		
		
		return result;
	}

	/**
	 * Decorates the thread dumps with CPU and memory data from the top analysis
	 * @param threadDumps
	 * @param topHAnalysisResult
	 */
	public static void embedCPUMem(List<ThreadDump> threadDumps, TopAnalysisResult topHAnalysisResult) {
		// Input enters only through the constructor, and analyze is called with null in place of a
		// single dump.
		CPUMemoryDecorator decorator = new CPUMemoryDecorator(threadDumps, topHAnalysisResult);
		decorator.analyze(null);
	}
	
	
	private void applyExecutionStatsPattern(ThreadDump threadDump, AnalysisResult result) {
		ExecutionStatisticsAnalyzer analyzer =new ExecutionStatisticsAnalyzer(); 
		analyzer.analyze(threadDump);
		result.setMostUsedLOC(analyzer.getMostUsedLOC());
		result.setMostUsedMethod(analyzer.getMostUsedMethod());
		result.setMostUsedClass(analyzer.getMostUsedClass());
		result.setMostUsedPackage(analyzer.getMostUsedPackage());
	}
	
	/**
	 * Needs the thread states from the portfolio step and the deadlocks already stored in the
	 * result. It stores the blocked-thread dependency trees and the circular deadlocks, and
	 * returns the trees so the finalizer step can reuse them.
	 */
	private List<Node<FThread>> applyTrafficJamCircularDeadLockPattern(ThreadDump threadDump, List<SameTypeThreads> threadStates, AnalysisResult result) {
		

		BlockedThreadsAnalyzer blockedThreadsanalyzer = new BlockedThreadsAnalyzer();
		blockedThreadsanalyzer.setThreadStates(threadStates);
		// analyze returns a general type; if the value is not a Map, this cast throws
		// ClassCastException.
		Map<Lock, BlockerBlocked> blockedThreadsMap = (Map<Lock, BlockerBlocked>) blockedThreadsanalyzer.analyze(threadDump);
		result.setBlockedThreadsMap(blockedThreadsMap);
		
		
		BlockedTransitiveDependencyAnalyzer transitiveAnalyzer = new BlockedTransitiveDependencyAnalyzer();
		
		transitiveAnalyzer.setBlockerMap(blockedThreadsMap);
		transitiveAnalyzer.setDeadlocks(result.getDeadLocks());
		List<Node<FThread>> transitiveLocks = (List<Node<FThread>>) transitiveAnalyzer.analyze(threadDump);
		
		result.setTransitiveLocks(transitiveLocks);
		
		// Circular deadlocks are read from the same analyzer, so this getter must follow the
		// analyze call.
		List<List<FThread>> circularDeadlocks = transitiveAnalyzer.getCircularDeadLocks();
		result.setCircularDeadLocks(circularDeadlocks);
		
		return transitiveLocks;
		
	}
	
	private void applyScavengerPattern(ThreadDump threadDump, AnalysisResult result) {
	
		GCThreadsAnalyzer gcThreadsAnalyzer = new GCThreadsAnalyzer ();
		List<FThread> gcThreads = (List<FThread>) gcThreadsAnalyzer.analyze(threadDump);
		result.setGCThreads(gcThreads);
		// The per-type GC thread count is likewise read from the analyzer after analyze has run.
		result.setGcThreadTypeCount(gcThreadsAnalyzer.getGcThreadTypeCount());
		
		
	}
	

	private void applyCallTreePattern(ThreadDump threadDump, AnalysisResult result) {
	
		// Two separate trees are built from the same dump, one bottom-up and one top-down; the
		// builder variable is reused for the second.
		CallTreeBuilder callTreeBuilder = new CallTreeBuilderBottomUp();
		Node<CallTreeLine> callTree = callTreeBuilder.buildCallTree(threadDump);
		result.setCallTreeBottomUp(callTree);
		
		callTreeBuilder = new CallTreeBuilderTopDown();
		callTree = callTreeBuilder.buildCallTree(threadDump);
		result.setCallTreeTopDown(callTree);	
	}
	
	
	
	private void findTouchyAPIs(ThreadDump threadDump, AnalysisResult result) {
	
		TouchyAPIFinder touchyAPIFinder = new TouchyAPIFinder(result);
		List<TouchyAPIInfo> touchyAPIs = (List<TouchyAPIInfo>) touchyAPIFinder.analyze(threadDump);
		result.setTouchyAPIs(touchyAPIs);
		
		
	
	}
	
	private void buildECPanel(ThreadDump threadDump, AnalysisResult result) {
	
		// Built from the repeating stack-trace groups, so applyRSIPattern must have stored them
		// first.
		EliminateConquerPanel panel = EliminateConquerPanelBuilder.panelInit(result.getSameStackTraceObjects()); //compute panel just once
		result.setECPanel(panel);
		
	
	}
	private void applyLengthyStackTracePattern(
			ThreadDump threadDump, AnalysisResult result) {
		LengthyStackTraceAnalyzer analyzer = new LengthyStackTraceAnalyzer();
		List<SameTypeThreads> lengthyThreads = (List<SameTypeThreads>)analyzer.analyze(threadDump);
		result.setLengthyThreads(lengthyThreads);
		
	}
	
	private void applyDeadlockPattern(ThreadDump threadDump, AnalysisResult result) {
		DeadLockAnalyzer deadLockAnalyzer = new DeadLockAnalyzer();
		List<BlockerBlocked> deadLocks = (List<BlockerBlocked>) deadLockAnalyzer.analyze(threadDump);
		result.setDeadLocks(deadLocks);
		
	}
	
	/**
	 * Consumes the transitive lock trees returned by the traffic-jam step; the nomad finalizer is
	 * read from the analyzer after analyze.
	 */
	private void applyLeprechaunPattern(ThreadDump threadDump, List<Node<FThread>> transitiveLocks, AnalysisResult result) {
		LeprechaunTrapAnalyzer blockedFinalizerAnalyzer =new LeprechaunTrapAnalyzer();
		blockedFinalizerAnalyzer.setTransitiveLocks(transitiveLocks);
		List<Node<FThread>> blockedFinalizerRootNodes = (List<Node<FThread>> )blockedFinalizerAnalyzer.analyze(threadDump);
		result.setBlockedFinalizerRootNodes(blockedFinalizerRootNodes);
		
		
		result.setNomadFinalizer(blockedFinalizerAnalyzer.getNomadFinalizer());
		
	}
	
	private void applyAtheletPattern(ThreadDump threadDump, AnalysisResult result) {
		
		// When the dump carries top statistics, the ATHLETE pattern is removed and the analyzer
		// never runs. The real-runnable app threads, JVM threads and CPU-consuming methods are
		// then left unset.
		if (threadDump.isTopStatsPresent()){
			result.removePattern(Pattern.ATHLETE); //if top is available, then remove the athelete pattern
			return;
		}
		
		RealRunnableAnalyzer realRunnableAnalyzer = new RealRunnableAnalyzer();
		List<FThread> realRunnableThreads = (List<FThread>) realRunnableAnalyzer.analyze(threadDump);
		// App threads come from analyze's return value; JVM threads and CPU-consuming methods are
		// read from the analyzer afterwards.
		result.setRealRunnableAppThreads(realRunnableThreads);
		result.setRealRunnableJVMThreads(realRunnableAnalyzer.getRealRunnableJVMThreads());
		result.setCPUConsumingMethods(realRunnableAnalyzer.getCPUConsumingMethods());
		
		
		
	}
	
	private void applyAllRoadsPattern(ThreadDump threadDump, AnalysisResult result) {
		TopMethodsAnalyzer topMethodsAnalyzer = new TopMethodsAnalyzer();
		List<SameTypeThreads> sameMethodThreads = (List<SameTypeThreads>)topMethodsAnalyzer.analyze(threadDump);
		result.setSameMethodThreads(sameMethodThreads);
	}
	
	private void applyRSIPattern(ThreadDump threadDump, AnalysisResult result) {
		RepeatingStackTraceAnalyzer sameStackAnalyzer = new RepeatingStackTraceAnalyzer();
		List<RepeatingStackTraceThreads> sameStackTraceObjects = (List<RepeatingStackTraceThreads>)sameStackAnalyzer.analyze(threadDump);
		result.setSameStackTraceObjects(sameStackTraceObjects);
	}
	
	
	/**
	 * Portfolio Pattern: thread states, priorities, daemon status, groups and WebLogic thread states
	 * @param threadDump
	 * @param result
	 * @return the thread states
	 */
	public List<SameTypeThreads> applyPortfolioPattern(ThreadDump threadDump, AnalysisResult result) {
		
		
		// Runs five independent groupings of the same threads. Only the thread-state grouping is
		// returned, because the traffic-jam step needs it.
		FastThreadAnalyzer analyzer = new ThreadStatesAnalyzer();
		List<SameTypeThreads> threadStates = (List<SameTypeThreads>)analyzer.analyze(threadDump);
		result.setThreadStates(threadStates);
		
		ThreadPriorityAnalyzer priorityAnalyzer = new ThreadPriorityAnalyzer();
		List<SameTypeThreads> threadPriorities = (List<SameTypeThreads>)priorityAnalyzer.analyze(threadDump);
		result.setThreadPriorities(threadPriorities);
		
		ThreadDaemonAnalyzer daemonAnalyzer = new ThreadDaemonAnalyzer();
		List<SameTypeThreads> threadsDaemonStatus = (List<SameTypeThreads>)daemonAnalyzer.analyze(threadDump);
		result.setThreadsDaemonStatus(threadsDaemonStatus);
		
		ThreadGroupAnalyzer nameAnalyzer = new ThreadGroupAnalyzer();
		List<SameTypeThreads> threadsGroups = (List<SameTypeThreads>)nameAnalyzer.analyze(threadDump);
		result.setThreadGroups(threadsGroups);
		
		WeblogicThreadStatesAnalyzer weblogicThreadStatesAnalyzer = new WeblogicThreadStatesAnalyzer();
		List<SameTypeThreads> weblogicThreadStates = (List<SameTypeThreads>)weblogicThreadStatesAnalyzer.analyze(threadDump);
		result.setWeblogicThreadStates(weblogicThreadStates);
		
		
		
		return threadStates;
	}
	
	
	
	
	
	/**
	 * Stores, as one map in the result, each thread the exception analyzer found mapped to its
	 * ExceptionCode.
	 */
	public void searchExceptions(ThreadDump threadDump, AnalysisResult result) {
		
		
		ExceptionAnalyzer analyzer = new ExceptionAnalyzer();
		 Map<FThread, ExceptionCode> problemCodeThreads = ( Map<FThread, ExceptionCode>)analyzer.analyze(threadDump);
		 result.setExceptionThreads(problemCodeThreads);
		
		
	}
}
