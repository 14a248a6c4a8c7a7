/*
 * Builds a heap-dump analysis response made of one PaginationResponse section per memory problem:
 * duplicate strings, duplicate objects and duplicate primitive arrays, inefficient collections and
 * arrays, object headers, boxed numbers, objects waiting for finalization, and heap settings.
 * asyncParser either starts the work on a new thread and returns at once, or runs it on the
 * caller's thread. parse runs SuperPowerInvoker, builds a second parser around the resulting
 * HeapStats, and calls the section builders in a fixed order, writing a progress message after
 * each one. It always releases parser resources in a finally block. The section builders share the
 * hs, generator and helper fields set by the one-argument constructor. Most of them catch their
 * own failures and mark only their own section as failed, but a duplicate-string failure is
 * rethrown and turns the whole result into a handleError response.
 */
package com.renvalor.heaphero.parser;

import com.eat.exception.AnalysisException;
import com.renvalor.common.pagination.entity.PaginationResponse;
import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.framework.entity.AComparableObjectLong;
import com.renvalor.heaphero.entity.ErrorData;
import com.renvalor.heaphero.entity.ErrorHandler;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.entity.superpower.SuperPowerResponse;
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
import com.renvalor.heaphero.reporter.Re;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.HeapGCRoot;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.util.HelperUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.TContext;
import com.renvalor.ycrash.api.YCReceiverServletHeap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances made with the no-argument constructor have null hs, generator and helper, so on them
 * only asyncParser, parse and the static handleError can be used. Every private section builder
 * reads those fields and needs an instance built from HeapStats.
 */
public class SuperPowerParser {

	protected static final Logger s_logger = LogManager.getLogger(SuperPowerParser.class);
	public static final String FAILED_MSG = "Sorry! Failed to parse heap dump.";
	public static final String UNSUPPORTED_HD = "Unsupported heap dump format.";

	/**
	 * Built in the constructor from the same HeapStats. Its f member turns a byte overhead into
	 * the percentage text that sits beside each formatted size.
	 */
	private ReportGenerator generator;
	/**
	 * Heap statistics for one parsed dump. Each section builder reads its overhead totals, such as
	 * dupStrings, badCollections() and unfinalizedObjRoots, directly from here.
	 */
	private HeapStats hs;
	/**
	 * Receives the same hs and generator as this parser, so the counts and histograms it returns
	 * describe the same heap that the percentages here are computed against.
	 */
	private HelperUtil helper = null;
	/**
	 * Passed as the limit argument to helper.getReferenceTree when getFinalization builds the list
	 * of references held by the finalization root.
	 */
	private static final int MAX_RECUSSIVE_LENGTH = 500;

	/**
	 * Leaves all instance fields null. This form is only for callers that go through asyncParser
	 * or parse, which make their own stats-backed parser.
	 */
	public SuperPowerParser() {
	}

	/**
	 * hs must be non-null, because hs.flags is read before anything else and a null hs fails right
	 * here.
	 */
	public SuperPowerParser(HeapStats hs) {
		this.hs = hs;
		// When the stats carry no flags, a default Flags("2.0", true) is used, so ReportGenerator
		// always receives a non-null Flags.
		Flags flags = hs.flags != null ? hs.flags : new Flags("2.0", true);
		this.generator = new ReportGenerator(hs, flags);
		// The helper is created after the generator because it takes the generator as an argument,
		// and the generator must already exist.
		this.helper = new HelperUtil(this.hs, this.generator);
	}

	/**
	 * Chooses between background and synchronous parsing. In the background case the returned
	 * response carries only a status and, for non-web requests, a message. The analysis itself is
	 * done by asyncProcessor on the new thread, and its result is not part of this return value.
	 */
	public SuperPowerResponse asyncParser(HDMetaData metaData, HttpServletRequest request) {
		SuperPowerResponse superPowerResponse = new SuperPowerResponse();
		SuperPowerAsyncParserProcessor asyncProcessor = new SuperPowerAsyncParserProcessor(metaData, request);
		Thread thread;
		// Work goes to a background thread only when all three hold: this is not a test context,
		// the request is not a synchronous call, and no API performance report was requested. For
		// example, a REST call with the performance-report option set fails the third test and
		// runs synchronously, so the report data can be placed in this response.
		if (!TContext.isTest() && !YCReceiverServletHeap.isSynchCall(request) && !metaData.isAPIPerformanceReportRequested()) {
			s_logger.info("Starting a new thread to parse HD using SuperPower...");
			// The progress message is written before the thread starts, so the progress file
			// already shows the hand-off when the background work begins.
			HelperUtil.writeSuperPowerBgProgress(metaData.getSpBgProgressFilePath(), "A new thread created to parse heap dump using superpower parser...", request);
			thread = new Thread(asyncProcessor);
			thread.start();
			// TRUE here means only that the thread was started, not that parsing succeeded. A
			// later failure on that thread cannot change this response.
			superPowerResponse.setStatus(Boolean.TRUE);
			// Web callers get no message. A REST caller gets the explanation that report data is
			// left out unless performanceReport=true is added to the request.
			if (!metaData.isWebRequest()) {
				superPowerResponse.setMessage(
						"Sorry! By default the REST API doesn't include the performance report data in it's response. However you can use the \"webReport\" property from the response to view the performance report within the browser. Alternatively, if you want to receive the performance report data within the API response itself, you can do so by appending the \"performanceReport=true\" parameter to your REST API request.");
			}
			return superPowerResponse;

		} else {
			try {
				s_logger.info("Parsing HD using SuperPower synschronously...");
				// doWork runs on the calling thread. The cast assumes the processor returns a
				// SuperPowerResponse; any other type causes a ClassCastException, which the catch
				// below handles.
				superPowerResponse = (SuperPowerResponse) asyncProcessor.doWork();

			} catch (Exception e) {
				s_logger.error("Failed to parse HD using SuperPower synchronously - " + ExceptionUtil.getDetails(e));
				// handleError builds a new response, so whatever superPowerResponse held before is
				// replaced by a FALSE-status error response.
				superPowerResponse = handleError(e, superPowerResponse, metaData);
			}
		}
		return superPowerResponse;
	}

	/**
	 * Runs the full parse and analysis on the calling thread. Every section is filled in turn, and
	 * the parser resources held in haResult are released whether the call succeeds or fails.
	 */
	public SuperPowerResponse parse(HDMetaData metadata, HttpServletRequest request) {
		SuperPowerResponse superPowerResponse = null;
		Pair<Heap, HeapStats> haResult = null;
		try {
			// The inner try separates two kinds of failure. An ordinary Exception is logged and
			// rethrown to the outer catch, which converts it with handleError. Any other
			// Throwable, such as an Error raised while parsing, is converted and returned
			// directly. Both paths still pass through the outer finally, so cleanup happens either
			// way.
			try {
				superPowerResponse = new SuperPowerResponse();
				HelperUtil.writeSuperPowerBgProgress(metadata.getSpBgProgressFilePath(), "Parsing your heap dump using superpower parser...", request);
				// Returns the parsed Heap paired with its HeapStats. If this throws, haResult
				// stays null, and cleanupResources in the finally block receives null.
				haResult = SuperPowerInvoker.invoke(metadata);
				HelperUtil.writeSuperPowerBgProgress(metadata.getSpBgProgressFilePath(), "Heap dump file has been parsed successfully...", request);
				HelperUtil.writeSuperPowerBgProgress(metadata.getSpBgProgressFilePath(), "Performing post parsing operations...", request);
			} catch (Exception e) {
				s_logger.info("Failed to invoke SuperPower parser - " + ExceptionUtil.getDetails(e));
				// Rethrowing sends the exception to the outer catch, where handleError builds the
				// error response. Without the rethrow, execution would continue to haResult.el1
				// with a null haResult.
				throw e;
			} catch (Throwable ex) {
				s_logger.info("Failed to invoke SuperPower parser - " + ExceptionUtil.getDetails(ex));
				superPowerResponse = handleError(ex, superPowerResponse, metadata);
				// Returning inside the outer try still runs the finally block, so resources are
				// cleaned up on this early exit too.
				return superPowerResponse;
			}
			// haResult.el1 is the HeapStats. A fresh parser is built around it because this
			// instance may have been made with the no-argument constructor and have no helper or
			// generator.
			SuperPowerParser parser = new SuperPowerParser(haResult.el1);
			// Unlike the later sections, getDuplicateString rethrows its failures as
			// AnalysisException. A failure here skips every remaining section and sends control to
			// the outer catch, which replaces the response with an error response.
			PaginationResponse dupString = parser.getDuplicateString(request, metadata.isWebRequest());
			superPowerResponse.setDuplicateString(dupString);
			HelperUtil.writeSuperPowerBgProgress(metadata.getSpBgProgressFilePath(), "Calculated duplicate string...", request);
			// From here on, each section builder catches its own exceptions and returns a
			// FALSE-status section, so one failing section does not stop the sections after it.
			PaginationResponse duplicateObject = parser.getDuplicateObject(request);
			superPowerResponse.setDuplicateObject(duplicateObject);
			HelperUtil.writeSuperPowerBgProgress(metadata.getSpBgProgressFilePath(), "Calculated duplicate object...", request);
			PaginationResponse duplicatePrimitiveArray = parser.getDuplicatePrimitiveArray(request);
			superPowerResponse.setDuplicatePrimitiveArray(duplicatePrimitiveArray);
			HelperUtil.writeSuperPowerBgProgress(metadata.getSpBgProgressFilePath(), "Calculated duplicate primitive array...", request);
			PaginationResponse inefficientCollection = parser.getInefficientCollection(request);
			superPowerResponse.setInefficientCollection(inefficientCollection);
			HelperUtil.writeSuperPowerBgProgress(metadata.getSpBgProgressFilePath(), "Calculated inefficient collection...", request);
			PaginationResponse inefficientObjectArray = parser.getInefficientObjectArray(request);
			superPowerResponse.setInefficientObjectArray(inefficientObjectArray);
			HelperUtil.writeSuperPowerBgProgress(metadata.getSpBgProgressFilePath(), "Calculated inefficient object array...", request);
			PaginationResponse inefficientPrimitiveArray = parser.getInefficientPrimitiveArray(request);
			superPowerResponse.setInefficientPrimitiveArray(inefficientPrimitiveArray);
			HelperUtil.writeSuperPowerBgProgress(metadata.getSpBgProgressFilePath(), "Calculated inefficient primitive array...", request);
			// getObjectHeader, getFinalization and getHeapSettings take no request, because the
			// helper calls they make do not depend on request parameters.
			PaginationResponse objectHeader = parser.getObjectHeader();
			superPowerResponse.setObjectHeader(objectHeader);
			HelperUtil.writeSuperPowerBgProgress(metadata.getSpBgProgressFilePath(), "Calculated object header...", request);
			PaginationResponse boxedNumber = parser.getBoxedNumber(request);
			superPowerResponse.setBoxedNumber(boxedNumber);
			HelperUtil.writeSuperPowerBgProgress(metadata.getSpBgProgressFilePath(), "Calculated boxed number...", request);
			PaginationResponse objWaitingForFinalization = parser.getFinalization();
			superPowerResponse.setObjectWaitingForFinalization(objWaitingForFinalization);
			HelperUtil.writeSuperPowerBgProgress(metadata.getSpBgProgressFilePath(), "Calculated object waiting for finalization...", request);
			PaginationResponse heapSettings = parser.getHeapSettings();
			superPowerResponse.setHeapSetting(heapSettings);
			HelperUtil.writeSuperPowerBgProgress(metadata.getSpBgProgressFilePath(), "Calculated heap settings...", request);
			// The overall status is TRUE once every section has been attempted, even when some
			// individual sections carry a FALSE status and an error message.
			superPowerResponse.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to parse HD using SuperPower - " + ExceptionUtil.getDetails(e));
			// Reached on any Exception after the inner try, including the AnalysisException from
			// getDuplicateString. The partly filled response is discarded in favour of
			// handleError's new one.
			superPowerResponse = handleError(e, superPowerResponse, metadata);
		} finally {
			// Runs after success, after the outer catch, and after the early Throwable return.
			// haResult is null when invoke itself failed.
			SuperPowerInvoker.cleanupResources(haResult);
			haResult = null;
		}
		return superPowerResponse;
	}

	/**
	 * Always returns a new response with status FALSE. The superPowerResponse argument is not
	 * read, so anything the caller had filled in is dropped. The error kind is chosen in a fixed
	 * order: unsupported IBM dump, then corrupted dump, then a lookup by message title.
	 */
	public static SuperPowerResponse handleError(Throwable e, SuperPowerResponse superPowerResponse, HDMetaData metadata) {
		SuperPowerResponse spr = new SuperPowerResponse();
		try {
			// The message is taken once and used both for the IBM check and for the title lookup
			// at the end.
			String errorMessage = HelperUtil.getExceptionMessage(e);
			// The IBM check looks at the message text, while the corruption check below looks at
			// the throwable itself. A throwable that matches both is reported as the IBM case,
			// because that test comes first.
			if (ErrorHandler.isIBMDumpNotSupported(errorMessage)) {
				ErrorData error = ErrorHandler.getErrorData(ErrorHandler.IBM_DUMP_NOT_SUPPORTED, e, metadata);
				spr.setErrorData(error);
				spr.setStatus(Boolean.FALSE);
				return spr;
			}
			if (ErrorHandler.isDumpCorrupted(e)) {
				ErrorData error = ErrorHandler.getErrorData(ErrorHandler.NOT_HPROF_VERSION, e, metadata);
				spr.setErrorData(error);
				spr.setStatus(Boolean.FALSE);
				return spr;
			}
			// Used when neither special case matches. ErrorHandler.getErrorByTitle maps the
			// message to an error kind for ErrorData.
			ErrorData error = ErrorHandler.getErrorData(ErrorHandler.getErrorByTitle(errorMessage), e, metadata);
			spr.setErrorData(error);
			spr.setStatus(Boolean.FALSE);
		
		} catch (Exception ex) {
			s_logger.error("Failed to handle error for superpower parser - " + ExceptionUtil.getDetails(e));
			ErrorData error = ErrorHandler.getErrorData(ErrorHandler.GENERIC_PARSING_ERROR, e, metadata);
			spr.setErrorData(error);
			spr.setStatus(Boolean.FALSE);
		}
		return spr;

	}

	/**
	 * Fills a single Statistics entry with helper values: wasted memory per problem segment, heap
	 * size, object, class and thread counts, and total wasted size and percentage. On failure the
	 * status and error set in the catch go nowhere, because the AnalysisException carrying the
	 * exception details propagates to the caller instead.
	 */
	private PaginationResponse getHeapStatistics() {
		PaginationResponse paginationResponse = new PaginationResponse();
		Statistics statistics = new Statistics();
		List<AComparableObjectLong<ProblemType>> wastedMemoryBySegments;
		String totalSize;
		String objectCount;
		String classCount;
		String threadCount;
		String wastedMemorySize;
		String wastedMemoryPercentage;
		try {
			wastedMemoryBySegments = helper.computeWastedMemory();
			statistics.setWastedMemoryBySegments(wastedMemoryBySegments);

			totalSize = helper.heapSize();
			statistics.setTotalSize(totalSize);

			objectCount = helper.objectCount();
			statistics.setObjectCount(objectCount);

			classCount = helper.classCount();
			statistics.setClassCount(classCount);

			threadCount = helper.threadCount();
			statistics.setThreadCount(threadCount);

			wastedMemorySize = helper.getWastedMemorySize();
			statistics.setTotalWastedMemorySize(wastedMemorySize);

			wastedMemoryPercentage = helper.getWastedMemoryPercentage();
			statistics.setTotalWastedMemoryPercentage(wastedMemoryPercentage);

			paginationResponse.setStatus(Boolean.TRUE);
		} catch (Exception exception) {
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(exception.getMessage());
			throw new AnalysisException(ExceptionUtil.getDetails(exception));
		}
		// The data is a one-element list. Pagination clients read the statistics as element zero.
		paginationResponse.setData(Arrays.asList(statistics));
		return paginationResponse;
	}

	/**
	 * Builds the duplicate-string section. hs is passed to the helper explicitly, and isWebRequest
	 * reaches only the top-histogram call. This is the one section builder used by parse that
	 * rethrows its failures instead of recording them in the section.
	 */
	private PaginationResponse getDuplicateString(HttpServletRequest request, boolean isWebRequest) {
		PaginationResponse paginationResponse = new PaginationResponse();
		DuplicateItem dupStr = new DuplicateItem();
		String totalCount;
		String uniqueCount;
		String wastedMemorySize;
		String wastedMemoryPercentage;
		try {
			boolean isDetected = helper.isDuplicateStringsDetected(hs);
			// When nothing is detected, the section is returned with status TRUE and an
			// unpopulated DuplicateItem. Callers must treat a successful section with no detected
			// flag as "no problem", not as an error.
			if (!isDetected) {
				s_logger.info("No duplicate string available");
				paginationResponse.setStatus(Boolean.TRUE);
				paginationResponse.setData(Arrays.asList(dupStr));
				return paginationResponse;
			}
			dupStr.setDetected(isDetected);
			totalCount = helper.totalStrings(hs);
			uniqueCount = helper.uniqueStrings(hs);
			// dupStringsOvhd is the byte overhead of duplicate strings. The same number is
			// formatted once as a size and once as a percentage, so the two values always agree.
			wastedMemorySize = BytesFormatter.toStringInputInBytes(hs.dupStrings.dupStringsOvhd);
			wastedMemoryPercentage = this.generator.f.percentText(hs.dupStrings.dupStringsOvhd);
			dupStr.setTotalCount(totalCount);
			dupStr.setUniqueCount(uniqueCount);
			dupStr.setWastedMemorySize(wastedMemorySize);
			dupStr.setWastedMemoryPercentage(wastedMemoryPercentage);

			boolean hasTopDuplicateStringHistogram = helper.hasTopDuplicateStringsHistogram();
			dupStr.setHasTopDuplicateHistogram(hasTopDuplicateStringHistogram);
			// The top-duplicate list is fetched only when the helper reports it exists. Its size
			// is stored alongside it, so a list of 7 entries gives a total of 7.
			if (hasTopDuplicateStringHistogram) {
				List<TopDuplicateHistogram> topDuplicateStringList = helper.getTopDuplicateStringHistogram(request, isWebRequest);
				dupStr.setTopDuplicateHistogram(topDuplicateStringList);
				dupStr.setTotalTopDuplicateHistograms(topDuplicateStringList.size());
			}

			// Whether a references histogram is built depends on the request, so the same heap can
			// yield a section with or without who-is-holding chains.
			boolean hasReferencesHistogram = helper.isDuplicateStringsReferencesHistogram(request);
			dupStr.setHasReferencesHistogram(hasReferencesHistogram);
			if (hasReferencesHistogram) {
				List<ReferenceChain> whoIsHoldingDuplicateStringList = helper.buildDuplicateStringsReferencesHistogram();
				dupStr.setWhoIsHolding(whoIsHoldingDuplicateStringList);
				dupStr.setTotalWhoisHoldingReferences(whoIsHoldingDuplicateStringList.size());
			}

			dupStr.setHowToFix(Re.getRecommendations(ProblemType.DUPLICATE_STRINGS));
			paginationResponse.setStatus(Boolean.TRUE);
		} catch (Exception exception) {
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(exception.getMessage());
			// The status and error set just above are lost, because the rethrow leaves this
			// method. In parse, the AnalysisException aborts all later sections.
			throw new AnalysisException(ExceptionUtil.getDetails(exception));
		}
		paginationResponse.setData(Arrays.asList(dupStr));
		return paginationResponse;
	}

	/**
	 * Builds the duplicate-object section from hs.dupOtherObjects. Failures are logged and
	 * recorded as a FALSE-status section instead of being thrown.
	 */
	private PaginationResponse getDuplicateObject(HttpServletRequest request) {
		PaginationResponse paginationResponse = new PaginationResponse();
		DuplicateItem duplicateObject = new DuplicateItem();
		String totalCount;
		String wastedMemorySize;
		String wastedMemoryPercentage;
		try {
			boolean isDetected = helper.isDuplicateObjectsDetected();
			if (!isDetected) {
				paginationResponse.setStatus(Boolean.TRUE);
				paginationResponse.setData(Arrays.asList(duplicateObject));
				return paginationResponse;
			}
			duplicateObject.setDetected(isDetected);
			totalCount = helper.duplicateObjectsCount();
			wastedMemorySize = BytesFormatter.toStringInputInBytes(hs.dupOtherObjects.dupObjsOvhd);
			wastedMemoryPercentage = this.generator.f.percentText(hs.dupOtherObjects.dupObjsOvhd);
			duplicateObject.setTotalCount(totalCount);
			duplicateObject.setWastedMemorySize(wastedMemorySize);
			duplicateObject.setWastedMemoryPercentage(wastedMemoryPercentage);

			boolean hasTopDuplicateObjectHistogram = helper.hasTopDuplicateObjectHistogram();
			duplicateObject.setHasTopDuplicateHistogram(hasTopDuplicateObjectHistogram);
			if (hasTopDuplicateObjectHistogram) {
				List<TopDuplicateHistogram> topDupObjHistogramList = helper.getTopDuplicateObjectHistogram();
				duplicateObject.setTopDuplicateHistogram(topDupObjHistogramList);
				duplicateObject.setTotalTopDuplicateHistograms(topDupObjHistogramList.size());
			}

			// The type histogram is fetched without a has-check whenever duplicates are detected.
			// Its size() call requires the helper to return a list, never null.
			List<DuplicateTypeHistogram> duplicateObjectTypeHistogramList = helper.getDuplicateObjectTypeHistogram();
			duplicateObject.setDuplicateTypeHistogram(duplicateObjectTypeHistogramList);
			duplicateObject.setTotalDuplicateTypes(duplicateObjectTypeHistogramList.size());

			boolean hasReferencesHistogram = helper.isDuplicateObjectsReferencesHistogram(request);
			duplicateObject.setHasReferencesHistogram(hasReferencesHistogram);
			if (hasReferencesHistogram) {
				List<ReferenceChain> whoIsHoldingDuplicateObjectList = helper.buildWhoIsHoldingDuplicateObjectsHistogram();
				duplicateObject.setWhoIsHolding(whoIsHoldingDuplicateObjectList);
				duplicateObject.setTotalWhoisHoldingReferences(whoIsHoldingDuplicateObjectList.size());
			}

			duplicateObject.setHowToFix(Re.getRecommendations(ProblemType.DUPLICATE_OBJECTS));

			paginationResponse.setStatus(Boolean.TRUE);
		} catch (Exception exception) {
			s_logger.error("Failed to get duplicate object - " + ExceptionUtil.getDetails(exception));
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(exception.getMessage());
		}
		// On failure this still returns the DuplicateItem, holding whatever fields were set before
		// the exception, with status FALSE and the exception message as the error.
		paginationResponse.setData(Arrays.asList(duplicateObject));
		return paginationResponse;
	}

	/**
	 * Same flow as getDuplicateObject, but reads the overhead from hs.dupPrimitiveArrays and uses
	 * the primitive-array histogram and reference calls of the helper.
	 */
	private PaginationResponse getDuplicatePrimitiveArray(HttpServletRequest request) {
		PaginationResponse paginationResponse = new PaginationResponse();
		DuplicateItem duplicatePrimitiveArray = new DuplicateItem();
		String totalCount;
		String wastedMemorySize;
		String wastedMemoryPercentage;
		try {
			boolean isDetected = helper.isDuplicatePrimitiveArraysDetected();
			if (!isDetected) {
				paginationResponse.setStatus(Boolean.TRUE);
				paginationResponse.setData(Arrays.asList(duplicatePrimitiveArray));
				return paginationResponse;
			}
			duplicatePrimitiveArray.setDetected(isDetected);
			totalCount = helper.duplicatePrimitiveArraysCount();
			// dupObjsOvhd here belongs to dupPrimitiveArrays, not to dupOtherObjects, even though
			// the field name matches the duplicate-object section.
			wastedMemorySize = BytesFormatter.toStringInputInBytes(hs.dupPrimitiveArrays.dupObjsOvhd);
			wastedMemoryPercentage = this.generator.f.percentText(hs.dupPrimitiveArrays.dupObjsOvhd);
			duplicatePrimitiveArray.setTotalCount(totalCount);
			duplicatePrimitiveArray.setWastedMemorySize(wastedMemorySize);
			duplicatePrimitiveArray.setWastedMemoryPercentage(wastedMemoryPercentage);

			boolean hasTopDuplicatePrimitiveArrayHistogram = helper.hasTopDuplicatePrimitiveArrayHistogram();
			duplicatePrimitiveArray.setHasTopDuplicateHistogram(hasTopDuplicatePrimitiveArrayHistogram);
			if (hasTopDuplicatePrimitiveArrayHistogram) {
				List<TopDuplicateHistogram> topDuplicateHistogram = helper.getTopDuplicateHistogram();
				duplicatePrimitiveArray.setTopDuplicateHistogram(topDuplicateHistogram);
				duplicatePrimitiveArray.setTotalTopDuplicateHistograms(topDuplicateHistogram.size());
			}

			List<DuplicateTypeHistogram> duplicateTypeHistogram = helper.getDuplicatePrimitiveArrayTypeHistogram();
			duplicatePrimitiveArray.setDuplicateTypeHistogram(duplicateTypeHistogram);
			duplicatePrimitiveArray.setTotalDuplicateTypes(duplicateTypeHistogram.size());

			boolean hasReferencesHistogram = helper.isDuplicatePrimitiveArraysReferencesHistogram(request);
			duplicatePrimitiveArray.setHasReferencesHistogram(hasReferencesHistogram);
			if (hasReferencesHistogram) {
				List<ReferenceChain> whoIsHoldingDuplicateObjectList = helper.buildWhoIsHoldingDuplicatePrimitiveArraysHistogram();
				duplicatePrimitiveArray.setWhoIsHolding(whoIsHoldingDuplicateObjectList);
				duplicatePrimitiveArray.setTotalWhoisHoldingReferences(whoIsHoldingDuplicateObjectList.size());
			}

			duplicatePrimitiveArray.setHowToFix(Re.getRecommendations(ProblemType.DUPLICATE_PRIMITIVE_ARRAYS));

			paginationResponse.setStatus(Boolean.TRUE);
		} catch (Exception exception) {
			s_logger.error("Failed to get duplicate primitive array - " + ExceptionUtil.getDetails(exception));
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(exception.getMessage());
		}
		paginationResponse.setData(Arrays.asList(duplicatePrimitiveArray));
		return paginationResponse;
	}

	/**
	 * Builds the inefficient-collection section. hs.badCollections() drives detection, the byte
	 * overhead and the top-histogram check, while total and inefficient counts come from the
	 * helper as preformatted strings.
	 */
	private PaginationResponse getInefficientCollection(HttpServletRequest request) {
		PaginationResponse paginationResponse = new PaginationResponse();
		InefficientItem inefficientItem = new InefficientItem();
		String totalCount;
		String inefficientCount;
		String wastedMemorySize;
		String wastedMemoryPercentage;
		try {
			boolean isDetected = helper.isIneffficiencyDetected(hs.badCollections());
			if (!isDetected) {
				paginationResponse.setStatus(Boolean.TRUE);
				paginationResponse.setData(Arrays.asList(inefficientItem));
				return paginationResponse;
			}
			inefficientItem.setDetected(isDetected);
			totalCount = helper.totalCollectionsCount();
			inefficientItem.setTotalCount(totalCount);
			inefficientCount = helper.ineffficientCollectionsCount();
			inefficientItem.setInefficientCount(inefficientCount);
			// The overhead is read twice through badCollections(). Both reads must return the same
			// figure for the size and the percentage to match.
			wastedMemorySize = BytesFormatter.toStringInputInBytes(hs.badCollections().ovhd);
			inefficientItem.setWastedMemorySize(wastedMemorySize);
			wastedMemoryPercentage = this.generator.f.percentText(hs.badCollections().ovhd);
			inefficientItem.setWastedMemoryPercentage(wastedMemoryPercentage);

			// The top histogram is included only when hasTopHistogram approves this category. Its
			// list size becomes the total count.
			boolean hasTopInefficientHistogram = helper.hasTopHistogram(hs.badCollections());
			inefficientItem.setHasTopInefficientHistogram(hasTopInefficientHistogram);
			if (hasTopInefficientHistogram) {
				List<TopInefficientHistogram> topInefficientHistogram = helper.getTopInefficientHistogram();
				inefficientItem.setTopInefficeintHistogram(topInefficientHistogram);
				inefficientItem.setTotalTopInefficientHistograms(topInefficientHistogram.size());
			}

			boolean hasReferencesHistogram = helper.isInefficientCollectionReferencesHistogram(request);
			inefficientItem.setHasReferencesHistogram(hasReferencesHistogram);
			if (hasReferencesHistogram) {
				List<ReferenceChain> whoIsHoldingInefficientCollectionList = helper.buildWhoIsHoldingInefficientCollectionHistogram();
				inefficientItem.setWhoIsHolding(whoIsHoldingInefficientCollectionList);
				inefficientItem.setTotalWhoIsHoldingReferences(whoIsHoldingInefficientCollectionList.size());
			}

			inefficientItem.setHowToFix(Re.getRecommendations(ProblemType.INEFFICIENT_COLLECTIONS));

			paginationResponse.setStatus(Boolean.TRUE);
		} catch (Exception exception) {
			s_logger.error("Failed to get inefficient collection - " + ExceptionUtil.getDetails(exception));
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(exception.getMessage());
		}
		paginationResponse.setData(Arrays.asList(inefficientItem));
		return paginationResponse;
	}

	/**
	 * Same flow as getInefficientCollection, applied to hs.badObjArrays() and to the object-array
	 * helper calls.
	 */
	private PaginationResponse getInefficientObjectArray(HttpServletRequest request) {
		PaginationResponse paginationResponse = new PaginationResponse();
		InefficientItem inefficientItem = new InefficientItem();
		String totalCount;
		String inefficientCount;
		String wastedMemorySize;
		String wastedMemoryPercentage;
		try {
			boolean isDetected = helper.isIneffficiencyDetected(hs.badObjArrays());
			if (!isDetected) {
				paginationResponse.setStatus(Boolean.TRUE);
				paginationResponse.setData(Arrays.asList(inefficientItem));
				return paginationResponse;
			}
			inefficientItem.setDetected(isDetected);
			totalCount = helper.totalObjectArraysCount();
			inefficientItem.setTotalCount(totalCount);
			inefficientCount = helper.ineffficientObjectArraysCount();
			inefficientItem.setInefficientCount(inefficientCount);
			wastedMemorySize = BytesFormatter.toStringInputInBytes(hs.badObjArrays().ovhd);
			inefficientItem.setWastedMemorySize(wastedMemorySize);
			wastedMemoryPercentage = this.generator.f.percentText(hs.badObjArrays().ovhd);
			inefficientItem.setWastedMemoryPercentage(wastedMemoryPercentage);

			boolean hasTopInefficientHistogram = helper.hasTopHistogram(hs.badObjArrays());
			inefficientItem.setHasTopInefficientHistogram(hasTopInefficientHistogram);
			if (hasTopInefficientHistogram) {
				List<TopInefficientHistogram> topInefficientHistogram = helper.getTopInefficientObjectArrayHistogram();
				inefficientItem.setTopInefficeintHistogram(topInefficientHistogram);
				inefficientItem.setTotalTopInefficientHistograms(topInefficientHistogram.size());
			}

			boolean hasReferencesHistogram = helper.isInefficientObjectArraysReferencesHistogram(request);
			inefficientItem.setHasReferencesHistogram(hasReferencesHistogram);
			if (hasReferencesHistogram) {
				List<ReferenceChain> whoIsHoldingInefficientObjectArrayList = helper.buildWhoIsHoldingInefficientObjectArrayHistogram();
				inefficientItem.setWhoIsHolding(whoIsHoldingInefficientObjectArrayList);
				inefficientItem.setTotalWhoIsHoldingReferences(whoIsHoldingInefficientObjectArrayList.size());
			}

			inefficientItem.setHowToFix(Re.getRecommendations(ProblemType.INEFFICIENT_OBJ_ARRAYS));

			paginationResponse.setStatus(Boolean.TRUE);
		} catch (Exception exception) {
			s_logger.error("Failed to get inefficient object array - " + ExceptionUtil.getDetails(exception));
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(exception.getMessage());
		}
		paginationResponse.setData(Arrays.asList(inefficientItem));
		return paginationResponse;
	}

	/**
	 * Same flow as getInefficientCollection, applied to hs.badPrimitiveArrays() and to the
	 * primitive-array helper calls.
	 */
	private PaginationResponse getInefficientPrimitiveArray(HttpServletRequest request) {
		PaginationResponse paginationResponse = new PaginationResponse();
		InefficientItem inefficientItem = new InefficientItem();
		String totalCount;
		String inefficientCount;
		String wastedMemorySize;
		String wastedMemoryPercentage;
		try {
			boolean isDetected = helper.isIneffficiencyDetected(hs.badPrimitiveArrays());
			if (!isDetected) {
				paginationResponse.setStatus(Boolean.TRUE);
				paginationResponse.setData(Arrays.asList(inefficientItem));
				return paginationResponse;
			}
			inefficientItem.setDetected(isDetected);
			totalCount = helper.totalPrimitiveArraysCount();
			inefficientItem.setTotalCount(totalCount);
			inefficientCount = helper.ineffficientPrimitiveArraysCount();
			inefficientItem.setInefficientCount(inefficientCount);
			wastedMemorySize = BytesFormatter.toStringInputInBytes(hs.badPrimitiveArrays().ovhd);
			inefficientItem.setWastedMemorySize(wastedMemorySize);
			wastedMemoryPercentage = this.generator.f.percentText(hs.badPrimitiveArrays().ovhd);
			inefficientItem.setWastedMemoryPercentage(wastedMemoryPercentage);

			boolean hasTopInefficientHistogram = helper.hasTopHistogram(hs.badPrimitiveArrays());
			inefficientItem.setHasTopInefficientHistogram(hasTopInefficientHistogram);
			if (hasTopInefficientHistogram) {
				List<TopInefficientHistogram> topInefficientHistogram = helper.getTopInefficientPrimitiveArrayHistogram();
				inefficientItem.setTopInefficeintHistogram(topInefficientHistogram);
				inefficientItem.setTotalTopInefficientHistograms(topInefficientHistogram.size());
			}

			boolean hasReferencesHistogram = helper.isInefficientPrimitiveArraysReferencesHistogram(request);
			inefficientItem.setHasReferencesHistogram(hasReferencesHistogram);
			if (hasReferencesHistogram) {
				List<ReferenceChain> whoIsHoldingInefficientPrimitiveArrayList = helper.buildWhoIsHoldingInefficientPrimitiveArrayHistogram();
				inefficientItem.setWhoIsHolding(whoIsHoldingInefficientPrimitiveArrayList);
				inefficientItem.setTotalWhoIsHoldingReferences(whoIsHoldingInefficientPrimitiveArrayList.size());
			}

			inefficientItem.setHowToFix(Re.getRecommendations(ProblemType.INEFFICIENT_PRIMITIVE_ARRAYS));

			paginationResponse.setStatus(Boolean.TRUE);
		} catch (Exception exception) {
			s_logger.error("Failed to get inefficient object array - " + ExceptionUtil.getDetails(exception));
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(exception.getMessage());
		}
		paginationResponse.setData(Arrays.asList(inefficientItem));
		return paginationResponse;
	}

	/**
	 * Builds the object-header section. Once headers are detected, the per-object header size, the
	 * total header size and the top list are always filled, with no separate histogram flag.
	 */
	private PaginationResponse getObjectHeader() {
		PaginationResponse paginationResponse = new PaginationResponse();
		ObjectHeader objectHeader = new ObjectHeader();
		String objectHeaderSize;
		String allHeaderSize;
		List<TopObjectHeader> topObjectHeaders;
		try {
			boolean isDetected = helper.isObjectHeadersDetected();
			if (!isDetected) {
				paginationResponse.setStatus(Boolean.TRUE);
				paginationResponse.setData(Arrays.asList(objectHeader));
				return paginationResponse;
			}
			objectHeader.setDetected(isDetected);
			objectHeaderSize = helper.objectHeaderSize();
			objectHeader.setObjectHeaderSize(objectHeaderSize);
			allHeaderSize = helper.totalSizeOfObjectHeaders();
			objectHeader.setAllHeaderSize(allHeaderSize);
			topObjectHeaders = helper.getTopObjectHeaderHistogram();
			objectHeader.setTopHeaderObject(topObjectHeaders);
			// The total is the size of the returned list, so the helper must return a non-null
			// list when headers are detected.
			objectHeader.setTotalTopObjectHeaders(topObjectHeaders.size());
			objectHeader.setHowToFix(Re.getRecommendations(ProblemType.OBJECT_HEADERS));
			paginationResponse.setStatus(Boolean.TRUE);
		} catch (Exception exception) {
			s_logger.error("Failed to get object header - " + ExceptionUtil.getDetails(exception));
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(exception.getMessage());
		}
		paginationResponse.setData(Arrays.asList(objectHeader));
		return paginationResponse;
	}

	/**
	 * Builds the boxed-number section from hs.boxedNumbers(). It follows the duplicate sections: a
	 * count, the overhead as size and percentage, an optional top histogram, and request-dependent
	 * reference chains.
	 */
	private PaginationResponse getBoxedNumber(HttpServletRequest request) {
		PaginationResponse paginationResponse = new PaginationResponse();
		BoxedNumber boxedNumber = new BoxedNumber();
		String totalCount;
		String wastedMemorySize;
		String wastedMemoryPercentage;
		try {
			boolean isDetected = helper.isBoxedStatsDetected();
			if (!isDetected) {
				paginationResponse.setStatus(Boolean.TRUE);
				paginationResponse.setData(Arrays.asList(boxedNumber));
				return paginationResponse;
			}
			boxedNumber.setDetected(isDetected);
			totalCount = helper.totalBoxedObjects();
			boxedNumber.setTotalCount(totalCount);
			wastedMemorySize = BytesFormatter.toStringInputInBytes(hs.boxedNumbers().ovhd);
			boxedNumber.setWastedMemorySize(wastedMemorySize);
			wastedMemoryPercentage = this.generator.f.percentText(hs.boxedNumbers().ovhd);
			boxedNumber.setWastedMemoryPercentage(wastedMemoryPercentage);

			boolean hasTopBoxedNumbersHistogram = helper.isBoxedHistogram();
			boxedNumber.setHasTopHistogram(hasTopBoxedNumbersHistogram);
			if (hasTopBoxedNumbersHistogram) {
				List<TopBoxedNumberHistogram> topBoxedNumberHistogram = helper.getTopBoxedNumberHistogram();
				boxedNumber.setTopBoxedNumberHistogram(topBoxedNumberHistogram);
				boxedNumber.setTotalTopBoxedNumbers(topBoxedNumberHistogram.size());
			}

			boolean hasBoxedNumberReferenceHistogram = helper.isBoxedReferencesHistogram(request);
			boxedNumber.setHasReferencesHistogram(hasBoxedNumberReferenceHistogram);
			if (hasBoxedNumberReferenceHistogram) {
				List<ReferenceChain> whoIsHoldingBoxedNumberHistogram = helper.buildWhoIsHoldingBoxedNumbersHistogram();
				boxedNumber.setWhoIsHolding(whoIsHoldingBoxedNumberHistogram);
				boxedNumber.setTotalWhoIsHoldingReferences(whoIsHoldingBoxedNumberHistogram.size());
			}

			boxedNumber.setHowToFix(Re.getRecommendations(ProblemType.BOXED_NUMBERS));

			paginationResponse.setStatus(Boolean.TRUE);
		} catch (Exception exception) {
			s_logger.error("Failed to get boxed number - " + ExceptionUtil.getDetails(exception));
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(exception.getMessage());
		}
		paginationResponse.setData(Arrays.asList(boxedNumber));
		return paginationResponse;
	}

	/**
	 * Builds the finalization section from the first root in hs.unfinalizedObjRoots only. It
	 * reports that root's retained memory, the stack trace of its first heap GC root, and a
	 * reference list gathered by the helper.
	 */
	private PaginationResponse getFinalization() {
		PaginationResponse paginationResponse = new PaginationResponse();
		ObjectWaitingForFinalization objectWaitingForFinalization = new ObjectWaitingForFinalization();
		String size;
		String percentage;
		try {
			boolean isDetected = helper.isFinalizationDetected();
			if (!isDetected) {
				paginationResponse.setStatus(Boolean.TRUE);
				paginationResponse.setData(Arrays.asList(objectWaitingForFinalization));
				return paginationResponse;
			}
			objectWaitingForFinalization.setDetected(isDetected);
			// Assumes isFinalizationDetected implies a non-empty unfinalizedObjRoots. An empty
			// list throws IndexOutOfBoundsException, which the catch records as a failed section.
			ObjTreeNode.GCRoot root = hs.unfinalizedObjRoots.get(0);
			// Retained memory across all generations feeds both the size text and the percentage,
			// keeping the two in agreement.
			long retainedMem = root.getRetainedMemForAllGens();
			size = BytesFormatter.toStringInputInBytes(retainedMem);
			percentage = generator.f.percentText(retainedMem);
			objectWaitingForFinalization.setSize(size);
			objectWaitingForFinalization.setPercentage(percentage);
			HeapGCRoot firstHeapRoot = root.getFirstHeapGCRoot();
			objectWaitingForFinalization.setStacktrace(helper.getStacktrace(firstHeapRoot));
			List<ObjectWaitingForFinalization> refList = new ArrayList<>();
			// The helper appends to refList, measuring nodes with getRetainedMemForAllGens, and is
			// given MAX_RECUSSIVE_LENGTH as its limit.
			helper.getReferenceTree(root, refList, ObjTreeNode::getRetainedMemForAllGens, MAX_RECUSSIVE_LENGTH);
			// hasChildren and totalReferences both come from refList. For example, 3 appended
			// references give hasChildren true and a total of 3, and an empty list gives false and
			// 0.
			objectWaitingForFinalization.setHasChildren((refList.size() > 0));
			objectWaitingForFinalization.setReferences(refList);
			objectWaitingForFinalization.setTotalReferences(refList.size());
			objectWaitingForFinalization.setHowToFix(Re.getRecommendations(ProblemType.WAITING_FINALIZATION));
			paginationResponse.setStatus(Boolean.TRUE);
		} catch (Exception exception) {
			s_logger.error("Failed to get object waiting for finalization - " + ExceptionUtil.getDetails(exception));
			paginationResponse.setStatus(Boolean.FALSE);
			paginationResponse.setError(exception.getMessage());
		}
		paginationResponse.setData(Arrays.asList(objectWaitingForFinalization));
		return paginationResponse;
	}

	/**
	 * Wraps the helper's heap-settings string in a one-element list. On failure the list holds a
	 * single null with status FALSE, and, unlike the other sections, no error text is set.
	 */
	private PaginationResponse getHeapSettings() {
		PaginationResponse paginationResponse = new PaginationResponse();
		String heapSettings = null;
		try {
			heapSettings = helper.buildHeapSettings();
			paginationResponse.setStatus(Boolean.TRUE);
		} catch (Exception exception) {
			s_logger.error("Failed to get heap settings - " + ExceptionUtil.getDetails(exception));
			paginationResponse.setStatus(Boolean.FALSE);
		}
		paginationResponse.setData(Arrays.asList(heapSettings));
		return paginationResponse;
	}

}
