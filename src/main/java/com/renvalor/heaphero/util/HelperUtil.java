/*
 * Turns the statistics of one parsed heap dump into formatted strings and row lists for a report.
 * It also holds static helpers that validate, track and delete uploaded dump files. Instance
 * methods read the HeapStats and ReportGenerator passed to the two-argument constructor, and most
 * of them fall back to "n/a", false or an empty list when a lookup throws. Two pairs of calls
 * share state kept in fields, so their order matters. computeWastedMemory must run before the two
 * wasted-memory getters, and each isXxxReferencesHistogram check must run before its matching
 * build method. The static methods work from an HDMetaData record, the StoreMan instance for the
 * request, and App.getApp().
 */
package com.renvalor.heaphero.util;

import com.eat.exception.AnalysisException;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.framework.api.PayloadReaderOne;
import com.renvalor.framework.entity.AComparableObjectLong;
import com.renvalor.heaphero.entity.ErrorData;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.entity.superpower.boxednumber.BoxedNumber;
import com.renvalor.heaphero.entity.superpower.boxednumber.TopBoxedNumberHistogram;
import com.renvalor.heaphero.entity.superpower.ditems.DuplicateItem;
import com.renvalor.heaphero.entity.superpower.ditems.DuplicateTypeHistogram;
import com.renvalor.heaphero.entity.superpower.ditems.TopDuplicateHistogram;
import com.renvalor.heaphero.entity.superpower.heapstatistics.Statistics;
import com.renvalor.heaphero.entity.superpower.iitems.InefficientItem;
import com.renvalor.heaphero.entity.superpower.iitems.TopInefficientHistogram;
import com.renvalor.heaphero.entity.superpower.objectfinalization.ObjectWaitingForFinalization;
import com.renvalor.heaphero.entity.superpower.objectheader.ObjectHeader;
import com.renvalor.heaphero.entity.superpower.objectheader.TopObjectHeader;
import com.renvalor.heaphero.parser.SuperPowerParser;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.InefficientTypeHelper;
import com.renvalor.heaphero.reporter.OnewayReferenceChainHTMLBuilder;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.dump.objects.StringReader;
import com.renvalor.heaphero.superpower.report.FormattedOutputBuffer;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.BoxedNumStats;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupObjStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.DupStringStats;
import com.renvalor.heaphero.superpower.stats.FinalObjCluster;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.stats.ProblemKind;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.MiscUtils;
import com.renvalor.util.App;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ContentEncoding;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.MemorySizeValidator;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;
import com.renvalor.util.TextUtil;
import com.renvalor.yccloud.entity.AppSettings;
import com.renvalor.yccloud.entity.AppSettingsProperty;
import com.renvalor.yccloud.util.AppSettingsUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances keep state between calls: the wasted-memory totals and the cache of reference chains.
 * One instance must therefore serve both the check and the build calls of a report, while the
 * static helpers need no instance at all.
 */
public class HelperUtil {

    /**
     * The logger is registered under SuperPowerParser's name, so entries written by this class,
     * including those from the static helpers, appear under that class as their source.
     */
    protected static final Logger s_logger = LogManager.getLogger(SuperPowerParser.class);

    /**
     * Written only by computeWastedMemory. It stays 0 until that method runs, so
     * getWastedMemoryPercentage reads "0%" before then.
     */
    private double wastedMemoryPercentage = 0;
    /**
     * Written only by computeWastedMemory, after the percentage. It stays null until then, and
     * also when the computation throws before reaching the formatting step.
     */
    private String wastedMemorySize = null;

    /**
     * Filled by isReferencesHistogram with the masked chains for each problem type, and read by
     * buildReferencesHistogram. A type gets an entry only when its check returned true.
     */
    private Map<ProblemType, List<ReferenceChain>> summariesMap = new HashMap<ProblemType, List<ReferenceChain>>();

    /**
     * Source of the counts, overheads and heap objects read by most instance methods. It is null
     * after the no-argument constructor, and the methods that read it then fail into their catch
     * blocks or throw.
     */
    private HeapStats hs;

    /**
     * Supplies the minReportedSize threshold, the top-item filters, getPercent, memNums and
     * printHeapConfigStats, which the report methods use to trim and format their rows.
     */
    private ReportGenerator generator;

    /**
     * Returned by buildHeapSettings in place of the whole generator output whenever that output
     * contains XMX_CONFIGURED.
     */
    private static final String NO_REC        = "No major recommendations.";
    /**
     * Marker text searched for in the heap-settings output. Its presence makes buildHeapSettings
     * drop the entire output in favour of NO_REC.
     */
    private static final String XMX_CONFIGURED = "Maximum heap size (-Xmx) is configured properly for your working set.";

    /**
     * Upper bound, in milliseconds, on how long readProgressFile keeps polling. With INTERVAL at
     * 2000 this allows 60 checks, about two minutes in total.
     */
    private static final long TOTAL_CHECK_TIME = 120000;
    /**
     * Pause in milliseconds between progress-file checks. It is also the step added to the
     * elapsed-time counter on each round, so the sleep time is counted but the time spent reading
     * is not.
     */
    private static final int INTERVAL = 2000;

    /**
     * Leaves hs and generator null, so only the static helpers and the PaginationResponse
     * converters work on such an instance.
     */
    public HelperUtil() {

    }

    public HelperUtil(HeapStats hs, ReportGenerator generator) {
        this.hs = hs;
        this.generator = generator;
    }

    /**
     * Formats the total size of all objects through BytesFormatter. Any failure, such as a missing
     * HeapStats, yields "n/a".
     */
    public String heapSize() {
        try {
            return BytesFormatter.toStringInputInBytes(hs.totalObjSize());
        } catch (Exception e) {
            s_logger.error("Failed to heapSize(): " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    public String objectCount() {
        try {
            // The US locale gives comma grouping whatever the server locale is, so 1234567 is
            // shown as "1,234,567".
            return NumberFormat.getNumberInstance(Locale.US).format(hs.numAllObjs());
        } catch (Exception e) {
            s_logger.error("Failed to objectCount(): " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    public String classCount() {
        try {
            return NumberFormat.getNumberInstance(Locale.US).format(hs.numClasses());
        } catch (Exception e) {
            s_logger.error("Failed to classCount(): " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    /**
     * Reads the size of the heap's thread stack table.
     */
    public String threadCount() {
        try {
            int count = hs.heap.threadStacksTable.size();
            // A count of zero is shown as "n/a" rather than "0", the same text used when the
            // lookup fails.
            if (count == 0)
                return "n/a";
            return NumberFormat.getNumberInstance(Locale.US).format(count);
        } catch (Exception e) {
            s_logger.error("Failed to threadCount(): " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    /**
     * Adds one segment for each problem category whose stats object is non-null and sums their
     * overheads into one total. The list is then sorted by the natural order of
     * AComparableObjectLong. The total feeds the percentage and formatted-size fields that the two
     * getters below return. If a step throws, the segments gathered so far are still returned, and
     * any field not yet reached keeps its earlier value.
     */
    public List<AComparableObjectLong<ProblemType>> computeWastedMemory() {
        long totalWastedSize = 0;
        List<AComparableObjectLong<ProblemType>> wastedMemorySegments = new ArrayList<AComparableObjectLong<ProblemType>>();
        try {
            // A null category is skipped entirely, so it adds neither a segment nor bytes. A
            // category that is present with zero overhead still adds a zero-sized segment.
            if (hs.dupStrings != null) {
                totalWastedSize += hs.dupStrings.dupStringsOvhd;
                wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.DUPLICATE_STRINGS, hs.dupStrings.dupStringsOvhd));
            }

            if (hs.dupPrimitiveArrays != null) {
                totalWastedSize += hs.dupPrimitiveArrays.dupObjsOvhd;
                wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.DUPLICATE_PRIMITIVE_ARRAYS, hs.dupPrimitiveArrays.dupObjsOvhd));
            }

            if (hs.dupOtherObjects != null) {
                totalWastedSize += hs.dupOtherObjects.dupObjsOvhd;
                wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.DUPLICATE_OBJECTS, hs.dupOtherObjects.dupObjsOvhd));
            }

            if (hs.badCollections() != null) {
                totalWastedSize += hs.badCollections().ovhd;
                wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.INEFFICIENT_COLLECTIONS, hs.badCollections().ovhd));
            }

            if (hs.badPrimitiveArrays() != null) {
                totalWastedSize += hs.badPrimitiveArrays().ovhd;
                wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS, hs.badPrimitiveArrays().ovhd));
            }

            if (hs.badObjArrays() != null) {
                totalWastedSize += hs.badObjArrays().ovhd;
                wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.INEFFICIENT_OBJ_ARRAYS, hs.badObjArrays().ovhd));
            }

            if (hs.boxedNumbers() != null) {
                totalWastedSize += hs.boxedNumbers().ovhd;
                wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.BOXED_NUMBERS, hs.boxedNumbers().ovhd));
            }

            // Null and empty lists are both skipped. Only element 0 counts toward the waste,
            // whatever other roots the list holds, and its retained memory is read for all
            // generations.
            if (hs.unfinalizedObjRoots != null && hs.unfinalizedObjRoots.size() > 0) {
                totalWastedSize += hs.unfinalizedObjRoots.get(0).getRetainedMemForAllGens();
                wastedMemorySegments.add(new AComparableObjectLong<ProblemType>(ProblemType.WAITING_FINALIZATION, hs.unfinalizedObjRoots.get(0).getRetainedMemForAllGens()));
            }
            Collections.sort(wastedMemorySegments);


            // The raw double is stored unrounded; the rounding to a whole percent happens in
            // getWastedMemoryPercentage.
            wastedMemoryPercentage = generator.f.percentDouble(totalWastedSize);
            wastedMemorySize = BytesFormatter.toStringInputInBytes(totalWastedSize);

        } catch (Exception e) {
            s_logger.error("Failed to computeWastedMemory(): " + ExceptionUtil.getDetails(e));
        }
        return wastedMemorySegments;
    }

    public String getWastedMemoryPercentage() {
        // Math.round rounds half up, so 12.5 becomes "13%" and 12.4 becomes "12%".
        return Math.round(wastedMemoryPercentage) + "%";
    }

    public String getWastedMemorySize() {
        // Returns null until computeWastedMemory has finished its formatting step.
        return wastedMemorySize;
    }


    /**
     * Reads the HeapStats passed in, not the field. A null dupStrings makes the dereference throw,
     * which is caught and returns false.
     */
    public boolean isDuplicateStringsDetected(HeapStats hs) {
        try {
            return hs.dupStrings.dupStringsOvhd > 0;
        } catch (Exception e) {
            s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    public String totalStrings(HeapStats hs) {
        try {
            // Formats dupStrings.nStrings from the HeapStats argument with US grouping. A missing
            // dupStrings gives "n/a".
            return NumberFormat.getNumberInstance(Locale.US).format(hs.dupStrings.nStrings);
        } catch (Exception e) {
            s_logger.error("Failed to compute totalStrings: " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    public String uniqueStrings(HeapStats hs) {
        try {
            // Formats dupStrings.nUniqueStringValues from the argument in the same way as
            // totalStrings, with "n/a" on failure.
            return NumberFormat.getNumberInstance(Locale.US).format(hs.dupStrings.nUniqueStringValues);
        } catch (Exception e) {
            s_logger.error("Failed to compute uniqueStrings: " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    public boolean hasTopDuplicateStringsHistogram() {
        try {
            // True when the duplicate-string list holds at least one entry. A null dupStrings also
            // reads as false, through the catch.
            return !hs.dupStrings.dupStrings.isEmpty();
        } catch (Exception e) {
            s_logger.error("Failed at hasTopDuplicateStringsHistogram(): " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * This method has no try block, so a null dupStrings, heap, request setting or string read
     * propagates to the caller instead of becoming an empty list. filterTopDupObjects copies the
     * selected entries into topDupStrings. Each entry then becomes a row whose name is the string
     * value read from the heap, escaped by escapeSpecialsAndAddQuotes and masked when masking is
     * on.
     */
    public List<TopDuplicateHistogram> getTopDuplicateStringHistogram(HttpServletRequest request, boolean isWebRequest) {
        List<DupStringStats.DupString> topDupStrings = new ArrayList<>();
        generator.filterTopDupObjects(hs.dupStrings.dupStrings, topDupStrings);
        Heap heap = hs.heap;
        StringReader stringReader = heap.stringReader;
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);

        // The MASK_DATA setting is looked up once for the request and reused for every row.
        AppSettingsProperty appSettingsProperty = AppSettings.MASK_DATA.get(request);

        // When the setting's status is off, maskPercentage stays null, and getMaskData receives
        // that null for every row.
        Double maskPercentage = appSettingsProperty.getStatus() ? AppSettingsUtil.getMaskpercentageValue(appSettingsProperty.getValue(), request) : null;

        List<TopDuplicateHistogram> duplicationStrHistogram = topDupStrings.stream()
                .map(tds -> {
                    TopDuplicateHistogram dupStrHisto = new TopDuplicateHistogram();
                    // objIdxInObjTable locates the string object in the heap's object table. The
                    // regex then strips one leading and one trailing double quote, so a value
                    // rendered as "abc" with quotes ends up as abc.
                    String name = MiscUtils.escapeSpecialsAndAddQuotes(stringReader.readString(heap.getObjectForObjTableIdx(tds.objIdxInObjTable)), 140)
                            .replaceAll("^\"|\"$", "");
                    String maskName = TextUtil.getMaskData("", name, request, maskPercentage);
                    // The size and share columns both come from tds.ovhd, so they describe the
                    // same quantity. The objects column is the instance count nInstances.
                    String size = BytesFormatter.toStringInputInBytes(tds.ovhd);
                    String percentage = generator.f.percentText(tds.ovhd);
                    String objects = nf.format(tds.nInstances);
                    dupStrHisto.setName(maskName);
                    dupStrHisto.setSize(size);
                    dupStrHisto.setPercentage(percentage);
                    dupStrHisto.setObjects(objects);
                    return dupStrHisto;
                })
                .collect(Collectors.toList());
        return duplicationStrHistogram;
    }

    public boolean isDuplicateStringsReferencesHistogram(HttpServletRequest request) {
        // Must run before buildDuplicateStringsReferencesHistogram, because this check computes,
        // masks and caches the chains that the build call returns.
        return isReferencesHistogram(ProblemKind.DUP_STRINGS, ProblemType.DUPLICATE_STRINGS, request);
    }

    public List<ReferenceChain> buildDuplicateStringsReferencesHistogram() {
        // Returns the cached chains for DUPLICATE_STRINGS, or null when the check was never run or
        // found nothing.
        return buildReferencesHistogram(ProblemKind.DUP_STRINGS, ProblemType.DUPLICATE_STRINGS);
    }


    public boolean isDuplicateObjectsDetected() {
        try {
            // A null dupOtherObjects gives false at once. Otherwise the result is true only for a
            // positive overhead, so zero overhead also reads as not detected.
            DupObjStats doo = hs.dupOtherObjects;
            if (doo == null) {
                return Boolean.FALSE;
            }
            long ovhdVal = doo != null ? doo.dupObjsOvhd : 0;
            return ovhdVal > 0;
        } catch (Exception e) {
            s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    public String duplicateObjectsCount() {
        try {
            DupObjStats doo = hs.dupOtherObjects;
            // Duplicates are all objects minus the unique ones. For example, nObjs of 1,000 with
            // nUniqObjs of 400 gives "600".
            int duplicateObjectsCount = doo.nObjs - doo.nUniqObjs;
            return NumberFormat.getNumberInstance(Locale.US).format(duplicateObjectsCount);
        } catch (Exception e) {
            s_logger.error("Failed to compute duplicateObjectsCount: " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    public boolean hasTopDuplicateObjectHistogram() {
        try {
            // A null dupOtherObjects or a null list reads as false through the catch.
            return !hs.dupOtherObjects.dupObjs.isEmpty();
        } catch (Exception e) {
            s_logger.error("Failed at hasTopDuplicateObjectHistogram(): " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * Builds the same table shape as the duplicate-string one but without masking.
     * filterTopDupObjects selects the entries, and each name comes from the heap object's
     * valueAsString passed through generator.f.objectAsString. Any failure returns an empty list
     * rather than a partial one, because the stream is fully collected before it is returned.
     */
    public List<TopDuplicateHistogram> getTopDuplicateObjectHistogram() {
        try {
            List<DupObject> topDupObjs = new ArrayList<>();
            generator.filterTopDupObjects(hs.dupOtherObjects.dupObjs, topDupObjs);
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            List<TopDuplicateHistogram> topDupObjHistoList = topDupObjs.stream()
                    .map(tdo -> {
                        TopDuplicateHistogram topDuplicateObjectHistogram = new TopDuplicateHistogram();
                        String name = generator.f.objectAsString(hs.heap.getObjectForObjTableIdx(tdo.objIdxInObjTable).valueAsString());
                        topDuplicateObjectHistogram.setName(name);
                        String size = BytesFormatter.toStringInputInBytes(tdo.ovhd);
                        topDuplicateObjectHistogram.setSize(size);
                        String percentage = generator.f.percentText(tdo.ovhd);
                        topDuplicateObjectHistogram.setPercentage(percentage);
                        String objects = nf.format(tdo.nInstances);
                        topDuplicateObjectHistogram.setObjects(objects);
                        return topDuplicateObjectHistogram;
                    })
                    .collect(Collectors.toList());
            return topDupObjHistoList;
        } catch (Exception e) {
            s_logger.error("Failed to get the top duplicate objects - " + ExceptionUtil.getDetails(e));
        }
        return new ArrayList<>(0);
    }


    /**
     * Unlike the top tables, every duplicate type is listed, with no filter or threshold. The
     * count column is nObjs minus nUniqObjs for each type, so 50 objects of which 10 are unique
     * give "40".
     */
    public List<DuplicateTypeHistogram> getDuplicateObjectTypeHistogram() {
        try {
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);

            List<DupObjStats.DupObjType> types = hs.dupOtherObjects.dupObjTypes;
            List<DuplicateTypeHistogram> dupObjTypeHistoList = types.stream()
                    .map(type -> {
                        DuplicateTypeHistogram duplicateObjectTypeHisto = new DuplicateTypeHistogram();
                        // humanFriendlyName of the type's class is used as the row label.
                        String name = type.objClazz.humanFriendlyName;
                        duplicateObjectTypeHisto.setName(name);
                        String size = BytesFormatter.toStringInputInBytes(type.ovhd);
                        duplicateObjectTypeHisto.setSize(size);

                        String percentage = generator.f.percentText(type.ovhd);
                        duplicateObjectTypeHisto.setPercentage(percentage);
                        String duplicateCount = nf.format(type.nObjs - type.nUniqObjs);
                        duplicateObjectTypeHisto.setDuplicateCount(duplicateCount);
                        return duplicateObjectTypeHisto;
                    })
                    .collect(Collectors.toList());
            return dupObjTypeHistoList;
        } catch (Exception e) {
            s_logger.error("Failed to get duplicate object types - " + ExceptionUtil.getDetails(e));
        }
        return new ArrayList<>(0);
    }

    public boolean isDuplicateObjectsReferencesHistogram(HttpServletRequest request) {
        // Computes and caches the masked chains for DUPLICATE_OBJECTS. Call it before
        // buildWhoIsHoldingDuplicateObjectsHistogram.
        return isReferencesHistogram(ProblemKind.DUP_OTHER_OBJECTS, ProblemType.DUPLICATE_OBJECTS, request);
    }

    public List<ReferenceChain> buildWhoIsHoldingDuplicateObjectsHistogram() {
        // Returns what the matching check cached, or null if it never stored anything.
        return buildReferencesHistogram(ProblemKind.DUP_OTHER_OBJECTS, ProblemType.DUPLICATE_OBJECTS);
    }

    public boolean isDuplicatePrimitiveArraysDetected() {
        try {
            // Same rule as isDuplicateObjectsDetected, applied to dupPrimitiveArrays: null or zero
            // overhead means not detected.
            DupObjStats doo = hs.dupPrimitiveArrays;
            if (doo == null) {
                return Boolean.FALSE;
            }

            long ovhdVal = doo != null ? doo.dupObjsOvhd : 0;
            return ovhdVal > 0;

        } catch (Exception e) {
            s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));

            return Boolean.FALSE;
        }
    }

    public String duplicatePrimitiveArraysCount() {
        try {
            DupObjStats doo = hs.dupPrimitiveArrays;
            // Same subtraction as duplicateObjectsCount, over primitive arrays. For example, 200
            // arrays of which 150 are unique give "50".
            int duplicateObjectsCount = doo.nObjs - doo.nUniqObjs;

            return NumberFormat.getNumberInstance(Locale.US).format(duplicateObjectsCount);
        } catch (Exception e) {
            s_logger.error("Failed to compute duplicatePrimitiveArraysCount: " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    public boolean hasTopDuplicatePrimitiveArrayHistogram() {
        try {
            // True only when dupPrimitiveArrays exists and its dupObjs list is non-empty.
            return !hs.dupPrimitiveArrays.dupObjs.isEmpty();
        } catch (Exception e) {
            s_logger.error("Failed at hasTopDuplicatePrimitiveArrayHistogram(): " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * Builds the primitive-array counterpart of getTopDuplicateObjectHistogram from
     * dupPrimitiveArrays. filterTopDupObjects trims the list, and the rows are formatted
     * identically.
     */
    public List<TopDuplicateHistogram> getTopDuplicateHistogram() {
        try {
            List<DupObject> topDupObjs = new ArrayList<>();
            generator.filterTopDupObjects(hs.dupPrimitiveArrays.dupObjs, topDupObjs);

            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);

            List<TopDuplicateHistogram> topDuplicatePrimitiveArrays = topDupObjs.stream()
                    .map(array -> {
                        TopDuplicateHistogram topDuplicatePrimitiveArrayHistogram = new TopDuplicateHistogram();
                        String name = generator.f.objectAsString(hs.heap.getObjectForObjTableIdx(array.objIdxInObjTable).valueAsString());
                        topDuplicatePrimitiveArrayHistogram.setName(name);
                        String size = BytesFormatter.toStringInputInBytes(array.ovhd);
                        topDuplicatePrimitiveArrayHistogram.setSize(size);

                        String percentage = generator.f.percentText(array.ovhd);
                        topDuplicatePrimitiveArrayHistogram.setPercentage(percentage);
                        String objects = nf.format(array.nInstances);
                        topDuplicatePrimitiveArrayHistogram.setObjects(objects);
                        return topDuplicatePrimitiveArrayHistogram;
                    })
                    .collect(Collectors.toList());

            return topDuplicatePrimitiveArrays;
        } catch (Exception e) {
            s_logger.error("Failed to get top duplicate primitive array - " + ExceptionUtil.getDetails(e));
        }
        return new ArrayList<>(0);
    }

    /**
     * Lists every primitive-array type in dupObjTypes, unfiltered. The duplicate count for each
     * type is nObjs minus nUniqObjs.
     */
    public List<DuplicateTypeHistogram> getDuplicatePrimitiveArrayTypeHistogram() {
        try {
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            List<DupObjStats.DupObjType> types = hs.dupPrimitiveArrays.dupObjTypes;
            List<DuplicateTypeHistogram> duplicateTypeHistograms = types.stream()
                    .map(type -> {
                        DuplicateTypeHistogram duplicateTypeHistogram = new DuplicateTypeHistogram();
                        String name = type.objClazz.humanFriendlyName;
                        duplicateTypeHistogram.setName(name);
                        String size = BytesFormatter.toStringInputInBytes(type.ovhd);
                        duplicateTypeHistogram.setSize(size);

                        String percentage = generator.f.percentText(type.ovhd);
                        duplicateTypeHistogram.setPercentage(percentage);
                        String duplicateCount = nf.format(type.nObjs - type.nUniqObjs);
                        duplicateTypeHistogram.setDuplicateCount(duplicateCount);
                        return duplicateTypeHistogram;
                    })
                    .collect(Collectors.toList());

            return duplicateTypeHistograms;
        } catch (Exception e) {
            s_logger.error("Failed to get the type of duplicate primitive array - " + ExceptionUtil.getDetails(e));
        }
        return new ArrayList<>(0);
    }

    public boolean isDuplicatePrimitiveArraysReferencesHistogram(HttpServletRequest request) {
        // Caches the masked chains for DUPLICATE_PRIMITIVE_ARRAYS. It must precede
        // buildWhoIsHoldingDuplicatePrimitiveArraysHistogram.
        return isReferencesHistogram(ProblemKind.DUP_PRIMITIVE_ARRAYS, ProblemType.DUPLICATE_PRIMITIVE_ARRAYS, request);
    }

    public List<ReferenceChain> buildWhoIsHoldingDuplicatePrimitiveArraysHistogram() {
        return buildReferencesHistogram(ProblemKind.DUP_PRIMITIVE_ARRAYS, ProblemType.DUPLICATE_PRIMITIVE_ARRAYS);
    }

    /**
     * Works on whichever BadContainerStats is passed: collections, object arrays or primitive
     * arrays. A null argument yields false through the catch.
     */
    public boolean isIneffficiencyDetected(BadContainerStats bcStats) {
        try {
            return bcStats.nBadObjs > 0;
        } catch (Exception e) {
            s_logger.error("Failed to compute isIneffficiencyDetected: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    public String totalCollectionsCount() {
        try {
            // Pairs with ineffficientCollectionsCount: this method formats nObjs, that one
            // nBadObjs, both with US grouping.
            return NumberFormat.getNumberInstance(Locale.US).format(hs.badCollections().nObjs);
        } catch (Exception e) {
            s_logger.error("Failed to compute totalCollectionsCount: " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    public String ineffficientCollectionsCount() {
        try {
            return NumberFormat.getNumberInstance(Locale.US).format(hs.badCollections().nBadObjs);
        } catch (Exception e) {
            s_logger.error("Failed to compute ineffficientCollectionsCount: " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    public boolean hasTopHistogram(BadContainerStats stats) {
        try {
            // Uses the same minReportedSize cut as the getTopInefficient methods. A true result
            // therefore means the record array those methods stream over is non-empty.
            BadContainerStats.BadContainerRec[] topBCs = stats.topBadContainers(generator.minReportedSize);
            if (topBCs.length <= 0) {
                return Boolean.FALSE;
            } else {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute isHistogram: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * Rows follow the order of the array that topBadContainers returns. The size and share columns
     * use each record's ovhd, while the leading percentage in the name comes from
     * generator.getPercent for the whole record.
     */
    public List<TopInefficientHistogram> getTopInefficientHistogram() {
        try {
            List<BadContainerStats.BadContainerRec> topBCs
                    = Arrays.asList(hs.badCollections().topBadContainers(generator.minReportedSize));

            List<TopInefficientHistogram> topInefficientHistograms = topBCs.stream()
                    .map(topBC -> {
                        TopInefficientHistogram topInefficientHistogram = new TopInefficientHistogram();
                        String unitPercentage = generator.getPercent(topBC);
                        // A share that formats as "0%" is shown as "< 0.1%", so small but present
                        // waste does not read as none. The name then reads like "< 0.1% of <class>
                        // <summary>".
                        unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;
                        // The summary text depends only on the record's kind, so records of the
                        // same kind share the trailing words of their names.
                        String histogramSummaryString = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(topBC.kind);

                        StringBuilder nameBuilder = new StringBuilder();
                        nameBuilder.append(unitPercentage).append(" of ").append(topBC.clazz.humanFriendlyName).append(" ").append(histogramSummaryString);
                        topInefficientHistogram.setName(nameBuilder.toString());
                        String size = BytesFormatter.toStringInputInBytes(topBC.ovhd);
                        topInefficientHistogram.setSize(size);

                        String percentage = generator.f.percentText(topBC.ovhd);
                        topInefficientHistogram.setPercentage(percentage);
                        return topInefficientHistogram;
                    })
                    .collect(Collectors.toList());
            return topInefficientHistograms;
        } catch (Exception e) {
            s_logger.error("Failed to get the inefficient collection - " + ExceptionUtil.getDetails(e));
        }
        return new ArrayList<>(0);
    }

    public boolean isInefficientCollectionReferencesHistogram(HttpServletRequest request) {
        // Computes and caches the chains for INEFFICIENT_COLLECTIONS, ahead of
        // buildWhoIsHoldingInefficientCollectionHistogram.
        return isReferencesHistogram(ProblemKind.BAD_COLLECTIONS, ProblemType.INEFFICIENT_COLLECTIONS, request);
    }

    public List<ReferenceChain> buildWhoIsHoldingInefficientCollectionHistogram() {
        return buildReferencesHistogram(ProblemKind.BAD_COLLECTIONS, ProblemType.INEFFICIENT_COLLECTIONS);
    }

    public String totalObjectArraysCount() {
        try {
            // Total object arrays counted, taken from badObjArrays().nObjs, or "n/a" on failure.
            return NumberFormat.getNumberInstance(Locale.US).format(hs.badObjArrays().nObjs);
        } catch (Exception e) {
            s_logger.error("Failed to compute totalObjectArraysCount: " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    public String ineffficientObjectArraysCount() {
        try {
            // nBadObjs from badObjArrays(), formatted with US grouping.
            return NumberFormat.getNumberInstance(Locale.US).format(hs.badObjArrays().nBadObjs);
        } catch (Exception e) {
            s_logger.error("Failed to compute ineffficientObjectArraysCount: " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    /**
     * Uses the same row layout as getTopInefficientHistogram, but reads badObjArrays(). A share
     * that formats as "0%" is again shown as "< 0.1%".
     */
    public List<TopInefficientHistogram> getTopInefficientObjectArrayHistogram() {
        try {
            List<BadContainerStats.BadContainerRec> topBCs
                    = Arrays.asList(hs.badObjArrays().topBadContainers(generator.minReportedSize));

            List<TopInefficientHistogram> topInefficientHistograms = topBCs.stream()
                    .map(topBC -> {
                        TopInefficientHistogram topInefficientHistogram = new TopInefficientHistogram();
                        String histogramSummaryString = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(topBC.kind);
                        String unitPercentage = generator.getPercent(topBC);
                        unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;
                        StringBuilder nameBuilder = new StringBuilder();
                        nameBuilder.append(unitPercentage).append(" of ").append(topBC.clazz.humanFriendlyName).append(" ").append(histogramSummaryString);
                        topInefficientHistogram.setName(nameBuilder.toString());
                        String size = BytesFormatter.toStringInputInBytes(topBC.ovhd);
                        topInefficientHistogram.setSize(size);

                        String percentage = generator.f.percentText(topBC.ovhd);
                        topInefficientHistogram.setPercentage(percentage);
                        return topInefficientHistogram;
                    })
                    .collect(Collectors.toList());
            return topInefficientHistograms;
        } catch (Exception e) {
            s_logger.error("Failed to get inefficient object array - " + ExceptionUtil.getDetails(e));
        }
        return new ArrayList<>(0);
    }

    public boolean isInefficientObjectArraysReferencesHistogram(HttpServletRequest request) {
        // Computes and caches the chains for INEFFICIENT_OBJ_ARRAYS. It must precede the matching
        // build call.
        return isReferencesHistogram(ProblemKind.BAD_OBJ_ARRAYS, ProblemType.INEFFICIENT_OBJ_ARRAYS, request);
    }

    public List<ReferenceChain> buildWhoIsHoldingInefficientObjectArrayHistogram() {
        return buildReferencesHistogram(ProblemKind.BAD_OBJ_ARRAYS, ProblemType.INEFFICIENT_OBJ_ARRAYS);
    }

    public String totalPrimitiveArraysCount() {
        try {
            // Reads badPrimitiveArrays().nObjs, although its log text names the object-array
            // method.
            return NumberFormat.getNumberInstance(Locale.US).format(hs.badPrimitiveArrays().nObjs);
        } catch (Exception e) {
            s_logger.error("Failed to compute totalObjectArraysCount: " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    public String ineffficientPrimitiveArraysCount() {
        try {
            // nBadObjs from badPrimitiveArrays(), or "n/a" when the stats are missing.
            return NumberFormat.getNumberInstance(Locale.US).format(hs.badPrimitiveArrays().nBadObjs);
        } catch (Exception e) {
            s_logger.error("Failed to compute ineffficientObjectArraysCount: " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    /**
     * Uses the same row layout as getTopInefficientHistogram, read from badPrimitiveArrays() with
     * the minReportedSize cut.
     */
    public List<TopInefficientHistogram> getTopInefficientPrimitiveArrayHistogram() {
        try {
            List<BadContainerStats.BadContainerRec> topBCs
                    = Arrays.asList(hs.badPrimitiveArrays().topBadContainers(generator.minReportedSize));

            List<TopInefficientHistogram> topInefficientHistograms = topBCs.stream()
                    .map(topBC -> {
                        TopInefficientHistogram topInefficientHistogram = new TopInefficientHistogram();
                        String histogramSummaryString = OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(topBC.kind);
                        String unitPercentage = generator.getPercent(topBC);
                        unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;
                        StringBuilder nameBuilder = new StringBuilder();
                        nameBuilder.append(unitPercentage).append(" of ").append(topBC.clazz.humanFriendlyName).append(" ").append(histogramSummaryString);
                        topInefficientHistogram.setName(nameBuilder.toString());
                        String size = BytesFormatter.toStringInputInBytes(topBC.ovhd);
                        topInefficientHistogram.setSize(size);

                        String percentage = generator.f.percentText(topBC.ovhd);
                        topInefficientHistogram.setPercentage(percentage);
                        return topInefficientHistogram;
                    })
                    .collect(Collectors.toList());
            return topInefficientHistograms;
        } catch (Exception e) {
            s_logger.error("Failed to get inefficient primitive array - " + ExceptionUtil.getDetails(e));
        }
        return new ArrayList<>(0);
    }

    public boolean isInefficientPrimitiveArraysReferencesHistogram(HttpServletRequest request) {
        // Computes and caches the chains for INEFFICIENT_PRIMITIVE_ARRAYS, ahead of
        // buildWhoIsHoldingInefficientPrimitiveArrayHistogram.
        return isReferencesHistogram(ProblemKind.BAD_PRIMITIVE_ARRAYS, ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS, request);
    }

    public List<ReferenceChain> buildWhoIsHoldingInefficientPrimitiveArrayHistogram() {
        return buildReferencesHistogram(ProblemKind.BAD_PRIMITIVE_ARRAYS, ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS);
    }


    public boolean isObjectHeadersDetected() {
        try {
            // True only for a positive fixed overhead per object; zero reads as nothing to report.
            return hs.fixedPerObjectOvhd() > 0;
        } catch (Exception e) {
            s_logger.error("Failed to compute isObjectHeadersDetected(): " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    public String objectHeaderSize() {
        try {
            // This is the per-object figure, not a total. totalSizeOfObjectHeaders multiplies it
            // by the object count.
            return BytesFormatter.toStringInputInBytes(hs.fixedPerObjectOvhd());
        } catch (Exception e) {
            s_logger.error("Failed to compute ObjectHeaderSize: " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    /**
     * Multiplies the per-object overhead by the count of all objects, then reports the size and
     * its share. For example, 12 bytes times 1,000,000 objects gives 12,000,000 bytes, shown as
     * the formatted size followed by the share in parentheses and a trailing space.
     */
    public String totalSizeOfObjectHeaders() {
        try {
            int perObjOvhd = hs.fixedPerObjectOvhd();
            long totalOvhd = perObjOvhd * hs.numAllObjs();
            String percentageText = generator.f.percentText(totalOvhd);
            String size = BytesFormatter.toStringInputInBytes(totalOvhd);
            return size + " (" + percentageText + ") ";
        } catch (Exception e) {
            s_logger.error("Failed to compute totalSizeOfObjectHeaders: " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    /**
     * Orders classes by their total header bytes, instance count times per-object overhead, and
     * keeps those that sortedByClassStatsMetrics returns for minReportedSize. The metric casts to
     * long before multiplying so that large counts cannot wrap around: 300,000,000 instances at 16
     * bytes each is 4.8 billion, beyond the int range.
     */
    public List<TopObjectHeader> getTopObjectHeaderHistogram() {
        try {
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            int perObjOvhd = hs.fixedPerObjectOvhd();
            List<ClassStats> classesByHeaderSize
                    = hs.objHistogram().sortedByClassStatsMetrics(generator.minReportedSize,
                        cs -> (long) cs.numInstances * perObjOvhd);

            List<TopObjectHeader> objectHeaders = classesByHeaderSize.stream()
                    .map(header -> {
                        TopObjectHeader topObjectHeader = new TopObjectHeader();
                        String name = header.clazz.humanFriendlyName;
                        topObjectHeader.setName(name);
                        // Repeats the sort metric for each row, so the size and share columns
                        // match the order the rows arrived in.
                        long perClassOvhd = ((long) header.numInstances) * perObjOvhd;
                        String size = BytesFormatter.toStringInputInBytes(perClassOvhd);
                        topObjectHeader.setSize(size);

                        String percentage = generator.f.percentText(perClassOvhd);
                        topObjectHeader.setPercentage(percentage);
                        String objects = nf.format(header.numInstances);
                        topObjectHeader.setObjects(objects);
                        // NumberFormat defaults to at most three fractional digits, so an average
                        // such as 24.56789 prints as "24.568".
                        String avgObjSize = nf.format(header.avgObjSize());
                        topObjectHeader.setAvgObjectSize(avgObjSize);
                        return topObjectHeader;
                    })
                    .collect(Collectors.toList());
            return objectHeaders;
        } catch (Exception e) {
            s_logger.error("Failed to get top object headers - " + ExceptionUtil.getDetails(e));
        }
        return new ArrayList<>(0);
    }

    public boolean isBoxedStatsDetected() {
        try {
            // Counts as detected only when the total overhead is at or above minReportedSize.
            // getTopBoxedNumberHistogram filters individual types with a strict greater-than, so a
            // type whose overhead equals the threshold exactly is left out of that table.
            if (hs.boxedNumbers().ovhd >= generator.minReportedSize) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute isBoxedStatsAvailable(): " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    public String totalBoxedObjects() {
        try {
            return NumberFormat.getNumberInstance(Locale.US).format(hs.boxedNumbers().nObjs);
        } catch (Exception e) {
            s_logger.error("Failed to compute totalBoxedObjects: " + ExceptionUtil.getDetails(e));
            return "n/a";
        }
    }

    /**
     * Requires both a total overhead at or above minReportedSize and at least one entry per type.
     * Any failure reads as false.
     */
    public boolean isBoxedHistogram() {
        try {
            BoxedNumStats boxedNumberStats = hs.boxedNumbers();
            if (boxedNumberStats.ovhd < generator.minReportedSize) {
                return Boolean.FALSE;
            }

            if (boxedNumberStats.boxedNumByType.size() > 0) {
                return Boolean.TRUE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute histogram: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

    /**
     * Lists the boxed types in boxedNumByType order, keeping only those whose own overhead exceeds
     * minReportedSize. The objects column is the type's instance count.
     */
    public List<TopBoxedNumberHistogram> getTopBoxedNumberHistogram() {
        try {
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
            BoxedNumStats boxedNumberStats = hs.boxedNumbers();

            List<TopBoxedNumberHistogram> topBoxedNumberHistograms = boxedNumberStats.boxedNumByType.stream()
                    .filter(bNum -> (bNum.ovhd > generator.minReportedSize))
                    .map(bn -> {
                        TopBoxedNumberHistogram topBoxedNumberHistogram = new TopBoxedNumberHistogram();
                        String name = bn.clazz.humanFriendlyName;
                        topBoxedNumberHistogram.setName(name);
                        String size = BytesFormatter.toStringInputInBytes(bn.ovhd);
                        topBoxedNumberHistogram.setSize(size);

                        String percentage = generator.f.percentText(bn.ovhd);
                        topBoxedNumberHistogram.setPercentage(percentage);
                        String objects = nf.format(bn.numInstances);
                        topBoxedNumberHistogram.setObjects(objects);
                        return topBoxedNumberHistogram;
                    })
                    .collect(Collectors.toList());
            return topBoxedNumberHistograms;
        } catch (Exception e) {
            s_logger.error("Failed to get top boxed histogram - " + ExceptionUtil.getDetails(e));
        }
        return new ArrayList<>(0);
    }

    public boolean isBoxedReferencesHistogram(HttpServletRequest request) {
        // Computes and caches the chains for BOXED_NUMBERS before
        // buildWhoIsHoldingBoxedNumbersHistogram reads them.
        return isReferencesHistogram(ProblemKind.BOXED_NUMBERS, ProblemType.BOXED_NUMBERS, request);
    }

    public List<ReferenceChain> buildWhoIsHoldingBoxedNumbersHistogram() {
        return buildReferencesHistogram(ProblemKind.BOXED_NUMBERS, ProblemType.BOXED_NUMBERS);
    }

    public boolean isFinalizationDetected() {
        try {
            // Reads the precomputed retained-memory total, not the root list that
            // computeWastedMemory uses.
            return hs.unfinalizedObjsRetainedMemory > 0;
        } catch (Exception e) {
            s_logger.error("Failed to compute isDuplicateObjectsDetected: " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }


    /**
     * Only JavaLocal roots carry a stack. Any other root kind, or a null root, gives null.
     */
    public String getStacktrace(HeapGCRoot firstHeapRoot) {
        String stackTrace = null;
        if (firstHeapRoot != null) {
            if (firstHeapRoot instanceof HeapGCRoot.JavaLocal) {
                HeapGCRoot.JavaLocal jlRoot = (HeapGCRoot.JavaLocal) firstHeapRoot;
                stackTrace = jlRoot.getStackTraceAsSingleString(hs.heap, generator.f);
            }
        }
        return stackTrace;
    }

    /**
     * Builds a tree of report rows below root, visiting each level's children in descending order
     * of the retained memory that getRetainedMem reports. The results are appended to refList,
     * which is also returned. maxRecursiveLength limits how many entries each list holds, not the
     * tree's depth or its total size. A list that is already full on entry is returned unchanged.
     */
    public List<ObjectWaitingForFinalization> getReferenceTree(ObjTreeNode root, List<ObjectWaitingForFinalization> refList , Function<ObjTreeNode, Long> getRetainedMem , int maxRecursiveLength) {

        ObjTreeNode[] origChildren = root.getChildren();
        int nTotalChildren = origChildren.length;
        if (nTotalChildren == 0 || refList.size() >= maxRecursiveLength)
            return refList;

        // Only null slots at the end of the array are trimmed, so the comparator below works on
        // the entries up to the last non-null child.
        while (origChildren[nTotalChildren - 1] == null)
            nTotalChildren--;

        // Sorting a copy leaves the array returned by getChildren in its original order.
        ObjTreeNode[] childrens = new ObjTreeNode[nTotalChildren];
        System.arraycopy(origChildren, 0, childrens, 0, nTotalChildren);

        // The following sorts in descending order of retained memory.
        Arrays.sort(childrens,
                (c1, c2) -> Long.signum(getRetainedMem.apply(c2) - getRetainedMem.apply(c1)));

        // Each child gets a fresh list for its own children, which the recursive call fills before
        // the child's row is added here.
        for (ObjTreeNode node : childrens) {

            List<ObjectWaitingForFinalization> child = new ArrayList<>();
            ObjectWaitingForFinalization obj = new ObjectWaitingForFinalization();
            obj.setReferences(child);
            obj.setName(node.getNameAndNums(hs.heap, generator.f));
            // Set from the raw length of the children array, before any trimming.
            obj.setHasChildren(node.getChildren() != null && node.getChildren().length > 0);

            getReferenceTree(node, child , getRetainedMem , maxRecursiveLength);
            // Read after the recursion, so totalReferences counts only the direct entries in the
            // child's list, which is itself capped at maxRecursiveLength.
            obj.setTotalReferences(child.size());
            refList.add(obj);

            // The limit applies to each list separately. With a limit of 3 and a root with 5
            // children, the three with the most retained memory are kept, and each of them may
            // hold up to three children of its own.
            if(refList.size() >= maxRecursiveLength) {
                break;
            }
        }
        return refList;
    }

    /**
     * Computes clusters for the problem kind, turns them into reference chains, masks their data
     * rows and caches them under the problem type for buildReferencesHistogram. It returns true
     * only when at least one chain exists. A failure at any step, including a missing request
     * setting, is logged and returns false without caching anything.
     */
    public boolean isReferencesHistogram(ProblemKind pk, ProblemType pt, HttpServletRequest request) {
        try {
            AppSettingsProperty appSettingsProperty = AppSettings.MASK_DATA.get(request);
            // Masking is off when the setting's status is false, and getMaskData then receives a
            // null percentage.
            Double maskPercentage = appSettingsProperty.getStatus() ? AppSettingsUtil.getMaskpercentageValue(appSettingsProperty.getValue(), request) : null;

            List<FinalObjCluster>[] clusters = hs.getBadObjectClusters(pk, generator.memNums, generator.f);
            // Null and empty cluster arrays are treated alike: there is nothing to show for this
            // kind.
            if (clusters == null || clusters.length <= 0) {
                return Boolean.FALSE;
            }

            List<ReferenceChain> referenceChains = InefficientTypeHelper.buildReferenceChains(generator, hs, clusters, pt);

            if (referenceChains == null || referenceChains.size() == 0) {
                return Boolean.FALSE;
            }
            for (ReferenceChain rc : referenceChains) {
                List<String[]> actualDataList = rc.actualData;
                // Chains with null or empty actualData are cached as they are, without rebuilding.
                if (actualDataList != null && actualDataList.size() > 0) {
                    List<String[]> newActualDataList = new ArrayList<>(actualDataList.size());
                    int outerCount = 0;
                    for (String[] actualDataArray : actualDataList) {
                        // Null and zero-length rows are dropped from the rebuilt list and do not
                        // count as the first row.
                        if (actualDataArray == null || actualDataArray.length <= 0) {
                            continue;
                        }
                        // The first non-empty row is kept verbatim, and every later row has each
                        // non-null cell passed through getMaskData. For example, rows null,
                        // {"Type","Size"} and {"x", null} become {"Type","Size"} and {masked "x",
                        // null}.
                        if (outerCount == 0) {
                            newActualDataList.add(actualDataArray);
                            outerCount += 1;
                        } else {
                            String[] newActualDataArray = new String[actualDataArray.length];
                            int count = 0;
                            for (String actualData : actualDataArray) {
                                if (actualData != null) {
                                    String withOutHTML = actualData;
                                    String value = TextUtil.getMaskData("", withOutHTML,request,maskPercentage);
                                    newActualDataArray[count] = value;
                                }
                                // count advances for null cells too, so masked values stay in
                                // their original columns and null cells remain null.
                                count++;
                            }
                            newActualDataList.add(newActualDataArray);
                        }
                    }
                    rc.actualData = newActualDataList;
                }
            }
            // Replaces any chains cached earlier for the same ProblemType. Chains are cached only
            // on this success path.
            summariesMap.put(pt, referenceChains);
            return Boolean.TRUE;
        } catch (Exception e) {
            s_logger.error("Failed to isReferencesHistogram(): " + ExceptionUtil.getDetails(e));
            return Boolean.FALSE;
        }
    }

    /**
     * Returns the chains cached by isReferencesHistogram for pt, or null when none were cached.
     * The ProblemKind argument is used only in the log line after the catch, which is reached only
     * when the lookup throws; that path returns an empty list.
     */
    public List<ReferenceChain> buildReferencesHistogram(ProblemKind pk, ProblemType pt) {
        try {
            return summariesMap.get(pt);
        } catch (Exception e) {
            s_logger.error("Failed to buildInefficientCollectionReferencesHistogram(): " + ExceptionUtil.getDetails(e));
        }
        s_logger.error("Reference Histogram completed: " + pk);
        return new ArrayList<>(0);
    }

    public String buildHeapSettings() {
        // A fresh buffer keeps text from earlier prints out of this result. The generator keeps
        // the new buffer afterwards.
        generator.b = new FormattedOutputBuffer();
        generator.printHeapConfigStats();

        String superPowerRec = generator.b.getOutput();
        // A plain substring test: if the marker appears anywhere, none of the other output is
        // returned.
        if (superPowerRec.contains(XMX_CONFIGURED)) {
            return NO_REC;
        } else {
            return superPowerRec;
        }
    }

    /**
     * Takes the first element of the response data, which arrives as a Gson LinkedTreeMap. It
     * converts that element to Statistics by turning it into a JSON tree and then reading it back
     * as the target class. Empty data, a null response or a non-object element throws, which is
     * logged and returns null.
     */
    public Statistics getStatisticsItems(PaginationResponse paginationResponse) {
        Statistics statistics = null;
        try {
            List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List<?>) paginationResponse.getData();
            LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
            Gson gson = new Gson();
            statistics = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), Statistics.class);
        } catch (Exception e) {
            s_logger.error("Failed to cast PaginationResponse to Statistics - " + ExceptionUtil.getDetails(e));
        }
        return statistics;
    }

    /**
     * Same conversion of the first element as getStatisticsItems, into DuplicateItem; null on any
     * failure.
     */
    public DuplicateItem getDuplicateItems(PaginationResponse paginationResponse) {
        DuplicateItem duplicateItems = null;
        try {
            List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List<?>) paginationResponse.getData();
            LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
            Gson gson = new Gson();
            duplicateItems = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), DuplicateItem.class);
        } catch (Exception e) {
            s_logger.error("Failed to cast PaginationResponse to DuplicateItem - " + ExceptionUtil.getDetails(e));
        }
        return duplicateItems;
    }

    /**
     * Same first-element Gson conversion, into InefficientItem.
     */
    public InefficientItem getInefficientItems(PaginationResponse paginationResponse) {
        InefficientItem inefficientItem = null;
        try {
            List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List<?>) paginationResponse.getData();
            LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
            Gson gson = new Gson();
            inefficientItem = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), InefficientItem.class);
        } catch (Exception e) {
            s_logger.error("Failed to cast PaginationResponse to InefficientItem - " + ExceptionUtil.getDetails(e));
        }
        return inefficientItem;
    }

    /**
     * Same first-element Gson conversion, into ObjectHeader; null on any failure.
     */
    public ObjectHeader getObjectHeaderItem(PaginationResponse paginationResponse) {
        ObjectHeader objectHeaderItem = null;
        try {
            List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List<?>) paginationResponse.getData();
            LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
            Gson gson = new Gson();
            objectHeaderItem = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), ObjectHeader.class);
        } catch (Exception e) {
            s_logger.error("Failed to cast PaginationResponse to ObjectHeader - " + ExceptionUtil.getDetails(e));
        }
        return objectHeaderItem;
    }

    /**
     * Same first-element Gson conversion, into BoxedNumber.
     */
    public BoxedNumber getBoxedNumberItems(PaginationResponse paginationResponse) {
        BoxedNumber boxedNumberItem = null;
        try {
            List<LinkedTreeMap<?, ?>> data = (List<LinkedTreeMap<?, ?>>) (List<?>) paginationResponse.getData();
            LinkedTreeMap<?, ?> linkedTreeMap = data.get(0);
            Gson gson = new Gson();
            boxedNumberItem = gson.fromJson(gson.toJsonTree(linkedTreeMap).getAsJsonObject(), BoxedNumber.class);
        } catch (Exception e) {
            s_logger.error("Failed to cast PaginationResponse to BoxedNumber - " + ExceptionUtil.getDetails(e));
        }
        return boxedNumberItem;
    }

    /**
     * Follows getCause down to the innermost cause and prefers its localized message when
     * StringUtil.isValid accepts it. Otherwise it falls back to the outermost exception's message.
     * For example, a wrapper whose root cause says "disk full" returns "disk full".
     */
    public static String getExceptionMessage(Throwable e) {
        if (e == null) {
            return null;
        }
        Throwable cause = e;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        String errorMessage = cause != null && StringUtil.isValid(cause.getLocalizedMessage())
                ? cause.getLocalizedMessage() : e.getMessage();
        return errorMessage;
    }

    /**
     * Appends one line through StoreMan.createOrAppend, creating the file when it is missing.
     * Errors are only logged, so the caller carries on.
     */
    public static void writeEATBgProgress(String filePath, String message, HttpServletRequest request) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            List<String> content = new ArrayList<String>();
            content.add(message);

            storeMan.createOrAppend(filePath, content);
        } catch (Exception e) {
            s_logger.error("Failed to write EAT background progress file - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Same single-line append as writeEATBgProgress, differing only in its log text.
     */
    public static void writeSuperPowerBgProgress(String filePath, String message, HttpServletRequest request) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            List<String> content = new ArrayList<String>();
            content.add(message);

            storeMan.createOrAppend(filePath, content);
        } catch (Exception e) {
            s_logger.error("Failed to write SuperPower background progress file - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * A null result covers both a file that never appeared within the wait and any failure,
     * including an interrupted sleep.
     */
    public static List<String> readEATBgProgress(String filePath, HttpServletRequest request) {
        try {
            return readProgressFile(filePath, request);
        } catch (Exception e) {
            s_logger.error("Failed to read EAT background progress file - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Same polling read as readEATBgProgress, with its own log text on failure.
     */
    public static List<String> readSuperPowerBgProgress(String filePath, HttpServletRequest request) {
        try {
            return readProgressFile(filePath, request);
        } catch (Exception e) {
            s_logger.error("Failed to read SuperPower background progress file - " + ExceptionUtil.getDetails(e));
            return null;
        }
    }

    /**
     * Polls storage until the file exists and its read returns non-null, then returns that
     * content. A file that exists but reads as null is polled again. After TOTAL_CHECK_TIME of
     * counted sleeps it logs and returns null. InterruptedException from the sleep is thrown to
     * the calling wrappers.
     */
    private static List<String> readProgressFile(String filePath, HttpServletRequest request) throws InterruptedException {
        StoreMan storeMan = StoreMan.getInstance(request);
        List<String> content;
        boolean isFileExists;
        for (long totalCheckTime = 0; totalCheckTime < TOTAL_CHECK_TIME; totalCheckTime = totalCheckTime + INTERVAL) {
            isFileExists = storeMan.doesFileExist(filePath);
            if (isFileExists) {
                content = storeMan.read(filePath);
                if (content != null) {
                    return content;
                }
            }

            // In tests the method returns after the first miss without sleeping, so tests never
            // wait out the two-minute loop.
            if (TContext.isTest()) {
                return null;
            }
            Thread.sleep(INTERVAL);
        }
        s_logger.info("Progress file not found...");
        return null;
    }

    /**
     * Matches known upload errors case-insensitively by substring and swaps in friendlier text.
     * The first match wins, in the order empty content, truncated stream, then invalid literal
     * code. Any other text is returned unchanged, and a null input is caught and returned as null.
     */
    public static String getCustomAnalysisExceptionMessage(String error) {
        try {
            String err = error.toLowerCase();
            if (err.contains("No content was present in the request".toLowerCase()))
                return "Sorry! It looks like you've uploaded empty file.";
            if (err.contains("Unexpected end of input stream".toLowerCase())) {
                return "Unexpected end of input stream. It looks like the file that you are trying to upload is corrupted or not complete file.";
            }
            if (err.contains("Invalid literal/length code".toLowerCase())) {
                return "Invalid literal/length code. It looks like the file that you are trying to upload is corrupted or not complete file.";

            }
        } catch (Exception ignore) {

        }
        return error;
    }



    /**
     * Checks memory first, then size, then format, so the first rule that fails decides the
     * message.
     */
    public static void validateHDFile(HDMetaData metadata) {
        try {
            App app = App.getApp();

            validateMemorySize(metadata, app);
            validateFileSize(metadata, app);
            validateFileFormat(metadata);
        } catch (AnalysisException ae) {
            // Delete local file
            String path = metadata.getContentEncoding() == null ? metadata.getLocalFilePath() : metadata.getLocalCompressedFilePath();
            // The compressed file's path is chosen whenever a content encoding is recorded, the
            // plain file's path otherwise.
            FileUtil.delete(path);
            // Rethrown unchanged, so the caller sees the validator's own message.
            throw ae;
        } catch (Exception e) {
            // Any other exception is only logged, and the method returns normally as if validation
            // had passed.
            s_logger.error("Failed to validate the heap dump file - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Compares the JVM's -Xmx, from MemorySizeValidator, with the dump size multiplied by a
     * threshold. When memory is too small it builds a message from @-placeholders and throws
     * AnalysisException.
     */
    private static void validateMemorySize(HDMetaData metadata, App app) {
        s_logger.info("Validating memory size...");
        long xmxSize = MemorySizeValidator.getMemorySize();
        long fileSize = metadata.getHdFileSize();

        s_logger.info("-Xmx size - " + xmxSize + ", Heap dump size - " + fileSize);
        double xmxThreshold = MemorySizeValidator.getXmxThreshold();

        // Passes only when -Xmx is strictly greater than size times threshold. With a threshold of
        // 2, a 3 GB dump passes with 7 GB of heap and fails with exactly 6 GB.
        if (xmxSize > (fileSize * xmxThreshold)) {
            return;
        }
        // Both sizes are shown with units chosen by convertSize.
        String xmxSizeWithUnit = convertSize(xmxSize);
        String sizeWithUnit = convertSize(fileSize);
        String xmxThresholdStr = MemorySizeValidator.removeDecimal(xmxThreshold);
        String expectedXmx = MemorySizeValidator.getExpectedXmx(fileSize, xmxThreshold);
        Map<String,String> placeHolders = new HashMap<>();
        placeHolders.put("@size@",sizeWithUnit);
        // Apps other than YCC and HEAP_HERO are told how much -Xmx to set in their launch script,
        // with every placeholder filled. Those two apps get a capacity message in which only
        // @size@ is filled.
        if (App.YCC != app && App.HEAP_HERO != app) {
            String message = metadata.getContentEncoding() == null
                    ? "Insufficient Memory_@_Your file size is @size@, whereas this tool's allocated memory is only @xmx_size@. Tool's memory size (i.e., -Xmx) has to be @xmx_threshold@x the size of your file. Update @expected_xmx@ in the launch-yc-server.@launch_extenstion@ and restart the tool."
                    : "Insufficient Memory_@_Your file size is @size@, whereas this tool's allocated memory is only @xmx_size@. Tool's memory size (i.e., -Xmx) has to be @xmx_threshold@x the size of your file. Update @expected_xmx@ in the launch-yc-server.@launch_extenstion@ and restart the tool.";
            String launchFileExtension = MemorySizeValidator.findLaunchScriptExtensionByOS();

            placeHolders.put("@xmx_size@",MemorySizeValidator.removeDecimal(xmxSizeWithUnit));
            placeHolders.put("@xmx_threshold@",MemorySizeValidator.removeDecimal(xmxThresholdStr));
            placeHolders.put("@expected_xmx@",MemorySizeValidator.removeDecimal(expectedXmx));
            placeHolders.put("@launch_extenstion@",launchFileExtension);

            message = MemorySizeValidator.appendValue(message,placeHolders);
            throw new AnalysisException(message);
        } else {
            String message = "Your file size (@size@) is too large. The tool doesn't have sufficient capacity to analyze this sizable file. We recommend considering the purchase of the <a href='https://vendor.example/pricing.jsp' target='_blank'><u>Enterprise</u></a> version.";
            message = MemorySizeValidator.appendValue(message,placeHolders);
            throw new AnalysisException(message);
        }
    }

    /**
     * The size limit applies only when the running app is HEAP_HERO.
     */
    private static void validateFileSize(HDMetaData metadata, App app) {
        if (App.HEAP_HERO != app) {
            return;
        }

        s_logger.info("Validating the heap dump size...");

        // Sizes are compared in GB, as doubles.
        double fileSizeInGB = bytesToGB(metadata.getHdFileSize());

        s_logger.info("Heap dump size - " + fileSizeInGB);

        boolean isCompressed = (metadata.getContentEncoding() == null) ? Boolean.FALSE : Boolean.TRUE;
        double compressedFileSize = getCompressedFileSize();
        double uncompressedFileSize = getUncompressedFileSize();

        // A compressed file that is within its limit still falls through to the uncompressed limit
        // check in the else-if.
        if (isCompressed && (fileSizeInGB > compressedFileSize)) {
            throw new AnalysisException(HeapHTMLBuilders.LIMIT_EXCEED_MSG_COMPRESSED);
        } else if (fileSizeInGB > uncompressedFileSize) {
            throw new AnalysisException(HeapHTMLBuilders.LIMIT_EXCEED_MSG);
        }
    }

    /**
     * PayloadReaderOne decides support from the file name. The reported extension is the text
     * after the last dot, so "dump.hprof.gz" reports "gz", and a name without a dot reports the
     * whole name.
     */
    private static void validateFileFormat(HDMetaData metadata) {
        if (!PayloadReaderOne.isFileSupported(metadata.getHDFileName())) {
            String ext = metadata.getHDFileName().substring(metadata.getHDFileName().lastIndexOf(".") + 1);
            throw new AnalysisException(ext + " format not supported yet. We support only "
                    + ContentEncoding.getSupportedEncodings() + " formats.");
        }
    }

    /**
     * Picks the largest unit whose power of 1024 fits, printed with two decimals in the default
     * locale. For example, 1536 gives "1.50 KB" and 5,242,880 gives "5.00 MB".
     */
    public static String convertSize(long bytes) {
        // Values up to 1024 are printed as whole bytes, which also keeps zero and negative values
        // away from Math.log.
        if (bytes <= 1024) {
            return  bytes + " B";
        }

        long kilo = 1024;
        String[] suffix = new String[] {"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};

        // floor(log base 1024 of bytes) indexes suffix. For 5,242,880, log1024 is about 2.23, so i
        // is 2 and the unit is MB.
        int i = (int) Math.floor( Math.log(bytes) / Math.log(kilo));
        return String.format("%.2f %s", ((double)bytes) / (Math.pow(kilo,i)), suffix[i]);
    }

    /**
     * 1024 cubed is 1,073,741,824, which still fits in an int. For example, 536,870,912 bytes
     * gives 0.5.
     */
    public static double bytesToGB(long bytes){
        long gigaByte = 1024 * 1024 * 1024;
        return ((double) bytes / gigaByte);
    }

    // Size limit override, set from tests; -1 means not set.
    private static int s_uniTestCompressedFileSize = -1;
    /**
     * The value is in bytes; getCompressedFileSize converts it to GB. Each call should be paired
     * with resetCompressedFileSize, because the static value outlives a single test.
     */
    public static void initCompressedFileSize(int fileSize) {
        s_uniTestCompressedFileSize = fileSize;
    }

    /**
     * Restores the -1 sentinel so that getCompressedFileSize uses the edition constant again.
     */
    public static void resetCompressedFileSize() {
        s_uniTestCompressedFileSize = -1;
    }

    /**
     * Returns the override in GB when one is set, otherwise
     * HDS3FormBuilder.EDITION_LIMIT_COMPRESSED.
     */
    public static double getCompressedFileSize() {
        if (s_uniTestCompressedFileSize != -1) {
            return bytesToGB(s_uniTestCompressedFileSize);
        }
        return HDS3FormBuilder.EDITION_LIMIT_COMPRESSED;
    }

    // Size limit override, set from tests; -1 means not set.
    private static int s_uniTestUncompressedFileSize = -1;
    /**
     * The override is in bytes and is read by getUncompressedFileSize. Reset it after use, as with
     * the compressed override.
     */
    public static void initUncompressedFileSize(int fileSize) {
        s_uniTestUncompressedFileSize = fileSize;
    }

    /**
     * Restores the -1 sentinel for the uncompressed limit.
     */
    public static void resetUncompressedFileSize() {
        s_uniTestUncompressedFileSize = -1;
    }

    /**
     * Returns the override in GB when one is set, otherwise HDS3FormBuilder.EDITION_LIMIT.
     */
    public static double getUncompressedFileSize() {
        if (s_uniTestUncompressedFileSize != -1) {
            return bytesToGB(s_uniTestUncompressedFileSize);
        }
        return HDS3FormBuilder.EDITION_LIMIT;
    }

    /**
     * Removes the compressed copy when a content encoding is recorded, then the local storage
     * root, then possibly its parent directory, then the remote copies. The first exception stops
     * the remaining steps and is logged at info level.
     */
    public static void deleteLocalFile(HDMetaData hdMetaData, HttpServletRequest request) {
        try {
            if (hdMetaData.getContentEncoding() != null) {
                s_logger.info("Deleting the compressed heap dump from disk - " + hdMetaData.getLocalCompressedFilePath());
                FileUtil.delete(hdMetaData.getLocalCompressedFilePath());
            }
            s_logger.info("Deleting the heap dump from disk - " + hdMetaData.getLocalFilePath());
            // Deletes the storage root path as a whole, not the single local file path named in
            // the log line above.
            FileUtil.delete(hdMetaData.getLocalStorageRootPath());

            deleteFromLocalDisk(hdMetaData);
            deleteFromRemoteFiles(request, hdMetaData);
        } catch(Exception e) {
            s_logger.info("Failed to delete compressed file from the disk - " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * For apps other than HEAP_HERO, also deletes the parent of the storage root when it holds one
     * or two entries. Errors are logged in brief form.
     */
    private static void deleteFromLocalDisk(HDMetaData metadata) {
        try {
            App app = App.getApp();
            if(App.HEAP_HERO == app) {
                return;
            }

            Path filePath = Paths.get(metadata.getLocalStorageRootPath());
            Path modifiedPath = filePath.getParent();
            // try-with-resources closes the directory stream that Files.list opens.
            try (Stream<Path> files = Files.list(modifiedPath)) {
                long fileCount = files.count();
                // An empty parent, or one with more than two entries, is left in place.
                if(fileCount == 0 || fileCount > 2) {
                    return;
                }
                FileUtil.delete(modifiedPath.toString());
            }
        } catch(Exception e) {
            s_logger.error("Failed to delete hd files from local disk - "+ ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Runs only when StoreMan uses remote storage. It always deletes the remote root folder, then
     * applies the same one-or-two-entry rule to its parent for apps other than HEAP_HERO.
     */
    private static void deleteFromRemoteFiles(HttpServletRequest request, HDMetaData metadata) {
        try {
            StoreMan storeMan = StoreMan.getInstance(request);
            if(!storeMan.isRemoteStorage()) {
                return;
            }
            storeMan.deleteFolder(metadata.getS3StorageRootPath());

            App app = App.getApp();
            if(App.HEAP_HERO == app) {
                return;
            }

            // The remote root is handled as a path here, so getParent drops its last segment.
            Path filePath = Paths.get(metadata.getS3StorageRootPath());
            Path modifiedPath = filePath.getParent();

            List<String> files = storeMan.listFiles(modifiedPath.toString());
            if(files.size() == 0 || files.size() > 2) {
                return;
            }

            storeMan.deleteFolder(modifiedPath.toString());

        } catch(Exception e) {
            s_logger.error("Failed to delete hd files from remote storage - "+ ExceptionUtil.getBriefDetails(e));
        }
    }

    /**
     * Climbs from hdDirectory until the parent's name is "yc", ignoring case, then deletes the
     * directory just below it. For /data/yc/abc/def/hd the loop passes hd, def and abc, stops when
     * the parent is yc, and deletes /data/yc/abc.
     */
    public static void deleteFolders(String hdDirectory){
        File dir = new File(hdDirectory);
        String name = "";
        String path = "";
        while (!"yc".equalsIgnoreCase(name)) {
            File parent = new File(dir.getParent());
            path = dir.getAbsolutePath();
            name = parent.getName();
            dir = parent;
        }

        FileUtil.delete(path);
    }

    /**
     * Builds the HTML help text shown when this report is off. Dashboard or receiver instances get
     * steps for the settings page; other instances get launch-script edits, with the script
     * extension chosen by the OS.
     */
    public static String getTroubleshootingReportMsg(HttpServletRequest request) {
        String extension = MemorySizeValidator.findLaunchScriptExtensionByOS();

        StringBuilder sb = new StringBuilder();

        sb.append("<p>The Troubleshooting Report is currently disabled for this analysis. To enable it, please follow these steps:</p>")
                .append("<ul class=\"list-group list-group-flush numbered-list desc\">");

        // The instance type alone picks the list of steps; the request argument is not read.
        if(CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {

            sb.append("<li class=\"numbered-item\">")
                    .append("Go to the <strong><a href=\"https://vendor.example/app-settings.jsp\" target=\"_blank\">App Settings page</a></strong>.")
                    .append("</li>")
                    .append("<li class=\"numbered-item\">")
                    .append("Disable <strong>\"Only Performance Report\"</strong> property.")
                    .append("</li>")
                    .append("<li class=\"numbered-item\">")
                    .append("Upload your file again.")
                    .append("</li>");
        } else {
            sb.append("<li class=\"numbered-item\">")
                    .append("Open the <strong>launch-script.").append(extension).append("</strong> file.")
                    .append("<li class=\"numbered-item\">")
                    .append("Remove the <strong>\"-DonlyPerformanceReport=true\"</strong> system property.")
                    .append("</li>")
                    .append("<li class=\"numbered-item\">")
                    .append("Increase tool's <strong>memory size (i.e. -Xmx)</strong> to be 2x the size of your heap dump file.")
                    .append("</li>")
                    .append("<li class=\"numbered-item\">")
                    .append("Save the changes to the file.")
                    .append("</li>")
                    .append("<li class=\"numbered-item\">")
                    .append("Restart the yCrash application.")
                    .append("</li>")
                    .append("<li class=\"numbered-item\">")
                    .append("Upload your file again.")
                    .append("</li>");
        }

        // The closing list tag and the help link are added on both branches.
        sb.append("</ul>")
                .append("<br/>")
                .append("<p>For more information on the '-DonlyPerformanceReport' system property, please visit <a href=\"https://docs.vendor.example/server/app-settings/only-performance-report.html\" target=\"_blank\">Enable only performance report</a>.</p>");
        return sb.toString();
    }

    /**
     * Builds the help text for the other report type, with the same structure as
     * getTroubleshootingReportMsg but naming the troubleshooting property instead.
     */
    public static String getPerformanceReportMsg(HttpServletRequest request) {
        String extension = MemorySizeValidator.findLaunchScriptExtensionByOS();

        StringBuilder sb = new StringBuilder();
        sb.append("<p>Generating the 'Performance Report' takes more time and memory. If you are diagnosing memory problems, 'Troubleshooting Report' should be good enough. On the other hand, if you are a developer looking to optimize memory, follow the steps given below to generate the 'Performance Report.'</p>")
                .append("<ul class=\"list-group list-group-flush numbered-list desc\">");

        // Same instance test as in getTroubleshootingReportMsg decides between the settings-page
        // steps and the launch-script steps.
        if(CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {

            sb.append("<li class=\"numbered-item\">")
                    .append("Go to the <strong><a href=\"https://vendor.example/app-settings.jsp\" target=\"_blank\">App Settings page</a></strong>.")
                    .append("</li>")
                    .append("<li class=\"numbered-item\">")
                    .append("Disable <strong>\"Only Troubleshooting Report\"</strong> property.")
                    .append("</li>")
                    .append("<li class=\"numbered-item\">")
                    .append("Upload your file again.")
                    .append("</li>");

        } else {
			sb.append("<li class=\"numbered-item\">")
				.append("Open the <strong>launch-script.").append(extension).append("</strong> file.")
				.append("</li>")
				.append("<li class=\"numbered-item\">")
				.append("Remove the <strong>\"-DonlyTroubleshootingReport=true\"</strong> system property.")
				.append("</li>")
				.append("<li class=\"numbered-item\">")
				.append("Increase tool's <strong>memory size (i.e. -Xmx)</strong> to be 2x the size of your heap dump file.")
				.append("</li>")
				.append("<li class=\"numbered-item\">")
				.append("Save the changes to the file.")
				.append("</li>")
				.append("<li class=\"numbered-item\">")
				.append("Restart the yCrash application.")
				.append("</li>")
				.append("<li class=\"numbered-item\">")
				.append("Upload your file again.")
				.append("</li>");
        }

        sb.append("</ul>")
                .append("<br/>")
                .append("<p>For more information on the '-DonlyTroubleshootingReport' system property, please visit <a href=\"https://docs.vendor.example/server/app-settings/only-troubleshooting-report.html\" target=\"_blank\">Enable only troubleshooting report</a>.</p>");
        return sb.toString();
    }



    /**
     * Returns fixed markup whose link opens the viewPerformanceModal dialog. The metadata argument
     * is not read.
     */
    public static String getNotGeneratedMsg(HDMetaData metadata) {
        return "<img src=\"assets/images/exclude.png\" alt=\"performance message\" class=\"performance-msg-icon ms-3\">Not Generated. <a href=\"#\" data-bs-toggle=\"modal\" data-bs-target=\"#viewPerformanceModal\"><u>Learn how to generate?</u></a>";
    }
    
    /**
     * Serializes the ErrorData as one JSON line and writes it with StoreMan.create, unlike the
     * progress writers, which append. There is no try block, so storage failures reach the caller.
     */
    public static void writeCustomMessageInErrorFile(HttpServletRequest request,
            String filePath,
            ErrorData errData) {
        StoreMan storeMan = StoreMan.getInstance(request);
        List<String> content = new ArrayList<>(1);
        content.add(new Gson().toJson(errData));
        s_logger.info("Writing custom message to " + filePath + "\n Message - " + errData.getMessage());
        storeMan.create(filePath, content);
    }
}
