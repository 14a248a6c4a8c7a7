/*
 * Runs a fixed sequence of thread-dump analyzers over one ThreadDump and collects each analyzer's
 * output on a single AnalysisResult. Each pattern method creates a fresh analyzer and calls
 * analyze. It then casts the untyped return to the collection type it expects and stores it on the
 * shared result. Three steps are chained, so they must keep their relative order. The thread-state
 * groups from the portfolio step feed the blocked-threads analyzer. Its lock-to-blocker map feeds
 * the transitive dependency analyzer. The transitive lock trees then feed the finalizer analyzer.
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

import java.util.List;
import java.util.Map;

public class FastThreadAnalysisOrchestrator {
    public static int WARNING_THREADS_THRESHOLD_COUNT = 500;
    public static int SEVERE_THREADS_THRESHOLD_COUNT = 1000;
    public static final int GC_THREAD_LIMIT = 50;
    public static final int GC_THREAD_LIMIT_WARNING = 100;

    /**
     * A result is returned even for a null dump. In that case it carries only the single-dump
     * pattern list and a null file name, and no analysis output is stored.
     */
    public AnalysisResult orchestrate(ThreadDump threadDump) {
        AnalysisResult result = new AnalysisResult();

        result.setThreadDump(threadDump);
        result.setAllAppliedPatterns(Pattern.getAllPatterns (Pattern.Type.SINGLE_DUMP));
        result.setOriginalFileName(threadDump != null ? threadDump.getFileName() : null);

        if (threadDump == null) {
            return result;
        }

        //PortFolio Patterns: thread states, priorities, daemon status and groups
        List<SameTypeThreads> threadStates = applyPortfolioPattern(threadDump, result);

        //Call Tree Patterns
        applyCallTreePattern(threadDump, result);

        //Threads with repeating stack traces
        applyRSIPattern(threadDump, result);

        //All Roads Led to Rome Pattern
        applyAllRoadsPattern(threadDump, result);

        //Real Runnable Pattern
        applyAtheletPattern(threadDump, result);


        //Are threads blocking on each other
        applyDeadlockPattern(threadDump, result);

        //Threads blocking on each other transitively
        List <Node <FThread>> transitiveLocks = applyTrafficJamCircularDeadLockPattern(threadDump, threadStates, result);

        //Threads waiting to enter finalizer monitor
        applyLeprechaunPattern(threadDump, transitiveLocks, result);


        //Scavenger pattern
        applyScavengerPattern(threadDump, result);

        return result;
    }

    private void applyExecutionStatsPattern(ThreadDump threadDump, AnalysisResult result) {
        ExecutionStatisticsAnalyzer analyzer = new ExecutionStatisticsAnalyzer();
        analyzer.analyze(threadDump);
        result.setMostUsedLOC(analyzer.getMostUsedLOC());
        result.setMostUsedMethod(analyzer.getMostUsedMethod());
        result.setMostUsedClass(analyzer.getMostUsedClass());
        result.setMostUsedPackage(analyzer.getMostUsedPackage());
    }

    /**
     * Builds the lock-to-blocker map from the state groups produced by applyPortfolioPattern, then
     * hands that same map to the transitive analyzer. The transitive lock trees are returned so
     * orchestrate can pass them to the finalizer step.
     */
    @SuppressWarnings("unchecked")
    private List<Node<FThread>> applyTrafficJamCircularDeadLockPattern(ThreadDump threadDump, List<SameTypeThreads> threadStates, AnalysisResult result) {
        //Traffic jam Pattern
        BlockedThreadsAnalyzer blockedThreadsanalyzer = new BlockedThreadsAnalyzer();
        blockedThreadsanalyzer.setThreadStates(threadStates);
        Map<Lock, BlockerBlocked> blockedThreadsMap = (Map<Lock, BlockerBlocked>) blockedThreadsanalyzer.analyze(threadDump);
        result.setBlockedThreadsMap(blockedThreadsMap);
        //Circular Dead Lock Pattern.
        BlockedTransitiveDependencyAnalyzer transitiveAnalyzer = new BlockedTransitiveDependencyAnalyzer();
        transitiveAnalyzer.setBlockerMap(blockedThreadsMap);
        List <Node <FThread>> transitiveLocks = (List<Node<FThread>>) transitiveAnalyzer.analyze(threadDump);
        result.setTransitiveLocks(transitiveLocks);
        // Circular deadlocks are read from the same analyzer instance that just ran analyze, not
        // from a separate pass.
        List <List <FThread>> circularDeadlocks = transitiveAnalyzer.getCircularDeadLocks();
        result.setCircularDeadLocks(circularDeadlocks);
        return transitiveLocks;
    }

    /**
     * Stores the GC threads found by the analyzer and the per-type count read from that same
     * instance after analyze.
     */
    @SuppressWarnings("unchecked")
    private void applyScavengerPattern(ThreadDump threadDump, AnalysisResult result) {
        GCThreadsAnalyzer gcThreadsAnalyzer = new GCThreadsAnalyzer();
        List <FThread> gcThreads = (List<FThread>) gcThreadsAnalyzer.analyze(threadDump);
        result.setGCThreads(gcThreads);
        result.setGcThreadTypeCount(gcThreadsAnalyzer.getGcThreadTypeCount());
    }

    /**
     * Records the blocker/blocked pairs from DeadLockAnalyzer; unlike the transitive step it uses
     * no earlier result.
     */
    @SuppressWarnings("unchecked")
    private void applyDeadlockPattern(ThreadDump threadDump, AnalysisResult result) {
        DeadLockAnalyzer deadLockAnalyzer = new DeadLockAnalyzer();
        List <BlockerBlocked> deadLocks = (List<BlockerBlocked>) deadLockAnalyzer.analyze(threadDump);
        result.setDeadLocks(deadLocks);
    }

    /**
     * Depends on the transitive lock trees from applyTrafficJamCircularDeadLockPattern, so it has
     * to run after that step. The root nodes it returns are stored as the blocked finalizer roots.
     */
    @SuppressWarnings("unchecked")
    private void applyLeprechaunPattern(ThreadDump threadDump, List<Node<FThread>> transitiveLocks, AnalysisResult result) {
        LeprechaunTrapAnalyzer blockedFinalizerAnalyzer = new LeprechaunTrapAnalyzer();
        blockedFinalizerAnalyzer.setTransitiveLocks(transitiveLocks);
        List <Node <FThread>> blockedFinalizerRootNodes = (List<Node<FThread>>) blockedFinalizerAnalyzer.analyze(threadDump);
        result.setBlockedFinalizerRootNodes(blockedFinalizerRootNodes);
    }


    /**
     * Stores the threads RealRunnableAnalyzer returns, plus the CPU-consuming methods read from
     * that same instance after analyze.
     */
    @SuppressWarnings("unchecked")
    private void applyAtheletPattern(ThreadDump threadDump, AnalysisResult result) {
        RealRunnableAnalyzer realRunnableAnalyzer = new RealRunnableAnalyzer ();
        List <FThread> realRunnableThreads = (List<FThread>) realRunnableAnalyzer.analyze(threadDump);
        result.setRealRunnableThreads(realRunnableThreads);
        result.setCPUConsumingMethods(realRunnableAnalyzer.getCPUConsumingMethods());
    }


    /**
     * Stores the groups TopMethodsAnalyzer returns as the same-method thread lists.
     */
    @SuppressWarnings("unchecked")
    private void applyAllRoadsPattern(ThreadDump threadDump, AnalysisResult result) {
        TopMethodsAnalyzer topMethodsAnalyzer = new TopMethodsAnalyzer ();
        List <SameTypeThreads> sameMethodThreads = (List<SameTypeThreads>) topMethodsAnalyzer.analyze(threadDump);
        result.setSameMethodThreads(sameMethodThreads);
    }

    /**
     * Builds two call trees over the same dump, first bottom-up and then top-down, reusing one
     * builder variable for both.
     */
    private void applyCallTreePattern(ThreadDump threadDump, AnalysisResult result) {
        CallTreeBuilder callTreeBuilder = new CallTreeBuilderBottomUp();
        Node<CallTreeLine> callTree = callTreeBuilder.buildCallTree(threadDump);
        result.setCallTreeBottomUp(callTree);

        callTreeBuilder = new CallTreeBuilderTopDown();
        callTree = callTreeBuilder.buildCallTree(threadDump);
        result.setCallTreeTopDown(callTree);
    }

    /**
     * Stores the groups of threads that share a repeating stack trace.
     */
    @SuppressWarnings("unchecked")
    private void applyRSIPattern(ThreadDump threadDump, AnalysisResult result) {
        RepeatingStackTraceAnalyzer sameStackAnalyzer = new RepeatingStackTraceAnalyzer();
        List<RepeatingStackTraceThreads> sameStackTraceObjects = (List<RepeatingStackTraceThreads>) sameStackAnalyzer.analyze(threadDump);
        result.setSameStackTraceObjects(sameStackTraceObjects);
    }


    /**
     * Runs four independent grouping analyzers (state, priority, daemon, group) and stores each
     * list on the result. Only the thread-state list is returned, because orchestrate passes it on
     * to the blocked-threads analyzer.
     */
    @SuppressWarnings("unchecked")
    public List<SameTypeThreads> applyPortfolioPattern(ThreadDump threadDump, AnalysisResult result) {
        FastThreadAnalyzer analyzer = new ThreadStatesAnalyzer();
        List<SameTypeThreads> threadStates = (List<SameTypeThreads>) analyzer.analyze(threadDump);
        result.setThreadStates(threadStates);

        ThreadPriorityAnalyzer priorityAnalyzer = new ThreadPriorityAnalyzer();
        List<SameTypeThreads> threadPriorities = (List<SameTypeThreads>) priorityAnalyzer.analyze(threadDump);
        result.setThreadPriorities(threadPriorities);

        ThreadDaemonAnalyzer daemonAnalyzer = new ThreadDaemonAnalyzer();
        List<SameTypeThreads> threadsDaemonStatus = (List<SameTypeThreads>) daemonAnalyzer.analyze(threadDump);
        result.setThreadsDaemonStatus(threadsDaemonStatus);

        ThreadGroupAnalyzer nameAnalyzer = new ThreadGroupAnalyzer();
        List<SameTypeThreads> threadsGroups = (List<SameTypeThreads>) nameAnalyzer.analyze(threadDump);
        result.setThreadGroups(threadsGroups);

        return threadStates;
    }

}
