/*
 * Accumulates the outcome of a thread search. It stores matching threads grouped by dump id, plus
 * per-state, per-dump and per-stack-size hit counters. Each counter is an AtomicInteger created
 * the first time its key is incremented. resultCount is never computed here and changes only
 * through its setter. The second addThreads overload leaves this object untouched and writes only
 * into the map it is given.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SearchResult {

    /**
     * Maps a dump id to the threads that matched in that dump. Each thread is held at most once
     * per dump.
     */
    private Map<Integer, List<FThread>> matchingThreads = new ConcurrentHashMap<>();

    private int resultCount;

    /**
     * Pre-sized to the number of states, since it can hold at most one counter per state plus a
     * possible null key.
     */
    private Map<ThreadState, AtomicInteger> stateStats = new HashMap<>(ThreadState.values().length);

    private Map<Integer, AtomicInteger> dumpStats = new HashMap<>();
    private Map<StackSize, AtomicInteger> stackSizeStats = new HashMap<>();

    /**
     * Creates the dump's list on its first hit. It skips a thread already present, using FThread's
     * equals in a linear scan. For example, adding the same thread twice for dump 3 leaves one
     * entry, while adding it for dumps 3 and 4 puts it in both lists.
     */
    public void addThreads(int threadDumpId, FThread FThread) {
        List<FThread> threads = matchingThreads.get(threadDumpId);
        if (threads == null) {
            threads = new ArrayList<>();
            matchingThreads.put(threadDumpId, threads);
        }
        if (!threads.contains(FThread)) {
            threads.add(FThread);
        }
    }

    /**
     * A new counter starts at 0 and is incremented immediately, so the first call for a state
     * leaves it at 1. A null state is accepted as a HashMap key.
     */
    public void incrementStateStats(ThreadState threadState) {
        AtomicInteger counter = stateStats.get(threadState);
        if (counter == null) {
            counter = new AtomicInteger(0);
            stateStats.put(threadState, counter);
        }
        counter.incrementAndGet();
    }

    public void incrementDumpStats(Integer dumpId) {
        AtomicInteger counter = dumpStats.get(dumpId);
        if (counter == null) {
            counter = new AtomicInteger(0);
            dumpStats.put(dumpId, counter);
        }
        counter.incrementAndGet();
    }

    /**
     * Same create-then-increment rule as the other counters, keyed by StackSize.
     */
    public void incrementStackSizeStats(StackSize StackSize) {
        AtomicInteger counter = stackSizeStats.get(StackSize);
        if (counter == null) {
            counter = new AtomicInteger(0);
            stackSizeStats.put(StackSize, counter);
        }
        counter.incrementAndGet();
    }

    /**
     * Appends a (dump id, threads) pair under key in the caller's map. It returns without change
     * when the list is null or empty, or when StringUtil rejects the key. Pairs are not merged or
     * de-duplicated, and the list reference is stored as given. For example, calls for key x with
     * dumps 1 then 2 leave [(1, list1), (2, list2)] under x.
     */
    public void addThreads(Map<String, List<Pair<Integer, List<FThread>>>> datastructure, String key, List<FThread> FThreads, int threadDumpId) {
        if (FThreads == null || FThreads.size() == 0 || !StringUtil.isValid(key)) {
            return;
        }
        List<Pair<Integer, List<FThread>>> threadsInAllDumps = datastructure.get(key);
        if (threadsInAllDumps == null) {
            threadsInAllDumps = new ArrayList<>();
            datastructure.put(key, threadsInAllDumps);
        }
        threadsInAllDumps.add(new Pair<Integer, List<FThread>>(threadDumpId, FThreads));
    }

    public Map<Integer, List<FThread>> getMatchingThreads() {
        return matchingThreads;
    }

    public void setMatchingThreads(Map<Integer, List<FThread>> matchingThreads) {
        this.matchingThreads = matchingThreads;
    }

    public int getResultCount() {
        return resultCount;
    }

    public void setResultCount(int resultCount) {
        this.resultCount = resultCount;
    }

    public Map<ThreadState, AtomicInteger> getStateStats() {
        return stateStats;
    }

    public void setStatesStats(Map<ThreadState, AtomicInteger> stateStats) {
        this.stateStats = stateStats;
    }

    public Map<Integer, AtomicInteger> getDumpStats() {
        return dumpStats;
    }

    public void setDumpStats(Map<Integer, AtomicInteger> dumpStats) {
        this.dumpStats = dumpStats;
    }

    public Map<StackSize, AtomicInteger> getStackSizeStats() {
        return stackSizeStats;
    }

    public void setStackSizeStats(Map<StackSize, AtomicInteger> stackSizeStats) {
        this.stackSizeStats = stackSizeStats;
    }

}
