/*
 * Turns a HeapStats heap-dump analysis into a HeapHeroJSONResponse summary.
 * buildSuperPowerResponse wraps the stats in one HeapHTMLBuilders and passes that same instance to
 * every section builder. Each builder reads preformatted counts from its statsHB, raw byte figures
 * from its hs and percentage formatting from its generator. The section builders catch their own
 * exceptions, log them and return a partial object, an empty one or null, so a failing section
 * does not remove the others from the response. Ranked sections keep at most the first five
 * records of the list the stats code hands them.
 */
package com.renvalor.heaphero.api;

import com.renvalor.diamondgc.reporter.BytesFormatter;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.heaphero.api.pojo.BoxedNumbersSummary;
import com.renvalor.heaphero.api.pojo.DuplicatesSummary;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.api.pojo.InefficientEntity;
import com.renvalor.heaphero.api.pojo.InefficientSummary;
import com.renvalor.heaphero.api.pojo.ObjectHeader;
import com.renvalor.heaphero.api.pojo.ObjectType;
import com.renvalor.heaphero.api.pojo.ObjectsHeaderSummary;
import com.renvalor.heaphero.api.pojo.ObjectsWaitingFinalization;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.reporter.HeapHTMLBuilders;
import com.renvalor.heaphero.reporter.LargeObjectsHTMLBuilder;
import com.renvalor.heaphero.reporter.ObjectTreeHTMLBuilder;
import com.renvalor.heaphero.reporter.OnewayReferenceChainHTMLBuilder;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.StringReader;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.BoxedNumStats;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupObject;
import com.renvalor.heaphero.superpower.stats.DupStringStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.support.ObjTreeNode;
import com.renvalor.heaphero.superpower.util.MiscUtils;
import com.renvalor.util.ExceptionUtil;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsonBuilderSuper
{

	private static final Logger s_logger = LogManager.getLogger(JsonBuilderSuper.class);
	/**
	 * Formats counts with US grouping whatever the server locale is, so 1234567 becomes
	 * "1,234,567"; it is shared by every builder for instance counts.
	 */
	private static NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);

	/**
	 * Runs every section builder against one HeapHTMLBuilders and collects the results in a fresh
	 * response. The graph URL and the final object are produced by HeapHeroAPIServlet. This method
	 * has no try block, so a failure in the statsHB calls or in the wasted-memory split reaches
	 * the caller instead of being logged.
	 */
	public static Object buildSuperPowerResponse(HeapStats hs, HttpServletRequest request, HDMetaData metaData, AcceptType acceptType, String shareURLPrefix)
	{
		HeapHTMLBuilders heapHtmlBuilder = new HeapHTMLBuilders(hs);

		HeapHeroJSONResponse response = new HeapHeroJSONResponse();

		String totalSize = heapHtmlBuilder.statsHB.heapSize();
		String objectCount = heapHtmlBuilder.statsHB.objectCount();
		String classCount = heapHtmlBuilder.statsHB.classCount();
		String wastedMemory =  heapHtmlBuilder.statsHB.wastedMemory();

		// The wasted-memory text is split on spaces. The first token is the size, and the second,
		// with any brackets, parentheses or braces removed by the regex, is the percentage, so
		// "10mb (5%)" gives "10mb" and "5%". A string with no space makes index 1 throw out of
		// this method.
		String wastedMemorySize = wastedMemory.split(" ")[0];
		String wastedMemoryPercentage = wastedMemory.split(" ")[1].replaceAll("[\\[\\](){}]","");

		response.setTotalSize(totalSize);
		response.setObjectCount(objectCount);
		response.setClassCount(classCount);
		// Unlike the other counts, the thread count is sent as a number, or null when it is
		// unavailable or unparsable.
		response.setThreadCount(getThreadCount(heapHtmlBuilder));
		response.setWastedMemorySize(wastedMemorySize);
		response.setWastedMemoryPercentage(wastedMemoryPercentage);
		response.setLargeClasses(buildLargeClass(heapHtmlBuilder));
		response.setLargeObjects(buildLargeObjects(heapHtmlBuilder));
		response.setObjectsHeaderSummary(buildObjectsHeaderSummary(heapHtmlBuilder));
		response.setDuplicateStringsSummary(buildDuplicatesStringSummary(heapHtmlBuilder));
		response.setDuplicateObjectsSummary(buildDuplicatesObjectSummary(heapHtmlBuilder));
		response.setInefficientCollectionsSummary(buildInefficienctCollectionsSummary(heapHtmlBuilder));
		response.setInefficienctObjectArraysSummary(buildInefficienctObjectSummary(heapHtmlBuilder));
		response.setInefficientPrimitiveArraysSummary(buildInefficienctPrimitiveArraysSummary(heapHtmlBuilder));
		response.setBoxedNumbersSummary(buildBoxedNumbersSummary(heapHtmlBuilder));
		response.setDuplicatePrimitveArraysSummary(buildDuplicatesPrimitiveArraysSummary(heapHtmlBuilder));
		response.setObjectsWaitingFinalization(buildObjectsWaitingFinalization(heapHtmlBuilder));
		// The recommendation text from statsHB is passed through as is, with no reformatting here.
		response.setHeapSizeRecommendation(heapHtmlBuilder.statsHB.heapSizeConfig());
		response.setGraphURL(HeapHeroAPIServlet.buildGraphURL(request, shareURLPrefix, metaData));
		// The filled response, the requested accept type and the request go to HeapHeroAPIServlet,
		// and whatever it builds is returned unchanged.
		return HeapHeroAPIServlet.buildResponseObject(acceptType, response, request);

	}

	/**
	 * Converts the formatted thread count to an Integer. "n/a" in any letter case gives null. A
	 * plain number is parsed directly. On NumberFormatException the commas are stripped and
	 * parsing is retried, so "1,024" gives 1024. Any other failure, including a null string or
	 * text that is still not numeric, is logged and yields null. threadCount() is called again on
	 * each path rather than being cached.
	 */
	public static Integer getThreadCount(HeapHTMLBuilders heapHtmlBuilder) {
		try {
			try {
				return heapHtmlBuilder.statsHB.threadCount().equalsIgnoreCase("n/a") ? null : Integer.parseInt(heapHtmlBuilder.statsHB.threadCount());
			} catch (NumberFormatException e) {
				String threadCountString = heapHtmlBuilder.statsHB.threadCount();
				threadCountString = threadCountString.replaceAll(",", "");
				return Integer.parseInt(threadCountString);
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute Thread Count: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Lists up to five classes from the list that sortedByClassStatsMetrics returns for the
	 * inclusive-size metric and the minReportedSize threshold. Each Entity carries the class name,
	 * its percentage of the heap, the formatted size and the grouped instance count. If an
	 * exception occurs, the entries added so far are still returned.
	 */
	public static List<Entity> buildLargeClass(HeapHTMLBuilders heapHtmlBuilder)
	{
		List<Entity> entity = new ArrayList<>();
		int i = 0;
		try
		{
			// The lambda chooses totalImplInclusiveSize as the metric. The same value is read
			// again below for the percentage and the size, so the column shown matches the one the
			// list was ranked by.
			List<ClassStats> classesBySize = heapHtmlBuilder.hs.objHistogram().sortedByClassStatsMetrics
							(heapHtmlBuilder.generator.minReportedSize, cs -> cs.totalImplInclusiveSize.get());
				for(ClassStats cs : classesBySize)
				{
					// The loop keeps counting past five without adding anything, so only the first
					// five list positions are reported.
					if (i < 5)
					{
						entity.add(new Entity(cs.clazz.humanFriendlyName, String.valueOf(heapHtmlBuilder.generator.f.percentDouble(cs.totalImplInclusiveSize.get())), BytesFormatter.toStringInputInBytes(cs.totalImplInclusiveSize.get()), nf.format(cs.numInstances)));
					}
					i++;
				}
		}
		catch (Exception e)
		{
			s_logger.error("Failed to buildLargeClass: " + ExceptionUtil.getDetails(e));
		}
		return entity;
	}

	/**
	 * Reports up to five aggregated GC roots in the order of hs.sortedAggrRoots, with retained
	 * memory counted across all generations. A root flagged by LargeObjectsHTMLBuilder as a leak
	 * suspect gets a problem text, and any other root gets null.
	 */
	public static List<ObjectType> buildLargeObjects(HeapHTMLBuilders heapHtmlBuilder)
	{
		List<ObjectType> objectTypes = new ArrayList<>();
		int i = 0;
		try
		{
			for (ObjTreeNode.GCRoot root : heapHtmlBuilder.hs.sortedAggrRoots)
			{
				if (i < 5)
				{
					String objectName = ObjectTreeHTMLBuilder.getRootNameString(root, heapHtmlBuilder.hs,heapHtmlBuilder.generator);
					// The root name comes back as HTML. plough is given the opening marker, its
					// length of 22 characters and the closing tag, the same pattern used for every
					// HTML-formatted name in this class.
					String formattedObjectName = ParserUtil.plough(objectName,"<font class=\"ClsName\">",22, "</font>");
					long retainedMem = root.getRetainedMemForAllGens();
					String size = BytesFormatter.toStringInputInBytes(retainedMem);
					// percentDouble returns a double; it is narrowed to float because ObjectType
					// takes the percentage in that form.
					float percentage = (float) heapHtmlBuilder.generator.f.percentDouble(retainedMem);
					String problem = LargeObjectsHTMLBuilder.isMemoryLeakSuspect(root, heapHtmlBuilder.hs,heapHtmlBuilder.generator) ?
									"Object might be causing memory leak." : null;
					objectTypes.add(new ObjectType(formattedObjectName, percentage, size, problem));
				}
				i++;
			}
		}
		catch (Exception e)
		{
			s_logger.error("Failed to buildLargeObjects: " + ExceptionUtil.getDetails(e));
		}
		return objectTypes;
	}

	/**
	 * Returns an ObjectsHeaderSummary in every case. When headers are not detected it stays empty.
	 * If an exception occurs after the totals are set, the summary keeps those totals but never
	 * receives its per-class list, because that list is attached only after the loop.
	 */
	public static ObjectsHeaderSummary buildObjectsHeaderSummary(HeapHTMLBuilders heapHtmlBuilder)
	{
		ObjectsHeaderSummary objectsHeaderSummary = new ObjectsHeaderSummary();
		int i = 0;
		try
		{
			List<ObjectHeader> objectHeader = new ArrayList<>();
			if (heapHtmlBuilder.statsHB.isObjectHeadersDetected())
			{
				int perObjOvhd = heapHtmlBuilder.hs.fixedPerObjectOvhd();
				// The total header cost is the fixed per-object overhead times the number of
				// objects. For example, 12 bytes × 1,000,000 objects = 12,000,000 bytes, which is
				// then formatted as a size and as a share of the heap.
				long totalOvhd = perObjOvhd * heapHtmlBuilder.hs.numAllObjs();

				String objectHeaderSizeBytes = heapHtmlBuilder.statsHB.objectHeaderSize();
				String allHeadersSizeBytes = BytesFormatter.toStringInputInBytes(totalOvhd);
				String allHeadersSizePercentage = heapHtmlBuilder.generator.f.percentText(totalOvhd);

				objectsHeaderSummary.setObjectHeaderSize(objectHeaderSizeBytes);
				objectsHeaderSummary.setAllHeadersSize(allHeadersSizeBytes);
				objectsHeaderSummary.setAllHeadersPercentage(allHeadersSizePercentage);
				// Classes are ranked by instance count times hs.objHeaderSize, with the count
				// widened to long before multiplying. The per-class figures therefore use
				// objHeaderSize, while the heap-wide total above uses fixedPerObjectOvhd.
				List<ClassStats> classesByHeaderSize = heapHtmlBuilder.hs.objHistogram().
								sortedByClassStatsMetrics(heapHtmlBuilder.generator.minReportedSize, cs -> (long) cs.numInstances * heapHtmlBuilder.hs.objHeaderSize);

				for(ClassStats cs : classesByHeaderSize)
				{
					if (i < 5)
					{
						// This recomputes the ranking metric for the row. For example, 50,000
						// instances × 16 bytes = 800,000 bytes, shown both as a size and as a heap
						// percentage.
						long objHeadersSize = (long) cs.numInstances * heapHtmlBuilder.hs.objHeaderSize;
						String className = cs.clazz.humanFriendlyName;
						String percentage = heapHtmlBuilder.generator.f.percentText(objHeadersSize);
						String totalHeaderSize = BytesFormatter.toStringInputInBytes(objHeadersSize);
						long avgObjectSize = cs.avgObjSize();
						String instances = nf.format(cs.numInstances);
						objectHeader.add(new ObjectHeader(className,percentage,totalHeaderSize,avgObjectSize,instances));
					}
					i++;
				}
				objectsHeaderSummary.setObjectsHeader(objectHeader);
			}
		}
		catch (Exception e)
		{
			s_logger.error("Failed to buildObjectsHeaderSummary: " + ExceptionUtil.getDetails(e));
		}
		return objectsHeaderSummary;
	}

	/**
	 * Returns an empty DuplicatesSummary when no duplicate strings are detected. Otherwise the
	 * totals are always set. The per-string list is filled only when the duplicate-strings
	 * histogram check passes, and stays empty otherwise.
	 */
	public static DuplicatesSummary buildDuplicatesStringSummary(HeapHTMLBuilders heapHtmlBuilder)
	{
		DuplicatesSummary duplicateStringSummary = new DuplicatesSummary();
		int i = 0;
		try
		{
			if (heapHtmlBuilder.statsHB.isDuplicateStringsDetected())
			{
				List<Entity> duplicates = new ArrayList<>();

				String totalStrings = heapHtmlBuilder.statsHB.totalStrings();
				String uniqueStrings = heapHtmlBuilder.statsHB.uniqueStrings();
				String totalDuplicateStringsSize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.dupStrings.dupStringsOvhd);
				String totalDuplicateStringsPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.dupStrings.dupStringsOvhd);

				duplicateStringSummary.setTotalCount(totalStrings);
				duplicateStringSummary.setUniqueCount(uniqueStrings);
				duplicateStringSummary.setWastedMemorySize(totalDuplicateStringsSize);
				duplicateStringSummary.setWastedMemoryPercentage(totalDuplicateStringsPercentage);
				if (heapHtmlBuilder.duplicateStringHB.isDuplicateStringsHistogram())
				{
					List<DupStringStats.DupString> topDupStrings = new ArrayList<>();
					// filterTopDupObjects fills topDupStrings from the full duplicate-string
					// table. Only the first five of its result are turned into entries.
					heapHtmlBuilder.generator.filterTopDupObjects(heapHtmlBuilder.hs.dupStrings.dupStrings, topDupStrings);
					Heap heap = heapHtmlBuilder.hs.heap;
					StringReader stringReader = heap.stringReader;
					for (DupStringStats.DupString dupStr : topDupStrings)
					{
						if (i < 5)
						{
							// The string's content is read from the heap through its object-table
							// index. It is then escaped, quoted and wrapped by strLit before the
							// markup is removed.
							String duplicateString = heapHtmlBuilder.generator.f.strLit(MiscUtils.escapeSpecialsAndAddQuotes(
											stringReader.readString(heap.getObjectForObjTableIdx(dupStr.objIdxInObjTable)), 140));
							// The opening and closing markers here include the quote characters,
							// so the quotes added above are matched along with the tag. The 22 is
							// the opening marker's length with its quote.
							String formattedString = ParserUtil.plough(duplicateString, "<font class=\"StrLit\">\"",22, "\"</font>");
							String waste = BytesFormatter.toStringInputInBytes(dupStr.ovhd);
							String wastePercentage = heapHtmlBuilder.generator.f.percentText(dupStr.ovhd);
							String instanceCount = nf.format(dupStr.nInstances);
							duplicates.add(new Entity(formattedString, wastePercentage, waste, instanceCount));
						}
						i++;
					}
				}
				duplicateStringSummary.setDuplicates(duplicates);
			}
		}
		catch (Exception e)
		{
			s_logger.error("Failed to buildDuplicatesStringSummary: " + ExceptionUtil.getDetails(e));
		}
		return duplicateStringSummary;
	}

	/**
	 * Returns an empty summary when no duplicate objects are detected. Unlike the string summary,
	 * it sets no unique count, and it does not check a histogram before listing the top five
	 * duplicates.
	 */
	public static DuplicatesSummary buildDuplicatesObjectSummary(HeapHTMLBuilders heapHtmlBuilder)
	{
		DuplicatesSummary duplicateObjectSummary = new DuplicatesSummary();
		int i = 0;
		try
		{
			if (heapHtmlBuilder.statsHB.isDuplicateObjectsDetected())
			{
				List<DupObject> topDupObjs = new ArrayList<>();
				List<Entity> duplicates = new ArrayList<>();
				String totalDuplicateObjects = heapHtmlBuilder.statsHB.duplicateObjectsCount();
				String totalDuplicateObjectsSize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.dupOtherObjects.dupObjsOvhd);
				String totalDuplicateObjectsPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.dupOtherObjects.dupObjsOvhd);

				duplicateObjectSummary.setTotalCount(totalDuplicateObjects);
				duplicateObjectSummary.setWastedMemorySize(totalDuplicateObjectsSize);
				duplicateObjectSummary.setWastedMemoryPercentage(totalDuplicateObjectsPercentage);

				heapHtmlBuilder.generator.filterTopDupObjects(heapHtmlBuilder.hs.dupOtherObjects.dupObjs, topDupObjs);
				for (DupObject dupObj : topDupObjs)
				{
					if (i < 5)
					{
						// Each duplicate is rendered from the heap object at its object-table
						// index through valueAsString and objectAsString. The class-name markup is
						// then unwrapped the same way as for large objects.
						String objectAsString = heapHtmlBuilder.generator.f.objectAsString(heapHtmlBuilder.hs.heap.getObjectForObjTableIdx(dupObj.objIdxInObjTable).valueAsString());
						String formattedString = ParserUtil.plough(objectAsString,"<font class=\"ClsName\">",22,"</font>");
						String percentage = heapHtmlBuilder.generator.f.percentText(dupObj.ovhd);
						String waste = BytesFormatter.toStringInputInBytes(dupObj.ovhd);
						String instanceCount = nf.format(dupObj.nInstances);
						duplicates.add(new Entity(formattedString,percentage,waste,instanceCount));
					}
					i++;
				}
				duplicateObjectSummary.setDuplicates(duplicates);
			}
		}
		catch (Exception e)
		{
			s_logger.error("Failed to buildDuplicatesObjectSummary: " + ExceptionUtil.getDetails(e));
		}
		return duplicateObjectSummary;
	}

	/**
	 * Builds the same shape of summary as for duplicate objects, but from hs.dupPrimitiveArrays.
	 * It returns null, not an empty summary, both when nothing is detected and when any exception
	 * occurs, so partial data is discarded.
	 */
	public static DuplicatesSummary buildDuplicatesPrimitiveArraysSummary(HeapHTMLBuilders heapHtmlBuilder)
	{
		int i = 0;
		try
		{
			if (!heapHtmlBuilder.statsHB.isDuplicatePrimitiveArraysDetected()) {
				return null;
			}
			DuplicatesSummary duplicatePrimitiveArraysSummary = new DuplicatesSummary();
			List<Entity> duplicates = new ArrayList<>();
			List<DupObject> topDupObjs  = new ArrayList<>();
			String totalDuplicatePrimitiveArraysCount = heapHtmlBuilder.statsHB.duplicatePrimitiveArraysCount();
			String totalDuplicatePrimitiveArraysSize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.dupPrimitiveArrays.dupObjsOvhd);
			String totalDuplicatePrimitiveArraysPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.dupPrimitiveArrays.dupObjsOvhd);

			duplicatePrimitiveArraysSummary.setTotalCount(totalDuplicatePrimitiveArraysCount);
			duplicatePrimitiveArraysSummary.setWastedMemorySize(totalDuplicatePrimitiveArraysSize);
			duplicatePrimitiveArraysSummary.setWastedMemoryPercentage(totalDuplicatePrimitiveArraysPercentage);

			heapHtmlBuilder.generator.filterTopDupObjects(heapHtmlBuilder.hs.dupPrimitiveArrays.dupObjs, topDupObjs);
			for(DupObject dupObj : topDupObjs)
			{
				if (i < 5)
				{
					String objectAsString = heapHtmlBuilder.generator.f.objectAsString(heapHtmlBuilder.hs.heap.getObjectForObjTableIdx(dupObj.objIdxInObjTable).valueAsString());
					String formattedString = ParserUtil.plough(objectAsString,"<font class=\"ClsName\">",22,"</font>");
					String percentage = heapHtmlBuilder.generator.f.percentText(dupObj.ovhd);
					String waste = BytesFormatter.toStringInputInBytes(dupObj.ovhd);
					String instanceCount = nf.format(dupObj.nInstances);
					duplicates.add(new Entity(formattedString,percentage,waste,instanceCount));
				}
				i++;
			}
			duplicatePrimitiveArraysSummary.setDuplicates(duplicates);
			return duplicatePrimitiveArraysSummary;
		}
		catch (Exception e) {
			s_logger.error("Failed to buildDuplicatesPrimitiveArraysSummary: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Summarises inefficient collections from hs.badCollections(). It returns null when none are
	 * detected or when an exception occurs. The totals are always set. The entity list stays empty
	 * unless the histogram check passes and topBadContainers returns records for the
	 * minReportedSize threshold.
	 */
	public static InefficientSummary buildInefficienctCollectionsSummary(HeapHTMLBuilders heapHtmlBuilder)
	{
		int i = 0;
		try
		{
			if (!heapHtmlBuilder.statsHB.isIneffficientCollectionsDetected()) {
				return null;
			}
			InefficientSummary inefficientSummary = new InefficientSummary();
			List<InefficientEntity> inefficientEntities = new ArrayList<>();

			String totalCollections = heapHtmlBuilder.statsHB.totalCollectionsCount();
			String totalInefficientCollections = heapHtmlBuilder.statsHB.ineffficientCollectionsCount();
			String totalMemoryWaste = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.badCollections().ovhd);
			String totalPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.badCollections().ovhd);

			inefficientSummary.setTotal(totalCollections);
			inefficientSummary.setInefficientCount(totalInefficientCollections);
			inefficientSummary.setWastedMemorySize(totalMemoryWaste);
			inefficientSummary.setWastedMemoryPercentage(totalPercentage);
			if (heapHtmlBuilder.iCollectionHTMLBuilder.isInefficientCollectionsHistogram(heapHtmlBuilder))
			{
				BadContainerStats.BadContainerRec[] topBCs = heapHtmlBuilder.hs.badCollections().topBadContainers(heapHtmlBuilder.generator.minReportedSize);
				if (topBCs.length > 0)
				{
					for (BadContainerStats.BadContainerRec bcr : topBCs)
					{
						if (i < 5)
						{
							String problemSize = BytesFormatter.toStringInputInBytes(bcr.ovhd);
							String problemPercentage = heapHtmlBuilder.generator.f.percentText(bcr.ovhd);
							// getPercent gives the share of this class's instances that have the
							// problem.
							String unitPercentage = heapHtmlBuilder.generator.getPercent(bcr);
							// A share that getPercent renders as "0%" is shown as "< 0.1%", since
							// the record exists only because some instances have the problem.
							unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;
							// This produces text such as "40% of java.util.HashMap " followed by
							// the summary string for the record's kind.
							String problem = unitPercentage + " of " + bcr.clazz.humanFriendlyName + " "
									+ OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(bcr.kind);
							inefficientEntities.add(new InefficientEntity(problem, problemSize, problemPercentage));
						}
						i++;
					}
				}
			}
			inefficientSummary.setInefficientEntities(inefficientEntities);
			return inefficientSummary;
		}
		catch (Exception e) {
			s_logger.error("Failed to buildInefficienctCollectionsSummary: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Follows the same steps as the collections summary, but reads hs.badObjArrays() and the
	 * object-array histogram check. It returns null when nothing is detected or on failure.
	 */
	public static InefficientSummary buildInefficienctObjectSummary(HeapHTMLBuilders heapHtmlBuilder)
	{
		int i = 0;
		try
		{
			if(!heapHtmlBuilder.statsHB.isIneffficientObjectArraysDetected()) {
				return null;
			}
			InefficientSummary inefficientObjectSummary = new InefficientSummary();
			List<InefficientEntity> inefficientEntities = new ArrayList<>();

			String totalObjectArrays = heapHtmlBuilder.statsHB.totalObjectArraysCount();
			String totalInefficientObjects = heapHtmlBuilder.statsHB.ineffficientObjectArraysCount();
			String totalMemoryWaste = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.badObjArrays().ovhd);
			String percentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.badObjArrays().ovhd);

			inefficientObjectSummary.setTotal(totalObjectArrays);
			inefficientObjectSummary.setInefficientCount(totalInefficientObjects);
			inefficientObjectSummary.setWastedMemorySize(totalMemoryWaste);
			inefficientObjectSummary.setWastedMemoryPercentage(percentage);
			if (heapHtmlBuilder.iObjectArrayHTMLBuilder.isInefficientObjectArraysHistogram(heapHtmlBuilder))
			{
				BadContainerStats.BadContainerRec[] topBCs = heapHtmlBuilder.hs.badObjArrays().topBadContainers(heapHtmlBuilder.generator.minReportedSize);
				if (topBCs.length > 0)
				{
					for (BadContainerStats.BadContainerRec bcr : topBCs)
					{
						if (i < 5)
						{
							String problemSize = BytesFormatter.toStringInputInBytes(bcr.ovhd);
							String problemPercentage = heapHtmlBuilder.generator.f.percentText(bcr.ovhd);
							String unitPercentage = heapHtmlBuilder.generator.getPercent(bcr);
							// The "0%" to "< 0.1%" rewrite matches the collections summary, so
							// every inefficiency section labels tiny shares the same way.
							unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;
							String problem = unitPercentage + " of " + bcr.clazz.humanFriendlyName + " "
									+ OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(bcr.kind);
							inefficientEntities.add(new InefficientEntity(problem, problemSize, problemPercentage));
						}
						i++;
					}
				}
			}
			inefficientObjectSummary.setInefficientEntities(inefficientEntities);
			return inefficientObjectSummary;
		}
		catch (Exception e) {
			s_logger.error("Failed to buildInefficienctObjectSummary: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Follows the same steps again for primitive arrays, using hs.badPrimitiveArrays() and its own
	 * histogram check. It returns null when nothing is detected or on failure.
	 */
	public static InefficientSummary buildInefficienctPrimitiveArraysSummary(HeapHTMLBuilders heapHtmlBuilder)
	{
		int i = 0;
		try
		{
			if(!heapHtmlBuilder.statsHB.isIneffficientPrimitiveArraysDetected()) {
				return null;
			}
			InefficientSummary inefficientPrimitiveArraySummary = new InefficientSummary();
			List<InefficientEntity> inefficientEntities = new ArrayList<>();

			String total = heapHtmlBuilder.statsHB.totalPrimitiveArraysCount();
			String inefficientCount = heapHtmlBuilder.statsHB.ineffficientPrimitiveArraysCount();
			String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.badPrimitiveArrays().ovhd);
			String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.badPrimitiveArrays().ovhd);

			inefficientPrimitiveArraySummary.setTotal(total);
			inefficientPrimitiveArraySummary.setInefficientCount(inefficientCount);
			inefficientPrimitiveArraySummary.setWastedMemorySize(wastedMemorySize);
			inefficientPrimitiveArraySummary.setWastedMemoryPercentage(wastedMemoryPercentage);

			if (heapHtmlBuilder.iPrimitiveArrayHTMLBuilder.isInefficientPrimitiveArraysHistogram(heapHtmlBuilder))
			{
				BadContainerStats.BadContainerRec[] topBCs = heapHtmlBuilder.hs.badPrimitiveArrays().topBadContainers(heapHtmlBuilder.generator.minReportedSize);
				if (topBCs.length > 0)
				{
					for (BadContainerStats.BadContainerRec bcr : topBCs)
					{
						if (i < 5)
						{
							String problemSize = BytesFormatter.toStringInputInBytes(bcr.ovhd);
							String problemPercentage = heapHtmlBuilder.generator.f.percentText(bcr.ovhd);
							String unitPercentage = heapHtmlBuilder.generator.getPercent(bcr);
							unitPercentage = unitPercentage.equals("0%") ? "< 0.1%" : unitPercentage;
							String problem = unitPercentage + " of " + bcr.clazz.humanFriendlyName + " "
									+ OnewayReferenceChainHTMLBuilder.toHistogramSummaryString(bcr.kind);
							inefficientEntities.add(new InefficientEntity(problem, problemSize, problemPercentage));
						}
						i++;
					}
				}
			}
			inefficientPrimitiveArraySummary.setInefficientEntities(inefficientEntities);
			return inefficientPrimitiveArraySummary;
		}
		catch (Exception e) {
			s_logger.error("Failed to buildInefficienctPrimitiveArraysSummary: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Returns null when no boxed numbers are detected or on failure. The totals are always set.
	 * The per-type list of up to five entries is filled only when the total boxed overhead is
	 * strictly greater than minReportedSize, so overhead equal to the threshold leaves it empty.
	 */
	public static BoxedNumbersSummary buildBoxedNumbersSummary(HeapHTMLBuilders heapHtmlBuilder)
	{
		int i = 0;
		try
		{
			if (!heapHtmlBuilder.statsHB.isBoxedStatsDetected()) {
				return null;
			}
			BoxedNumbersSummary boxedNumberSummary = new BoxedNumbersSummary();
			List<Entity> entities = new ArrayList<>();
			String totalBoxedNumbers = heapHtmlBuilder.statsHB.totalBoxedObjects();
			String wastedMemorySize = BytesFormatter.toStringInputInBytes(heapHtmlBuilder.hs.boxedNumbers().ovhd);
			String wastedMemoryPercentage = heapHtmlBuilder.generator.f.percentText(heapHtmlBuilder.hs.boxedNumbers().ovhd);

			boxedNumberSummary.setTotalBoxedObjects(totalBoxedNumbers);
			boxedNumberSummary.setWastedMemorySize(wastedMemorySize);
			boxedNumberSummary.setWastedMemoryPercentage(wastedMemoryPercentage);
			BoxedNumStats boxedNumberStats = heapHtmlBuilder.hs.boxedNumbers();
			if (boxedNumberStats.ovhd > heapHtmlBuilder.generator.minReportedSize)
			{
				// The types are reported in the order boxedNumByType holds them; this method does
				// no sorting. Each entry uses the type's overhead, not its total size.
				for (ClassStats boxedNum : boxedNumberStats.boxedNumByType)
				{
					if (i < 5)
					{
						String name = boxedNum.clazz.humanFriendlyName;
						String size = BytesFormatter.toStringInputInBytes(boxedNum.ovhd);
						String percentage = heapHtmlBuilder.generator.f.percentText(boxedNum.ovhd);
						String instances = nf.format(boxedNum.numInstances);
						entities.add(new Entity(name, percentage, size, instances));
					}
					i++;
				}
			}
			boxedNumberSummary.setBoxedNumbers(entities);
			return boxedNumberSummary;
		}
		catch (Exception e) {
			s_logger.error("Failed to buildBoxedNumbersSummary: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

	/**
	 * Returns an empty object when finalization is not detected. Otherwise it reports the size and
	 * heap share retained by the first root in hs.unfinalizedObjRoots only. If that list is empty,
	 * get(0) throws, and the exception is logged and null is returned.
	 */
	public static ObjectsWaitingFinalization buildObjectsWaitingFinalization(HeapHTMLBuilders heapHtmlBuilder)
	{
		int i = 0;
		try
		{
			ObjectsWaitingFinalization objectsWaitingFinalization = new ObjectsWaitingFinalization();
			if (heapHtmlBuilder.statsHB.isFinalizationDetected())
			{
				if (i < 5)
				{
					ObjTreeNode.GCRoot root = heapHtmlBuilder.hs.unfinalizedObjRoots.get(0);
					// Retained memory is summed over all generations, as for large objects, so the
					// two sections use comparable figures.
					long retainedMem = root.getRetainedMemForAllGens();
					String size = BytesFormatter.toStringInputInBytes(retainedMem);
					String percentage = heapHtmlBuilder.generator.f.percentText(retainedMem);
					objectsWaitingFinalization.setSize(size);
					objectsWaitingFinalization.setPercentage(percentage);
				}
				i++;
			}
			return objectsWaitingFinalization;
		}
		catch (Exception e) {
			s_logger.error("Failed to buildObjectsWaitingFinalization: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}

}
