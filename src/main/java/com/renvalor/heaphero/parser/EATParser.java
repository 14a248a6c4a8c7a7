/*
 * Turns a heap dump file into an in-memory snapshot, saves the leak problems found in it as JSON,
 * and for callers that are not web requests also builds a full report from that snapshot. parse
 * builds the snapshot and passes it to writeEATProblemsToStorage. When asked, it then passes the
 * snapshot to buildAPIJSONResponse, which calls the section getters one after another. Each getter
 * asks for one section through a new HDGetReportDataServlet or HDAnalyzerImpl and falls back to a
 * default or empty value when that call throws. All steps share the one snapshot, so it has to
 * stay open until the last getter finishes. It is disposed in the finally of buildAPIJSONResponse
 * and again in the finally of parse.
 */
package com.renvalor.heaphero.parser;

import com.eat.api.EATApplication;
import com.eat.api.HDAnalyzer;
import com.eat.api.HDAnalyzerImpl;
import com.eat.model.common.Response;
import com.eat.model.directbytebuffer.DirectByteBuffer;
import com.eat.model.dominatortree.DominatorTreeData;
import com.eat.model.dominatortree.Grouping;
import com.eat.model.duplicateclass.ClassItem;
import com.eat.model.gcroot.GCRootData;
import com.eat.model.heapproblem.HeapProblem;
import com.eat.model.heapproblem.Problem;
import com.eat.model.histogram.HistogramData;
import com.eat.model.histogram.HistogramGroupType;
import com.eat.model.leaksuspect.LeakSuspect;
import com.eat.model.overview.HeapDetails;
import com.eat.model.systemproperties.SystemProperties;
import com.eat.model.topconsumer.TopConsumer;
import com.eat.model.unreachableobjects.UnreachableObject;
import com.eat.util.entity.PaginationRequest;
import com.google.gson.Gson;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.eat.DataTableRequest;
import com.renvalor.heaphero.entity.eat.EATResponse;
import com.renvalor.heaphero.entity.superpower.dominatortree.DominatorTreeByGroup;
import com.renvalor.heaphero.entity.superpower.histogram.HistogramByGroup;
import com.renvalor.heaphero.ui.HDGetReportDataServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.eclipse.mat.snapshot.ISnapshot;

/**
 * Holds no instance state apart from the static logger. Every helper creates its own servlet or
 * analyzer object on each call, so results pass between methods only through arguments and return
 * values.
 */
public class EATParser {

	protected static final Logger s_logger = LogManager.getLogger(EATParser.class);

	/**
	 * Returns an EATResponse with status false and a fixed apology message when the snapshot is
	 * null or anything throws. Otherwise the status is true and the problem count is set. Full
	 * report sections are filled only when isWebRequest is false.
	 */
	public EATResponse parse(String filePath, boolean isWebRequest, HDMetaData hdMetaData, HttpServletRequest request) {
		EATResponse eatResponse = new EATResponse();
		ISnapshot snapshot = null;
		EATApplication application = new EATApplication();
		try {
			s_logger.info("EAT parsing has been started for " + filePath);
			// This platform setup runs before getSnapshot, and the snapshot is built only after
			// it.
			Platform.initfakeOsgi();
			s_logger.info("Building EAT snapshot...");
			snapshot = application.getSnapshot(filePath, Boolean.FALSE);
			s_logger.info("EAT parsing completed for - " + filePath);
			// Returning here still runs the finally block, so disposeSnapshot is reached with a
			// null snapshot on this path.
			if (snapshot == null) {
				s_logger.info("EAT snapshot is not valid - " + snapshot);
				eatResponse.setMessage("Sorry! Failed to parse heap dump.");
				eatResponse.setStatus(Boolean.FALSE);
				return eatResponse;
			}
			HeapProblem heapProblem = writeEATProblemsToStorage(snapshot, hdMetaData, request);
			// Web requests get only the status and the problem count. The full set of report
			// sections is built only for REST API callers.
			if (!isWebRequest) {
				s_logger.info("Building EAT JSON response for REST API");
				buildAPIJSONResponse(snapshot, eatResponse, heapProblem);
			}
			eatResponse.setProblemCount(heapProblem.getLeakProblems().size());
			eatResponse.setStatus(Boolean.TRUE);
		} catch (Exception e) {
			s_logger.error("Failed to parse HD file using EAT parser - " + ExceptionUtil.getDetails(e));
			eatResponse.setMessage("Sorry! Failed to parse heap dump.");
			eatResponse.setStatus(Boolean.FALSE);
			return eatResponse;
		} finally {
			// Runs on every path, including both early returns, so the snapshot is released
			// however parse ends.
			application.disposeSnapshot(snapshot);
			snapshot = null;
		}
		return eatResponse;
	}

	/**
	 * Asks the analyzer for problems, turns the leak problem list into JSON with Gson, and writes
	 * it as hd-eat-problem.json through StoreMan. Exceptions are logged and not rethrown, so a
	 * storage failure does not fail the parse, and the HeapProblem is still returned. If
	 * getProblems itself throws, the method returns null.
	 */
	private HeapProblem writeEATProblemsToStorage(ISnapshot snapshot, HDMetaData hdMetaData,
			HttpServletRequest request) {
		HeapProblem heapProblem = null;
		try {
			HDAnalyzer hdAnalyzer = new HDAnalyzerImpl();
			Response<HeapProblem> heapProblemResponse = hdAnalyzer.getProblems(snapshot, 0L);
			heapProblem = heapProblemResponse.getResult();
			List<Problem> leakProblems = heapProblem != null ? heapProblem.getLeakProblems() : null;
			// With no leak problem list nothing is written, and the HeapProblem, which may be
			// null, goes back to parse unchanged.
			if (leakProblems == null) {
				return heapProblem;
			}
			String str = new Gson().toJson(leakProblems);
			InputStream is = new ByteArrayInputStream(str.getBytes(StandardCharsets.UTF_8));
			StoreMan storeMan = StoreMan.getInstance(request);
			// The remote folder is used when StoreMan reports remote storage, and the local folder
			// otherwise.
			String problemFilePath = storeMan.isRemoteStorage() ? hdMetaData.getS3EATFolderPath()
					: hdMetaData.getLocalEATFolderPath();
			// The file name is appended with no separator, so the folder path must already end
			// with one. A folder of "eat/" gives "eat/hd-eat-problem.json".
			problemFilePath += "hd-eat-problem.json";
			storeMan.create(problemFilePath, is);

		} catch (Exception e) {
			s_logger.error("Failed to write EAT problems to storage - " + ExceptionUtil.getDetails(e));
		}
		return heapProblem;
	}

	/**
	 * Fills the response sections in a fixed order. Each getter catches its own exceptions, so one
	 * failing section keeps its default and the later sections still run. The outer catch only
	 * sees failures outside the getters. The finally disposes the snapshot, so the snapshot cannot
	 * be used after this method returns.
	 */
	private void buildAPIJSONResponse(ISnapshot snapshot, EATResponse response, HeapProblem heapProblem) {
		try {
			// Problems are copied only when the analyzer returned a HeapProblem. Otherwise the
			// response keeps whatever problems value it already had.
			if (heapProblem != null) {
				response.setProblems(heapProblem.getLeakProblems());
			}

			HeapDetails overview = this.getOverview(snapshot, Boolean.TRUE);
			response.setOverview(overview);

			UnreachableObject unreachableObject = this.getUnreachableObjects(snapshot, Boolean.TRUE);
			response.setUnreachableObjects(unreachableObject);

			TopConsumer topConsumer = this.getTopConsumer(snapshot, Boolean.TRUE);
			response.setLargeObjects(topConsumer);

			LeakSuspect leakSuspect = this.getLeakSuspect(snapshot, Boolean.TRUE);
			response.setLeakSuspects(leakSuspect);

			List<HistogramByGroup> histograms = this.getHistogramsByGroup(snapshot, Boolean.TRUE);
			response.setHistograms(histograms);

			List<GCRootData> gcRoot = this.getGCRoots(snapshot, Boolean.TRUE);
			response.setGcRoots(gcRoot);

			List<DominatorTreeByGroup> dominatorTree = this.getDominatorTreeByGroup(snapshot, Boolean.TRUE);
			response.setDominatorTrees(dominatorTree);

			List<ClassItem> duplicateClasses = this.getDuplicateClasses(snapshot, Boolean.TRUE);
			response.setDuplicateClasses(duplicateClasses);

			com.eat.model.classloaders.ClassLoader classLoaders = this.getClassLoaders(snapshot, Boolean.TRUE);
			response.setClassLoaders(classLoaders);

			DirectByteBuffer directByteBuffer = this.getDirectByteBuffer(snapshot, Boolean.TRUE);
			response.setDirectByteBuffers(directByteBuffer);

			SystemProperties systemProperties = this.getSystemProperties(snapshot, Boolean.TRUE);
			response.setSystemProperties(systemProperties);
		} catch (Exception e) {
			s_logger.error("Failed to build Troubleshoot Report (EAT) API response - " + ExceptionUtil.getDetails(e));
		} finally {
			EATApplication application = new EATApplication();
			application.disposeSnapshot(snapshot);
		}
	}

	/**
	 * Starts from an empty HeapDetails, so a failed call gives an empty object rather than null.
	 * On success the value is whatever getResult returns.
	 */
	private HeapDetails getOverview(ISnapshot snapshot, boolean isAPIRequest) {
		HeapDetails overview = new HeapDetails();
		try {
			final HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			@SuppressWarnings("unchecked")
			final Response<HeapDetails> overviewData = (Response<HeapDetails>) hdGetReportDataServlet
					.getOverview(snapshot, isAPIRequest);
			overview = overviewData.getResult();
		} catch (Exception e) {
			s_logger.error("API: Failed to get overview - " + ExceptionUtil.getDetails(e));
		}
		return overview;
	}

	private UnreachableObject getUnreachableObjects(ISnapshot snapshot, boolean isAPIRequest) {
		UnreachableObject unreachableObject = new UnreachableObject();
		try {
			// Asks for page 1 with a page size of 10, so only the first ten rows of unreachable
			// objects reach the response.
			final DataTableRequest dataTableRequest = new DataTableRequest();
			dataTableRequest.setPageSize(10);
			dataTableRequest.setPageNumber(1);

			final HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			final Response<UnreachableObject> unreachableObjectData = (Response<UnreachableObject>) hdGetReportDataServlet
					.getUnreachableObjects(snapshot, isAPIRequest, dataTableRequest);
			unreachableObject = unreachableObjectData.getResult();
		} catch (Exception e) {
			s_logger.error("API: Failed to get data for unreachable objects - " + ExceptionUtil.getDetails(e));
		}
		return unreachableObject;
	}

	/**
	 * Follows the same first-page, ten-row pattern as getUnreachableObjects. A new empty
	 * TopConsumer is returned if the servlet call throws.
	 */
	private TopConsumer getTopConsumer(ISnapshot snapshot, boolean isAPIRequest) {
		TopConsumer topConsumer = new TopConsumer();
		try {
			final DataTableRequest dataTableReuqest = new DataTableRequest();
			dataTableReuqest.setPageSize(10);
			dataTableReuqest.setPageNumber(1);

			final HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			final Response<TopConsumer> topConsumerData = (Response<TopConsumer>) hdGetReportDataServlet
					.getTopConsumer(snapshot, isAPIRequest, dataTableReuqest);
			topConsumer = topConsumerData.getResult();
		} catch (Exception e) {
			s_logger.error("API: Failed to get top consumer - " + ExceptionUtil.getDetails(e));
		}
		return topConsumer;
	}

	/**
	 * Returns the servlet's leak suspect result, or an empty LeakSuspect on failure. Unlike the
	 * other getters, it logs the failure at info level.
	 */
	@SuppressWarnings("unchecked")
	private LeakSuspect getLeakSuspect(ISnapshot snapshot, boolean isAPIRequest) {
		LeakSuspect leakSuspect = new LeakSuspect();
		try {
			final HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			final Response<LeakSuspect> leakSuspectData = (Response<LeakSuspect>) hdGetReportDataServlet
					.getLeakSuspect(snapshot, isAPIRequest);
			leakSuspect = leakSuspectData.getResult();
		} catch (Exception e) {
			s_logger.info("API: Failed to get leak suspect - " + ExceptionUtil.getDetails(e));
		}
		return leakSuspect;
	}

	/**
	 * Builds one HistogramByGroup for each HistogramGroupType value, and fills only the list field
	 * that matches that value. With the four values in the switch, the result holds four entries,
	 * each with a single list set. Any enum value the switch does not handle would add an entry
	 * with no list set.
	 */
	@SuppressWarnings("unchecked")
	private List<HistogramByGroup> getHistogramsByGroup(ISnapshot snapshot, boolean isAPIRequest) {
		List<HistogramByGroup> histograms = new ArrayList<>();
		try {
			// This one request object is reused for every group. Only groupBy changes between
			// iterations, so page, size and rootNode stay the same for all groups.
			final DataTableRequest dataTableReuqest = new DataTableRequest();
			dataTableReuqest.setPageSize(10);
			dataTableReuqest.setPageNumber(1);
			dataTableReuqest.setRootNode(Boolean.TRUE);

			for (HistogramGroupType group : HistogramGroupType.values()) {
				HistogramByGroup groupByHistogram = new HistogramByGroup();
				dataTableReuqest.setGroupBy(group.name());
				HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
				// Only the first page is requested.
				@SuppressWarnings("rawtypes")
				Response<HistogramData> histoResponse = (Response) hdGetReportDataServlet.getHistogram(snapshot, Boolean.TRUE,
						dataTableReuqest);
				// If a later group throws, the groups already added stay in the list and the rest
				// are missing from it. The caller only sees the log line.
				List<HistogramData> histogramData = histoResponse.getResults();

				switch (group) {
				case BY_CLASS:
					groupByHistogram.setGroupByClass(histogramData);
					break;
				case BY_CLASSLOADER:
					groupByHistogram.setGroupByClassloader(histogramData);
					break;
				case BY_SUPERCLASS:
					groupByHistogram.setGroupBySuperClass(histogramData);
					break;
				case BY_PACKAGE:
					groupByHistogram.setGroupByPackage(histogramData);
					break;
				}

				// Each entry is added after its switch, so the list order follows
				// HistogramGroupType.values().
				histograms.add(groupByHistogram);
			}
		} catch (Exception e) {
			s_logger.error("API: Failed to get the histograms by group - " + ExceptionUtil.getDetails(e));
		}
		return histograms;
	}

	/**
	 * Asks for the first ten rows with type "root" and returns the list from getResults. If the
	 * call fails, an empty list is returned.
	 */
	private List<GCRootData> getGCRoots(ISnapshot snapshot, boolean isAPIRequest) {
		List<GCRootData> gcRoots = new ArrayList<>();
		try {
			final DataTableRequest dataTableReuqest = new DataTableRequest();
			dataTableReuqest.setPageSize(10);
			dataTableReuqest.setPageNumber(1);
			dataTableReuqest.setType("root");

			final HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			// Only the first page is requested.
			final Response<GCRootData> gcRootData = (Response<GCRootData>) hdGetReportDataServlet.getGCRoots(snapshot,
					isAPIRequest, dataTableReuqest);
			gcRoots = gcRootData.getResults();
		} catch (Exception e) {
			s_logger.error("API: Failed to get the GC roots - " + ExceptionUtil.getDetails(e));
		}
		return gcRoots;
	}

	/**
	 * Follows the same loop as the histogram method, but over Grouping values: NONE, BY_CLASS,
	 * BY_CLASSLOADER and BY_PACKAGE each fill their own field in a separate DominatorTreeByGroup.
	 */
	@SuppressWarnings("unchecked")
	private List<DominatorTreeByGroup> getDominatorTreeByGroup(ISnapshot snapshot, boolean isAPIRequest) {
		List<DominatorTreeByGroup> dominatorTree = new ArrayList<>();
		try {
			final DataTableRequest dataTableRequest = new DataTableRequest();
			dataTableRequest.setPageSize(10);
			dataTableRequest.setPageNumber(1);
			dataTableRequest.setRootNode(Boolean.TRUE);

			for (Grouping group : Grouping.values()) {
				DominatorTreeByGroup dominatorTreeByGroup = new DominatorTreeByGroup();
				// The shared request only has its groupBy overwritten here, so each iteration asks
				// for page 1 of ten root-node rows for the current grouping.
				dataTableRequest.setGroupBy(group.name());
				HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
				// Only the first page is requested.
				@SuppressWarnings("rawtypes")
				Response<? extends DominatorTreeData> dominatorTreeResponse = (Response) hdGetReportDataServlet.getDominatorTree(snapshot, isAPIRequest,
						dataTableRequest);
				// The wildcard response is cast to a plain DominatorTreeData list so it fits the
				// setters. Each grouping's items end up in their own entry.
				List<DominatorTreeData> items = (List<DominatorTreeData>) dominatorTreeResponse.getResults();

				switch (group) {
				case NONE:
					dominatorTreeByGroup.setGroupByNone(items);
					break;
				case BY_CLASS:
					dominatorTreeByGroup.setGroupByClass(items);
					break;
				case BY_CLASSLOADER:
					dominatorTreeByGroup.setGroupByClassloader(items);
					break;
				case BY_PACKAGE:
					dominatorTreeByGroup.setGroupByPackage(items);
					break;
				}

				// An exception partway through the loop keeps the entries already added. The
				// entries for the remaining groupings are missing from the result.
				dominatorTree.add(dominatorTreeByGroup);
			}
		} catch (Exception e) {
			s_logger.error("API: Failed to get the dominator tree by group - " + ExceptionUtil.getDetails(e));
		}
		return dominatorTree;
	}

	/**
	 * Unlike the other sections, this calls HDAnalyzerImpl directly with a PaginationRequest, not
	 * through the servlet with a DataTableRequest. If it fails, an empty list is returned.
	 */
	private List<ClassItem> getDuplicateClasses(ISnapshot snapshot, boolean isAPIRequest) {
		List<ClassItem> duplicateClasses = new ArrayList<>();
		try {
			final PaginationRequest paginationRequest = new PaginationRequest(1, 10, null, null, null);
			HDAnalyzer analyzer = new HDAnalyzerImpl();
			@SuppressWarnings("unchecked")
			final Response<ClassItem> duplicateClassResponse = (Response<ClassItem>) analyzer
					.getDuplicateClasses(snapshot, paginationRequest);
			duplicateClasses = duplicateClassResponse.getResults();
		} catch (Exception e) {
			s_logger.error("API: Failed to get duplicate classes - " + ExceptionUtil.getDetails(e));
		}
		return duplicateClasses;
	}

	/**
	 * Requests the first ten rows with type "class". The fully qualified name keeps this model
	 * type separate from java.lang.ClassLoader.
	 */
	private com.eat.model.classloaders.ClassLoader getClassLoaders(ISnapshot snapshot, boolean isAPIRequest) {
		com.eat.model.classloaders.ClassLoader classLoader = new com.eat.model.classloaders.ClassLoader();
		try {
			final DataTableRequest dataTableRequest = new DataTableRequest();
			dataTableRequest.setPageSize(10);
			dataTableRequest.setPageNumber(1);
			dataTableRequest.setType("class");

			final HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			final Response<com.eat.model.classloaders.ClassLoader> classLoaderResponse = (Response<com.eat.model.classloaders.ClassLoader>) hdGetReportDataServlet
					.getClassloader(snapshot, isAPIRequest, dataTableRequest);
			classLoader = classLoaderResponse.getResult();
		} catch (Exception e) {
			s_logger.error("API: Failed to get class loaders - " + ExceptionUtil.getDetails(e));
		}
		return classLoader;
	}

	/**
	 * Requests page 1 of ten direct byte buffer rows. A new empty DirectByteBuffer is returned if
	 * the servlet call throws.
	 */
	private DirectByteBuffer getDirectByteBuffer(ISnapshot snapshot, boolean isAPIRequest) {
		DirectByteBuffer directByteBuffer = new DirectByteBuffer();
		try {
			final DataTableRequest dataTableRequest = new DataTableRequest();
			dataTableRequest.setPageSize(10);
			dataTableRequest.setPageNumber(1);

			final HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			final Response<DirectByteBuffer> dbbResponse = (Response<DirectByteBuffer>) hdGetReportDataServlet
					.getDirectByteBuffer(snapshot, isAPIRequest, dataTableRequest);
			directByteBuffer = dbbResponse.getResult();
		} catch (Exception e) {
			s_logger.error("API: Failed to get direct byte buffer - " + ExceptionUtil.getDetails(e));
		}
		return directByteBuffer;
	}

	/**
	 * Builds no page request, since the servlet call takes only the snapshot and the flag. If it
	 * fails, an empty SystemProperties is returned.
	 */
	@SuppressWarnings("unchecked")
	private SystemProperties getSystemProperties(ISnapshot snapshot, boolean isAPIRequest) {
		SystemProperties sysProperties = new SystemProperties();
		try {
			final HDGetReportDataServlet hdGetReportDataServlet = new HDGetReportDataServlet();
			final Response<SystemProperties> sysResponse = (Response<SystemProperties>) hdGetReportDataServlet
					.getSystemProperties(snapshot, isAPIRequest);
			sysProperties = sysResponse.getResult();
		} catch (Exception e) {
			s_logger.error("API: Failed to get system properties - " + ExceptionUtil.getDetails(e));
		}
		return sysProperties;
	}

}
