/*
 * Builds one AnalysisResult from a single thread dump by running a fixed sequence of analyzers,
 * each a fresh instance, and storing what each returns on the result. The order carries data: the
 * thread-state groups from the portfolio step feed the blocked-thread analysis, the deadlocks
 * stored by the deadlock step are read back from the result by the transitive analysis, and the
 * transitive lock trees then feed the Leprechaun step. The CPU and memory decorator is applied to
 * the dump before any pattern analyzer runs.
 */
package com.renvalor.fastthread.analyzer;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.BlockerBlocked;
import com.renvalor.fastthread.entity.CallTreeLine;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Lock;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.RepeatingStackTraceThreads;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.framework.tree.Node;
import com.renvalor.ycrash.entity.top.analysis.TopAnalysisResult;

import java.util.List;
import java.util.Map;

public class ThreadDumpAnalysisOrchestrator {

   public AnalysisResult orchestrate(ThreadDump threadDump, TopAnalysisResult topHAnalysisResult) 
   {
   		AnalysisResult result = new AnalysisResult();
   		result.setThreadDump(threadDump);
   		// Recorded before the null check so a null dump still gets the full single-dump pattern
   		// list; applyAtheletPattern may later remove ATHLETE from it.
   		result.setAllAppliedPatterns(Pattern.getAllPatterns(Pattern.Type.SINGLE_DUMP));
   		if(threadDump != null) result.setOriginalFileName(threadDump.getFileName());
   		
   		// Without a thread dump only the list of applied patterns is returned.
   		if(threadDump == null) return result;
   		
   		embedCPUMemUtilization(threadDump, topHAnalysisResult);
   		// Kept because applyTrafficJamCircularDeadLockPattern needs these thread-state groups.
   		List<SameTypeThreads> threadStates = applyPortfolioPattern(threadDump, result);
		applyCallTreePattern(threadDump, result);
		applyRSIPattern(threadDump, result);
		applyAllRoadsPattern(threadDump, result);
		applyAtheletPattern(threadDump, result);
		// Must run before the next step, which reads result.getDeadLocks(); swapping them would
		// hand the transitive analyzer no deadlocks from this dump.
		applyDeadlockPattern(threadDump, result);
		List<Node<FThread>> transitiveLocks = applyTrafficJamCircularDeadLockPattern(threadDump, threadStates, result);
		applyLeprechaunPattern(threadDump, transitiveLocks, result);
		applyScavengerPattern(threadDump, result);
		applyLengthyStackTracePattern(threadDump, result);
		return result;
   	}

	/**
	 * threadDumpId is not used; the call behaves exactly like the two-argument form.
	 */
	public AnalysisResult orchestrate(ThreadDump threadDump, int threadDumpId, TopAnalysisResult topHAnalysisResult)
	{
		return orchestrate(threadDump, topHAnalysisResult);
	}

	/**
	 * Applies a new CPUMemoryDecorator per dump, all sharing the same top analysis; a null list
	 * throws NullPointerException from the loop.
	 */
	public static void embedCPUMem(List<ThreadDump> threadDumps, TopAnalysisResult topHAnalysisResult)
	{
		for (ThreadDump threadDump : threadDumps) new CPUMemoryDecorator(topHAnalysisResult).analyze(threadDump);
	}

	private void embedCPUMemUtilization(ThreadDump threadDump, TopAnalysisResult topHAnalysisResult) 
	{
		CPUMemoryDecorator decorator = new CPUMemoryDecorator(topHAnalysisResult);	
		decorator.analyze(threadDump);
	}

	/**
	 * The getters are read from the same analyzer instance after analyze, so they reflect that
	 * run.
	 */
	private void applyExecutionStatsPattern(ThreadDump threadDump, AnalysisResult result) 
	{
		ExecutionStatisticsAnalyzer analyzer = new ExecutionStatisticsAnalyzer();
		analyzer.analyze(threadDump);
		result.setMostUsedLOC(analyzer.getMostUsedLOC());
		result.setMostUsedMethod(analyzer.getMostUsedMethod());
		result.setMostUsedClass(analyzer.getMostUsedClass());
		result.setMostUsedPackage(analyzer.getMostUsedPackage());
	}
	/**
	 * The blocked-thread analyzer, given the thread-state groups, returns a Map from Lock to
	 * BlockerBlocked. The transitive analyzer takes that map plus the stored deadlocks and returns
	 * a list of FThread tree nodes. The circular deadlocks are read from that same instance after
	 * its run. Only the node list is returned, for the Leprechaun step.
	 */
	private List<Node<FThread>> applyTrafficJamCircularDeadLockPattern(ThreadDump threadDump, List<SameTypeThreads> threadStates, AnalysisResult result) 
	{
		BlockedThreadsAnalyzer blockedThreadsanalyzer = new BlockedThreadsAnalyzer();
		blockedThreadsanalyzer.setThreadStates(threadStates);
		// analyze returns Object, so each result is cast to the type that analyzer produces; the
		// generic type arguments are not checked at runtime.
		@SuppressWarnings("unchecked")
		Map<Lock, BlockerBlocked> blockedThreadsMap = (Map<Lock, BlockerBlocked>) blockedThreadsanalyzer.analyze(threadDump);
		result.setBlockedThreadsMap(blockedThreadsMap);
		
		BlockedTransitiveDependencyAnalyzer transitiveAnalyzer = new BlockedTransitiveDependencyAnalyzer();
		transitiveAnalyzer.setBlockerMap(blockedThreadsMap);
		transitiveAnalyzer.setDeadlocks(result.getDeadLocks());
		@SuppressWarnings("unchecked")
		List<Node<FThread>> transitiveLocks = (List<Node<FThread>>) transitiveAnalyzer.analyze(threadDump);
		result.setTransitiveLocks(transitiveLocks);
		List<List<FThread>> circularDeadlocks = transitiveAnalyzer.getCircularDeadLocks();
		result.setCircularDeadLocks(circularDeadlocks);
		return transitiveLocks;
	}
	
	public static int WARNING_THREADS_THRESHOLD_COUNT = 500;
	public static int SEVERE_THREADS_THRESHOLD_COUNT = 1000;
	
	/**
	 * Stores the GC thread list and then the per-type count, which is read from the same analyzer
	 * after its run.
	 */
	private void applyScavengerPattern(ThreadDump threadDump, AnalysisResult result) 
	{
		GCThreadsAnalyzer gcThreadsAnalyzer = new GCThreadsAnalyzer();
		@SuppressWarnings("unchecked")
		List<FThread> gcThreads = (List<FThread>) gcThreadsAnalyzer.analyze(threadDump);
		result.setGCThreads(gcThreads);
		result.setGcThreadTypeCount(gcThreadsAnalyzer.getGcThreadTypeCount());
	}

	/**
	 * Two separate builders walk the same dump, giving a bottom-up and a top-down tree of
	 * CallTreeLine nodes.
	 */
	private void applyCallTreePattern(ThreadDump threadDump, AnalysisResult result) 
	{
		CallTreeBuilder callTreeBuilder = new CallTreeBuilderBottomUp();
		Node<CallTreeLine> callTree = callTreeBuilder.buildCallTree(threadDump);
		result.setCallTreeBottomUp(callTree);
		
		callTreeBuilder = new CallTreeBuilderTopDown();
		callTree = callTreeBuilder.buildCallTree(threadDump);
		result.setCallTreeTopDown(callTree);
	}

	private void applyLengthyStackTracePattern(ThreadDump threadDump, AnalysisResult result) 
	{
		LengthyStackTraceAnalyzer analyzer = new LengthyStackTraceAnalyzer();
		@SuppressWarnings("unchecked")
		List<SameTypeThreads> lengthyThreads = (List<SameTypeThreads>) analyzer.analyze(threadDump);
		result.setLengthyThreads(lengthyThreads);
	}

	private void applyDeadlockPattern(ThreadDump threadDump,
			AnalysisResult result) 
	{
		DeadLockAnalyzer deadLockAnalyzer = new DeadLockAnalyzer();
		@SuppressWarnings("unchecked")
		List<BlockerBlocked> deadLocks = (List<BlockerBlocked>) deadLockAnalyzer.analyze(threadDump);
		result.setDeadLocks(deadLocks);
	}

	/**
	 * The transitive lock nodes are handed to the analyzer before analyze; both its returned root
	 * nodes and its nomad finalizer value are stored.
	 */
	private void applyLeprechaunPattern(ThreadDump threadDump, List<Node<FThread>> transitiveLocks, AnalysisResult result) 
	{
		LeprechaunTrapAnalyzer blockedFinalizerAnalyzer = new LeprechaunTrapAnalyzer();
		blockedFinalizerAnalyzer.setTransitiveLocks(transitiveLocks);
		@SuppressWarnings("unchecked")
		List<Node<FThread>> blockedFinalizerRootNodes = (List<Node<FThread>>) blockedFinalizerAnalyzer.analyze(threadDump);
		result.setBlockedFinalizerRootNodes(blockedFinalizerRootNodes);
		result.setNomadFinalizer(blockedFinalizerAnalyzer.getNomadFinalizer());
	}

	/**
	 * When the dump has top statistics, ATHLETE is dropped from the applied patterns and no
	 * runnable analysis is done. Otherwise the app threads it returns, plus the JVM threads and
	 * CPU-consuming methods it collected, are stored.
	 */
	private void applyAtheletPattern(ThreadDump threadDump, AnalysisResult result) 
	{
		if(threadDump.isTopStatsPresent())
		{
			result.removePattern(Pattern.ATHLETE);
			return;
		}
		RealRunnableAnalyzer realRunnableAnalyzer = new RealRunnableAnalyzer();
		@SuppressWarnings("unchecked")
		List<FThread> realRunnableThreads = (List<FThread>) realRunnableAnalyzer.analyze(threadDump);
		result.setRealRunnableAppThreads(realRunnableThreads);
		result.setRealRunnableJVMThreads(realRunnableAnalyzer.getRealRunnableJVMThreads());
		result.setCPUConsumingMethods(realRunnableAnalyzer.getCPUConsumingMethods());
	}

	private void applyAllRoadsPattern(ThreadDump threadDump, AnalysisResult result) 
	{
		TopMethodsAnalyzer topMethodsAnalyzer = new TopMethodsAnalyzer();
		@SuppressWarnings("unchecked")
		List<SameTypeThreads> sameMethodThreads = (List<SameTypeThreads>) topMethodsAnalyzer.analyze(threadDump);
		result.setSameMethodThreads(sameMethodThreads);
	}

	private void applyRSIPattern(ThreadDump threadDump, AnalysisResult result) 
	{
		RepeatingStackTraceAnalyzer sameStackAnalyzer = new RepeatingStackTraceAnalyzer();
		@SuppressWarnings("unchecked")
		List<RepeatingStackTraceThreads> sameStackTraceObjects = (List<RepeatingStackTraceThreads>) sameStackAnalyzer.analyze(threadDump);
		result.setSameStackTraceObjects(sameStackTraceObjects);
	}

	/**
	 * Public so callers can run it alone: five grouping analyzers each run independently over the
	 * same dump and store their lists. Only the thread-state list is returned, the same list
	 * passed to setThreadStates.
	 */
	public List<SameTypeThreads> applyPortfolioPattern(ThreadDump threadDump, AnalysisResult result) 
	{
		FastThreadAnalyzer analyzer = new ThreadStatesAnalyzer();
		@SuppressWarnings("unchecked")
		final List<SameTypeThreads> threadStates = (List<SameTypeThreads>) analyzer.analyze(threadDump);
		result.setThreadStates(threadStates);

		ThreadPriorityAnalyzer priorityAnalyzer = new ThreadPriorityAnalyzer();
		@SuppressWarnings("unchecked")
		List<SameTypeThreads> threadPriorities = (List<SameTypeThreads>) priorityAnalyzer.analyze(threadDump);
		result.setThreadPriorities(threadPriorities);

		ThreadDaemonAnalyzer daemonAnalyzer = new ThreadDaemonAnalyzer();
		@SuppressWarnings("unchecked")
		List<SameTypeThreads> threadsDaemonStatus = (List<SameTypeThreads>) daemonAnalyzer.analyze(threadDump);
		result.setThreadsDaemonStatus(threadsDaemonStatus);

		ThreadGroupAnalyzer nameAnalyzer = new ThreadGroupAnalyzer();
		@SuppressWarnings("unchecked")
		List<SameTypeThreads> threadsGroups = (List<SameTypeThreads>) nameAnalyzer.analyze(threadDump);
		result.setThreadGroups(threadsGroups);
		
		WeblogicThreadStatesAnalyzer weblogicThreadStatesAnalyzer = new WeblogicThreadStatesAnalyzer();
		@SuppressWarnings("unchecked")
		List<SameTypeThreads> weblogicThreadStates = (List<SameTypeThreads>) weblogicThreadStatesAnalyzer.analyze(threadDump);
		result.setWeblogicThreadStates(weblogicThreadStates);
		return threadStates;
	}
	
	public static final int GC_THREAD_LIMIT = 50;
	public static final int GC_THREAD_LIMIT_WARNING = 100;
   
}
