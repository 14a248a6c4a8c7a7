/*
 * Turns a list of accumulated object clusters into two report lists: reference-chain clusters and
 * expensive fields. getFinalClusters runs the phases in a fixed order on one shared, in-place
 * mutated cluster list: it splits large clusters, merges clusters whose reference chains to GC
 * roots match (in parallel over a hash-sorted array), detects expensive fields, then ranks,
 * filters and converts the clusters. Each garbage cluster gets up to four similar live clusters
 * attached, found by walking parent chains. While merging runs, getProgressPercentage can read a
 * progress counter that the merge workers advance.
 */
package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.parser.SuperPowerInvoker;
import com.renvalor.heaphero.reporter.TimedWebResponseBuilder;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.stats.objclusters.AccumulatingCluster;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.support.ObjTreeNode.Field;
import com.renvalor.heaphero.superpower.support.ObjTreeNode.GCRoot;
import com.renvalor.heaphero.superpower.util.JFormatter;
import com.renvalor.heaphero.superpower.util.MemNumbers;
import com.renvalor.heaphero.superpower.util.MiscUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

@SuppressWarnings({"unchecked"})
class FinalObjClusterBuilder {
    // Shared working list: split rewrites it in place, the merge clears and refills it, and later
    // phases sort it by rank, so each phase sees the previous phase's result.
    private final List<AccumulatingCluster> clusters;
    private final MemNumbers memNums;
    private final HeapStats hs;
    private final JFormatter f;
    // Snapshot of the count passed in, taken before splitting, used as the denominator for merge
    // progress.
    private final int numInitialClusters;
    // Counts clusters emitted by merge workers; volatile so a progress reader on another thread
    // sees updates.
    private volatile int mergedClusterIdx;

    FinalObjClusterBuilder(List<AccumulatingCluster> clusters,
                           MemNumbers memNums, HeapStats hs, JFormatter f) {
        this.clusters = clusters;
        this.memNums = memNums;
        this.hs = hs;
        this.f = f;
        this.numInitialClusters = clusters.size();
    }

    // Shared instance returned for empty input, so every such call gets the same two empty lists.
    private static final List [] EMPTY_LIST_ARRAY = new List[] {Collections.emptyList(), Collections.emptyList()};

    List<FinalObjCluster>[] getFinalClusters() {
        // Empty input skips all phases; there is nothing to split, merge or rank.
        if( this.clusters.isEmpty() ) return EMPTY_LIST_ARRAY;

        List<FinalObjCluster> expensiveFields = Collections.emptyList();

        //  Phase 2
        long startTime = System.currentTimeMillis();
        //Phase 2.1 : Split clusters whenever possible
        splitClustersWherePossible();
        SuperPowerInvoker.s_logger.error("Split Clusters took: " + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        //Phase 2.2: merge live clusters - sort of like classic histogram aggregation
        mergeLiveClusters();
        SuperPowerInvoker.s_logger.error("mergeLiveClusters took: " + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();
        //Phase 2.3: detect expensive fields
        expensiveFields = detectExpensiveFields();
        SuperPowerInvoker.s_logger.error("Detect Expensive Fields took: " + (System.currentTimeMillis() - startTime));

        // A separate MemNumbers with the same total and minimum is used for the attached live
        // clusters, so their conversion does not go through the instance used for the main
        // clusters.
        MemNumbers memNums1 = new MemNumbers(this.memNums.totalObjSize, this.memNums.minReportedSize);
        startTime = System.currentTimeMillis();
        AtomicInteger curElIdx = new AtomicInteger(0);
        // Sorted by rank descending; the filter counts elements with an index starting at 1 and
        // keeps any cluster above minReportedSize, plus the first three regardless of size.
        // Example: minimum 1000 and ranked sizes 50, 40, 30, 2000 keeps all four, the first three
        // by position and the last by size. This relies on the stream being sequential so the
        // counter follows sorted order.
        List<FinalObjCluster> refChains = clusters.stream().sorted((c1, c2) -> Long.signum(c2.rank() - c1.rank())).filter(c -> {
            int localIdx = curElIdx.incrementAndGet();
            return c.getTotalSizeOrOvhd() > memNums.minReportedSize || localIdx <= 3;
        }).map(c -> {
            //Phase 3: Find matching live clusters for each one that is garbage
            List<AccumulatingCluster> mlca = !c.isLive() ? findMatchingClusters(c) : null;
            List<FinalObjCluster> mlcf = mlca != null ? mlca.stream().map(c1 -> c1.toFinalCluster(memNums1, null, hs, f)).collect(Collectors.toList()) : null;
            return c.toFinalCluster(memNums, mlcf, hs, f);
        }).collect(Collectors.toList());

        SuperPowerInvoker.s_logger.error("Mass work took: " + (System.currentTimeMillis() - startTime));

        startTime = System.currentTimeMillis();

        if( !(expensiveFields.isEmpty() || refChains.isEmpty()) ) {
            //exclude field expensive fields that are cheaper that the min ref chain we have
            long minOvhd = refChains.get(refChains.size()-1).totalSizeOrOvhd;
            // Trims from the tail and stops at the first expensive field whose overhead is at
            // least that minimum.
            while( !expensiveFields.isEmpty() && expensiveFields.get(expensiveFields.size()-1).totalSizeOrOvhd < minOvhd ) {
                expensiveFields.remove(expensiveFields.size()-1);
            }
        }
        SuperPowerInvoker.s_logger.error("Expensive Fields took: " + (System.currentTimeMillis() - startTime));

        return new List[]{refChains, expensiveFields};
    }

    int getProgressPercentage() {
        synchronized(this) {
            // Multiplies in long before dividing, so the product cannot overflow int. Example: 250
            // merged of 1000 initial gives 25.
            return (int)(this.mergedClusterIdx*100L/this.numInitialClusters);
        }
    }

    private List<FinalObjCluster> detectExpensiveFields() {
        // Ranks the list in descending order before handing it to the aggregator; this order
        // persists into the later ranking stream.
        this.clusters.sort((c1, c2) -> Long.signum(c2.rank() - c1.rank()));
        return new ExpensiveFieldAggregator(this.clusters, this.memNums, this.hs, this.f).detectExpensiveFields();
    }


    private void mergeLiveClusters() {
        MiscUtils.debug("Pre-merge clusters.size() = " + this.clusters.size());

        if( this.clusters.size() == 0 ) return;

        // Only the first cluster's mergeability is checked, and it decides for the whole list.
        if( this.clusters.get(0).isMergeable() ) {
            AccumulatingCluster[] clArr = clusters.toArray(new AccumulatingCluster[clusters.size()]);
            clusters.clear();
            // Sorting by ref-chain hash makes clusters that could be identical adjacent, so each
            // worker only needs to compare within its own contiguous range.
            Arrays.sort(clArr, (c1, c2) -> {
                int h1 = c1.getRefChainHashCode();
                int h2 = c2.getRefChainHashCode();
                return (h1 > h2 ? +1 : (h1 < h2 ? -1 : 0));
            });

            final int nThreads = Runtime.getRuntime().availableProcessors();
            // At least 512 clusters go to each worker. Example: 10000 clusters on 8 CPUs gives
            // 1251 per worker and 10000/1251+1 = 8 workers; 1000 clusters gives 512 per worker and
            // 2 workers.
            int clustersPerThread = Math.max((clArr.length/nThreads + 1), 512);
            int nThreads2 = clArr.length/clustersPerThread + 1;

            ExecutorService pool = Executors.newFixedThreadPool(nThreads2);
            List<Future> results = new ArrayList<Future>(nThreads2);

            // Each worker owns the range [startIdx, endIdx) of clArr and nulls each slot it
            // consumes, so a cluster is emitted or merged exactly once. Results go to the shared
            // list under its lock.
            class Merger implements Runnable {
                private int startIdx;
                private int endIdx;
                Merger(int startIdx, int endIdx) {
                    this.startIdx = startIdx;
                    this.endIdx = endIdx;
                }
                public void run() {
                    int firstNonNullClusterIdx = this.startIdx;
                    List<GCRoot> mergedRoots = new ArrayList<GCRoot>();
                    while( firstNonNullClusterIdx != this.endIdx ) {
                        if( clArr[firstNonNullClusterIdx] == null ) {
                            firstNonNullClusterIdx++;
                            continue;
                        }
                        AccumulatingCluster firstCluster = clArr[firstNonNullClusterIdx];
                        clArr[firstNonNullClusterIdx] = null;
                        // Post-increment resumes the outer scan after this cluster, while the
                        // inner loop's pre-increment starts comparing at the next slot.
                        int curClusterIdx = firstNonNullClusterIdx++;
                        int firstClusterHash = firstCluster.getRefChainHashCode();
                        while( ((curClusterIdx += 1)) < this.endIdx) {
                            //check if equal
                            final AccumulatingCluster curCluster = clArr[curClusterIdx];
                            // Hash equality is only a cheap filter; refChainsIdentical decides the
                            // real match.
                            if( curCluster == null || curCluster.getRefChainHashCode() != firstClusterHash ) continue;
                            GCRoot secondRoot = refChainsIdentical(firstCluster.aggrParent, curCluster.aggrParent);
                            if (secondRoot != null) {
                                clArr[curClusterIdx] = null;
                                // The first cluster's root is recorded only once, before the first
                                // merged partner's root is added.
                                if( mergedRoots.isEmpty() ) mergedRoots.add(firstCluster.aggrParent.getGCRoot()); //any GCRoot object passed in - not just the one that leads ref chains being merged
                                mergedRoots.add(secondRoot);
                                firstCluster.mergeWith(curCluster);
                            }
                        }
                        if( !mergedRoots.isEmpty() ) {
                            ArrayList<HeapGCRoot> aggrRootList = new ArrayList<HeapGCRoot>(mergedRoots.size());
                            for( GCRoot root : mergedRoots ) {
                                root.addHeapRootsToList(aggrRootList);
                            }
                            //These roots should go away after this
                            GCRoot aggrRoot = GCRoot.create(aggrRootList, hs.heap);
                            mergedRoots.clear();
                            firstCluster.aggrParent = firstCluster.aggrParent.cloneReverseChainWithNewRoot(aggrRoot);
                        }
                        synchronized(clusters) {
                            clusters.add(firstCluster);
                            // Advanced once per emitted cluster; this is the counter
                            // getProgressPercentage reports.
                            mergedClusterIdx++;
                        }
                    }
                }
            }
            if( nThreads2 != 1 ) {
                int startIdx = 0, endIdx = clustersPerThread;
                for(;;) {
                    while( endIdx != clArr.length && clArr[endIdx-1].getRefChainHashCode() == clArr[endIdx].getRefChainHashCode() ) endIdx++;
                    results.add(pool.submit(new Merger(startIdx, endIdx)));
                    if( endIdx == clArr.length ) break;
                    startIdx = endIdx;
                    endIdx = Math.min(startIdx+clustersPerThread, clArr.length);
                }
            }
            else {
                results.add(pool.submit(new Merger(0, clArr.length)));
            }

            for( Future result : results ) {
                try {
                    // Waits for each worker up to the timeout; a timeout or worker failure is
                    // rethrown unchecked and aborts the build.
                    result.get(TimedWebResponseBuilder.FINAL_OBJECT_CLUSTER_TIMEOUT_PERIOD, TimeUnit.MILLISECONDS);
                }
                catch(Exception e) {
                    throw new RuntimeException(e);
                }
            }

            MiscUtils.debug("After-merge clusters.size() = " + this.clusters.size());
            pool.shutdownNow();
        }
    }

    // Walks both chains upward in lockstep and returns null at the first unequal node. Matching
    // non-root nodes count as identical when both roots are Java locals with the same type and
    // stack trace, or, for other roots, only when a Field node appeared in the shared path. It
    // returns the second chain's root so the caller can fold it into the aggregate root.
    private GCRoot refChainsIdentical(ObjTreeNode r0, ObjTreeNode r1) {
        boolean fieldFound = false;
        for( ObjTreeNode rv0 = r0, rv1 = r1;; rv0 = rv0.getParent(), rv1 = rv1.getParent() ) {
            if( rv0 instanceof GCRoot && rv1 instanceof GCRoot ) {
                GCRoot gcr0 = (GCRoot)rv0, gcr1 = (GCRoot)rv1;
                HeapGCRoot hgcr0 = gcr0.getFirstHeapGCRoot();
                HeapGCRoot hgcr1 = gcr1.getFirstHeapGCRoot();
                if( hgcr0.rootType == HeapGCRoot.RootType.JAVA_LOCAL && hgcr1.rootType == HeapGCRoot.RootType.JAVA_LOCAL ) {
                    HeapGCRoot.JavaLocal gcrl0 = (HeapGCRoot.JavaLocal)hgcr0;
                    HeapGCRoot.JavaLocal gcrl1 = (HeapGCRoot.JavaLocal)hgcr1;
                    if(!(gcrl0.typeEquals(hs.heap, gcrl1) && gcrl0.stackTraceEquals(hs.heap, gcrl1)) ) {
                        return null;
                    }
                }
                else {
                    if( fieldFound ) return gcr1;
                    return null;
                }
                return gcr1;
            }
            if( !rv0.equals(rv1) ) return null;
            else if( rv0 instanceof Field ) fieldFound = true;
        }
    }

    // Only clusters above minReportedSize are split. split() returning null leaves a cluster
    // unchanged.
    private void splitClustersWherePossible() {
        for( int i = 0; i < clusters.size(); i++ ) {
            AccumulatingCluster cluster = clusters.get(i);
            if( cluster.getTotalSizeOrOvhd() > this.memNums.minReportedSize ) {
                List<AccumulatingCluster> newClusters = cluster.split();
                if( newClusters != null ) {
                    this.clusters.remove(i);
                    this.clusters.addAll(i, newClusters);
                    // Skips past the inserted pieces so they are not split again. Example: a
                    // cluster at index 3 splitting into 3 occupies 3 to 5, i becomes 5, and the
                    // loop continues at 6. An empty result makes i step back one, so the next
                    // cluster, now at i, is still visited.
                    i += newClusters.size() - 1;
                }
            }
        }
    }

    // Scores every other live cluster against the garbage cluster, drops zero scores, sorts by
    // score descending, prunes near-duplicate chains, and returns at most four; it returns null
    // when nothing scores above zero.
    private List<AccumulatingCluster> findMatchingClusters(AccumulatingCluster garbageC) {
        int nParentNodes = numNodesInRefChainExcludingRoot(garbageC.aggrParent);
        ArrayList<SimilarityAndCluster> sacs = new ArrayList<SimilarityAndCluster>();
        for( AccumulatingCluster c: this.clusters ) {
            if( c == garbageC || !c.isLive() ) continue;

            int similarity = calculateSimilarity(garbageC, c, nParentNodes);
            if( similarity > 0 ) {
                sacs.add(new SimilarityAndCluster(similarity, c));
            }
        }
        if( sacs.isEmpty() ) return null;

        Collections.sort(sacs, (e1, e2) -> e2.similarity - e1.similarity);

        pruneClustersWithSimilarRefChains(sacs);

        ArrayList<AccumulatingCluster> result = new ArrayList<AccumulatingCluster>(4);

        for( int i = 0; i < Math.min(sacs.size(), 4); i++ ) {
            result.add(sacs.get(i).cluster);
        }

        return result;
    }

    // When the garbage cluster has parent nodes, all of them must match, or the score is 0. Two or
    // more matched parents score a flat 100. Otherwise numSameParents is 0 or 1 and adds 20 each
    // to the cluster's own similarity. Example: one matched parent and own similarity 30 gives 50.
    private int calculateSimilarity(AccumulatingCluster garbageC, AccumulatingCluster c,
                                    int nParentNodesOfGarbageCExcludingRoot) {

        int numSameParents = 0;
        if( nParentNodesOfGarbageCExcludingRoot > 0 ) {
            numSameParents = numMatchingParentsUpTo(garbageC.aggrParent, c.aggrParent, nParentNodesOfGarbageCExcludingRoot);

            if( numSameParents < nParentNodesOfGarbageCExcludingRoot ) return 0;
            if( numSameParents >= 2 ) {
                return 100;
            }
        }

        int similarity = c.calculateSimilarity(garbageC);
        return similarity > 0 ? 20*numSameParents+similarity : 0;
    }

    // Candidates are in descending score order, so a higher-scored long chain, of 8 or more
    // non-root nodes, removes later candidates that share its first 4 nodes. Example: against a
    // 10-node chain, a candidate sharing 4 nodes is dropped, while one sharing 3 is kept.
    private void pruneClustersWithSimilarRefChains(ArrayList<SimilarityAndCluster> sacs) {
        for( int i = 0; i < sacs.size(); i++ ) {
            AccumulatingCluster cl = sacs.get(i).cluster;
            ObjTreeNode clParent = cl.aggrParent;
            int nParentNodes = numNodesInRefChainExcludingRoot(clParent);
            final int cutoff = 8;
            if( nParentNodes >= cutoff) {
                final int maxMatch = cutoff/2;
                for(int j = i+1; j<sacs.size();) {
                    AccumulatingCluster nextCl = sacs.get(j).cluster;
                    int matchesUpTo = numMatchingParentsUpTo(clParent, nextCl.aggrParent, maxMatch);
                    if( matchesUpTo >= maxMatch ) {
                        sacs.remove(j);
                    }
                    else {
                        j++;
                    }
                }
            }
        }
    }

    // Counts equal nodes from the start upward, capped at maxMatching. Reaching GC roots on both
    // chains at the same step returns Integer.MAX_VALUE, which callers treat as a full match.
    private int numMatchingParentsUpTo(ObjTreeNode r0, ObjTreeNode r1, int maxMatching) {
        int matchDepth = 0;
        for( ObjTreeNode rv0 = r0, rv1 = r1; matchDepth < maxMatching; rv0 = rv0.getParent(), rv1 = rv1.getParent() ) {
            if( rv0 instanceof GCRoot && rv1 instanceof GCRoot ) {
                return Integer.MAX_VALUE;
            }
            if( rv0 instanceof GCRoot || rv0 instanceof GCRoot ) break;
            if( !rv0.equals(rv1) ) {
                break;
            }
            matchDepth++;
        }
        return matchDepth;
    }

    // Steps up to the first GCRoot. Example: A with parent B with parent root gives 2; a GCRoot
    // itself gives 0.
    private int numNodesInRefChainExcludingRoot(ObjTreeNode r) {
        int depth = 0;
        for (; ; depth++) {
            if( r instanceof GCRoot ) break;
            r = r.getParent();
        }
        return depth;
    }


    // Pairs a score with its cluster so candidates can be sorted by score.
    private static class SimilarityAndCluster {
        final int similarity;
        final AccumulatingCluster cluster;
        SimilarityAndCluster(int similarity, AccumulatingCluster cluster) {
            this.similarity = similarity;
            this.cluster = cluster;
        }
    }
}
