/*
 * Collects everything produced by analyzing one thread dump. That covers the parsed dump and its
 * source file name, the patterns applied, and the bottom-up and top-down call trees. It also
 * covers blocked-lock maps and deadlock lists, thread groupings by state, method, priority, daemon
 * status and group, GC thread counts, and the report text and HTML builder. Apart from
 * removePattern, every method is a plain getter or setter, so each field stays null until its
 * setter runs and readers must allow for that. Setters store the passed reference and getters
 * return it, so a collection or builder a caller changes after reading is changed here too.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.reporter.PatternsHTMLBuilder;
import com.renvalor.framework.tree.Node;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AnalysisResult {
    private ThreadDump threadDump;
    private String originalFileName;

    /**
     * Patterns applied to this dump; removePattern edits this same list in place, so it has to be
     * a modifiable list if patterns are ever removed.
     */
    private List<Pattern> allAppliedPatterns;

    /**
     * Root of the bottom-up call tree, kept beside the top-down tree below; each node carries a
     * CallTreeLine.
     */
    private Node<CallTreeLine> callTreeBottomUp;
    //top-down call tree aka Caller Tree
    private Node<CallTreeLine> callTreeTopDown;

    /**
     * Holds one BlockerBlocked entry per Lock key, so which locks share an entry depends on how
     * Lock compares as a key.
     */
    private Map<Lock, BlockerBlocked> blockedThreadsMap;
    //dead locks between two threads each holding a lock and waiting for a lock get held by the other thread
    private List<BlockerBlocked> deadLocks;
    //circular dead locks
    private List<List<FThread>> circularDeadLocks;

    /**
     * Groups of threads sharing a stack trace; the setter's parameter is named
     * sameStackTraceThreads but fills this field.
     */
    private List<RepeatingStackTraceThreads> sameStackTraceObjects;

    //list of threads segregated by thread states (runnable, waiting etc)
    private List<SameTypeThreads> threadStates;
    /**
     * A second grouping by thread state, held apart from threadStates and read and written only
     * through its own getter and setter.
     */
    private List<SameTypeThreads> weblogicThreadStates;
    
    //list of threads segregated by same method names
    private List<SameTypeThreads> sameMethodThreads;
    
    //top CPU consuming methods
    private List<SameTypeThreads> cpuConsumingMethods;
    
    /**
     * Threads grouped by priority, daemon status and thread group respectively; like the other
     * SameTypeThreads lists, each is null until set.
     */
    private List<SameTypeThreads> threadPriorities;
    private List<SameTypeThreads> threadsDaemonStatus;
    private List<SameTypeThreads> threadGroups;

    //list of nodes of threads level by level that forms the hierarchy of threads dependent on each other due to blocked locks
    private List<Node<FThread>> transitiveLocks;
    //root nodes of blocked finalizer threads
    private List<Node<FThread>> blockedFinalizerRootNodes;
    
    /**
     * A single finalizer thread, separate from the blocked finalizer root nodes above; null when
     * no setter call has stored one.
     */
    private FThread nomadFinalizer;
    
    //list of GC threads
    private List<FThread> gcThreads;
    
    /**
     * Uses the same SameTypeThreads shape as the state and method groupings.
     */
    private List<SameTypeThreads> lengthyThreads;
    
    //threads that are really in runnable state
    private List<FThread> realRunnableAppThreads;
    /**
     * Runnable JVM threads, the counterpart of realRunnableAppThreads; setRealRunnableThreads
     * fills only the app list, never this one.
     */
    private List<FThread> realRunnableJVMThreads;
    
    /**
     * Count per GC thread type; AtomicInteger values let a caller holding the map raise a count in
     * place without putting a new value.
     */
    private Map<GCThreadType, AtomicInteger> gcThreadTypeCount;
    
    /**
     * getReport hands back this same builder, so a caller's appends change the stored report.
     */
    private StringBuilder report;
    
    private String oneLineFilePath;
    
    /**
     * HTML builder for the applied patterns, stored exactly as the caller passes it.
     */
    private PatternsHTMLBuilder htmlContent;

    /**
     * This map and the three below each map a String key to the threads under it; they share one
     * shape and are set independently.
     */
    private Map<String, List<FThread>> mostUsedLOC;
    
    private Map<String, List<FThread>> mostUsedMethod;
    
    private Map<String, List<FThread>> mostUsedClass;
    
    private Map<String, List<FThread>> mostUsedPackage;
    
    //removes the passed pattern from the applied patterns
    public void removePattern(Pattern pattern) {
        
        // The null check is what keeps remove from throwing; on an empty list remove would do
        // nothing anyway.
        if (this.allAppliedPatterns == null || this.allAppliedPatterns.size() == 0) {
            return;
        }
        
        // List.remove(Object) drops only the first element equal to pattern, so removing P from
        // [P, Q, P] leaves [Q, P], and a pattern not present leaves the list unchanged.
        this.allAppliedPatterns.remove(pattern);
    }
    
    public ThreadDump getThreadDump() {
        return threadDump;
    }

    public void setThreadDump(ThreadDump threadDump) {
        this.threadDump = threadDump;
    }

    public List<Node<FThread>> getTransitiveLocks() {
        return transitiveLocks;
    }

    public void setTransitiveLocks(List<Node<FThread>> transitiveLocks) {
        this.transitiveLocks = transitiveLocks;
    }

    public Map<Lock, BlockerBlocked> getBlockedThreadsMap() {
        return blockedThreadsMap;
    }

    public void setBlockedThreadsMap(Map<Lock, BlockerBlocked> blockedThreadsMap) {
        this.blockedThreadsMap = blockedThreadsMap;
    }

    public List<BlockerBlocked> getDeadLocks() {
        return deadLocks;
    }

    public void setDeadLocks(List<BlockerBlocked> deadLocks) {
        this.deadLocks = deadLocks;
    }

    public List<RepeatingStackTraceThreads> getSameStackTraceObjects() {
        return sameStackTraceObjects;
    }

    public void setSameStackTraceObjects(List<RepeatingStackTraceThreads> sameStackTraceThreads) {
        this.sameStackTraceObjects = sameStackTraceThreads;
    }

    public List<SameTypeThreads> getThreadStates() {
        return threadStates;
    }

    public void setThreadStates(List<SameTypeThreads> threadStateLists) {
        this.threadStates = threadStateLists;
    }

    public StringBuilder getReport() {
        return report;
    }

    /**
     * The builder passed in becomes the report itself, so later appends by the caller show up in
     * getReport.
     */
    public void setReport(StringBuilder antiPatternsSB) {
        this.report = antiPatternsSB;
    }

    public List<Node<FThread>> getBlockedFinalizerRootNodes() {
        return blockedFinalizerRootNodes;
    }

    public void setBlockedFinalizerRootNodes(List<Node<FThread>> blockedFinalizerRootNodes) {
        this.blockedFinalizerRootNodes = blockedFinalizerRootNodes;
    }

    public void setCircularDeadLocks(List<List<FThread>> circularDeadLocks) {
        this.circularDeadLocks = circularDeadLocks;
    }

    public List<List<FThread>> getCircularDeadLocks() {
        return circularDeadLocks;
    }

    public void setSameMethodThreads(List<SameTypeThreads> sameMethodThreads) {
        this.sameMethodThreads = sameMethodThreads;
    }

    public List<SameTypeThreads> getSameMethodThreads() {
        return sameMethodThreads;
    }

    /**
     * Stores into gcThreads; these accessors spell GCThreads while the type-count accessors spell
     * Gc.
     */
    public void setGCThreads(List<FThread> GCThreads) {
        this.gcThreads = GCThreads;
    }

    public List<FThread> getGCThreads() {
        return gcThreads;
    }

    public List<FThread> getRealRunnableAppThreads() {
        return realRunnableAppThreads;
    }

    public void setRealRunnableAppThreads(List<FThread> realRunnableThreads) {
        this.realRunnableAppThreads = realRunnableThreads;
    }

    /**
     * Delegates to setRealRunnableAppThreads, so the JVM runnable list is left as it was.
     */
    public void setRealRunnableThreads(List<FThread> realRunnableThreads) {
        setRealRunnableAppThreads(realRunnableThreads);
    }

    public List<FThread> getRealRunnableJVMThreads() {
        return realRunnableJVMThreads;
    }

    public void setRealRunnableJVMThreads(List<FThread> realRunnableJVMThreads) {
        this.realRunnableJVMThreads = realRunnableJVMThreads;
    }

    public List<Pattern> getAllAppliedPatterns() {
        return allAppliedPatterns;
    }

    /**
     * This list becomes the one removePattern later edits.
     */
    public void setAllAppliedPatterns(List<Pattern> allPatterns) {
        this.allAppliedPatterns = allPatterns;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getOneLineFilePath() {
        return oneLineFilePath;
    }

    public void setOneLineFilePath(String oneLineFilePath) {
        this.oneLineFilePath = oneLineFilePath;
    }

    public List<SameTypeThreads> getCPUConsumingMethods() {
        return cpuConsumingMethods;
    }

    public void setCPUConsumingMethods(List<SameTypeThreads> cpuConsumingMethods) {
        this.cpuConsumingMethods = cpuConsumingMethods;
    }

    public PatternsHTMLBuilder getHtmlContent() {
        return htmlContent;
    }

    public void setHtmlContent(PatternsHTMLBuilder htmlContent) {
        this.htmlContent = htmlContent;
    }

    public Map<String, List<FThread>> getMostUsedLOC() {
        return mostUsedLOC;
    }

    public void setMostUsedLOC(Map<String, List<FThread>> mostUsedLOC) {
        this.mostUsedLOC = mostUsedLOC;
    }

    public Map<String, List<FThread>> getMostUsedMethod() {
        return mostUsedMethod;
    }

    public void setMostUsedMethod(Map<String, List<FThread>> mostUsedMethod) {
        this.mostUsedMethod = mostUsedMethod;
    }

    public Map<String, List<FThread>> getMostUsedClass() {
        return mostUsedClass;
    }

    public void setMostUsedClass(Map<String, List<FThread>> mostUsedClass) {
        this.mostUsedClass = mostUsedClass;
    }

    public Map<String, List<FThread>> getMostUsedPackage() {
        return mostUsedPackage;
    }

    public void setMostUsedPackage(Map<String, List<FThread>> mostUsedPackage) {
        this.mostUsedPackage = mostUsedPackage;
    }

    /**
     * Returns the stored map itself, so counts changed through it change the stored counts.
     */
    public Map<GCThreadType, AtomicInteger> getGcThreadTypeCount() {
        return gcThreadTypeCount;
    }

    public void setGcThreadTypeCount(Map<GCThreadType, AtomicInteger> gcThreadTypeCount) {
        this.gcThreadTypeCount = gcThreadTypeCount;
    }

    public List<SameTypeThreads> getThreadPriorities() {
        return threadPriorities;
    }

    public void setThreadPriorities(List<SameTypeThreads> threadPriorities) {
        this.threadPriorities = threadPriorities;
    }

    public List<SameTypeThreads> getThreadsDaemonStatus() {
        return threadsDaemonStatus;
    }

    public void setThreadsDaemonStatus(List<SameTypeThreads> threadsDaemonStatus) {
        this.threadsDaemonStatus = threadsDaemonStatus;
    }

    public List<SameTypeThreads> getThreadGroups() {
        return threadGroups;
    }

    public void setThreadGroups(List<SameTypeThreads> threadGroups) {
        this.threadGroups = threadGroups;
    }

    public Node<CallTreeLine> getCallTreeBottomUp() {
        return callTreeBottomUp;
    }

    public void setCallTreeBottomUp(Node<CallTreeLine> callTreeBottomUp) {
        this.callTreeBottomUp = callTreeBottomUp;
    }

    public Node<CallTreeLine> getCallTreeTopDown() {
        return callTreeTopDown;
    }

    public void setCallTreeTopDown(Node<CallTreeLine> callTreeTopDown) {
        this.callTreeTopDown = callTreeTopDown;
    }

    public List<SameTypeThreads> getWeblogicThreadStates() {
        return weblogicThreadStates;
    }

    public void setWeblogicThreadStates(List<SameTypeThreads> weblogicThreadStates) {
        this.weblogicThreadStates = weblogicThreadStates;
    }

    public FThread getNomadFinalizer() {
        return nomadFinalizer;
    }

    public void setNomadFinalizer(FThread nomadFinalizer) {
        this.nomadFinalizer = nomadFinalizer;
    }

    public List<SameTypeThreads> getLengthyThreads() {
        return lengthyThreads;
    }

    public void setLengthyThreads(List<SameTypeThreads> lengthyThreads) {
        this.lengthyThreads = lengthyThreads;
    }
}
