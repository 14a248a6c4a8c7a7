/*
 * Turns thread-dump analysis results into HTML table fragments, panel cards and chart series for
 * the report pages. For several dumps, buildThreadsCount builds a grid of thread counts by state
 * and by dump. The two table builders lay that grid out with dumps as rows or as columns, and
 * threadCountJSON emits one column series per dump, keyed by the first dump's states. For a single
 * dump, other builders render the total count, a high-count warning and one linked panel per
 * thread state, and the WebLogic variant also appends a stuck-thread problem summary. Except for
 * buildThreadsCount, each public builder catches its own exceptions, logs them and returns an
 * empty result rather than partial output.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.fastthread.entity.ThreadsCountByState;
import com.renvalor.fastthread.entity.WeblogicThreadState;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadCountHTMLBuilder {
  private static final Logger s_logger = LogManager.getLogger(ThreadCountHTMLBuilder.class);

  /**
   * Escapes the five characters that matter in element text and quoted attributes, so state names
   * cannot break the markup. A null value is rendered as the text "null". For example, a<b becomes
   * a&lt;b.
   */
  private static String escapeHtml(String value) {
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  private static String escapeJs(String value) {
    String text = String.valueOf(value);
    StringBuilder sb = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '\\' || c == '"' || c == '\'' || c == '<' || c == '>' || c == '&' || c < 0x20) {
        sb.append(String.format("\\u%04x", (int) c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * URL-encodes a query value as UTF-8, so a space becomes + and & becomes %26, and null is
   * encoded as the text null. The checked exception is left to the callers' catch blocks.
   */
  private static String encodeParam(String value) throws UnsupportedEncodingException {
    return URLEncoder.encode(String.valueOf(value), "UTF-8");
  }

  /**
   * Builds one ThreadsCountByState per distinct state type, whose counts list holds one entry per
   * dump in dump order. A state missing from a dump keeps 0. For example, with three dumps where
   * RUNNABLE has 5 threads in dump 1 and 2 in dump 3, its list is [5, 0, 2]. Null input gives
   * null, and a result with no dumps gives an empty list.
   */
  public static List<ThreadsCountByState> buildThreadsCount(MultiDumpAnalysisResult multiDumpAnalysiResult) {
    if (multiDumpAnalysiResult == null) {
      return null;
    }
    // Each state's list holds one count per dump, so it is pre-filled with a zero for every dump
    Map<String, List<Integer>> threadsCountMap = new HashMap<String, List<Integer>>();
    int dumpCount = 0;

    for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
      List<SameTypeThreads> threadsOfSameStates = result.getThreadStates();
      for (Iterator iterator = threadsOfSameStates.iterator(); iterator.hasNext();) {
        SameTypeThreads threadsOfSameState = (SameTypeThreads)iterator.next();
        List<Integer> threadsCount = threadsCountMap.get(threadsOfSameState.getType());
        if (threadsCount == null) {
          threadsCount = new ArrayList<Integer>();
          for (AnalysisResult result2 : multiDumpAnalysiResult.getAnalysisResults()) {
            threadsCount.add(0);
          }
          threadsCountMap.put(threadsOfSameState.getType(), threadsCount);
        }
        // Replaces the zero placeholder at this dump's position, so the list length stays equal to
        // the dump count. If one dump lists the same state twice, the later group's size wins.
        threadsCount.remove(dumpCount);
        threadsCount.add(dumpCount, threadsOfSameState.getThreads().size());
      }
      // dumpCount is the 0-based index of the current result, and the index above relies on it.
      dumpCount++;
    }

    List<ThreadsCountByState> threadsCountsByState = new ArrayList<ThreadsCountByState>();
    for (Iterator iterator = threadsCountMap.keySet().iterator(); iterator.hasNext();) {
      String threadState = (String)iterator.next();
      List<Integer> threadsCount = threadsCountMap.get(threadState);
      threadsCountsByState.add(new ThreadsCountByState(threadState, threadsCount));
    }
    // The order comes from ThreadsCountByState's own ordering, not from HashMap iteration, so the
    // table columns and rows follow that ordering.
    Collections.sort(threadsCountsByState);
    return threadsCountsByState;
  }

  
  /**
   * Starts the header row with an empty corner cell above the first column of row labels.
   */
  public static String THREAD_STATE_HTML = "<tr><th></th>";
  
  /**
   * Lays out the grid with one header column per state and one row per dump, each row starting
   * with a link to that dump's report and ending with a Total cell. It returns an empty string
   * when there is nothing to show or any step throws.
   */
  public static String toThreadCountContentModel2(MultiDumpAnalysisResult multiDumpAnalysiResult, HttpServletRequest request) {
    try {
      List<ThreadsCountByState> threadsCountsByState = buildThreadsCount(multiDumpAnalysiResult);

      if (threadsCountsByState == null || threadsCountsByState.size() == 0) {
        return "";
      }
      StringBuilder builder = new StringBuilder();
      builder.append(THREAD_STATE_HTML);
      for (ThreadsCountByState threadsCountByState : threadsCountsByState) {
        builder.append("<th>").append(escapeHtml(threadsCountByState.getState())).append("</th>");
      }
      builder.append("<th><b align=\"center\"> Total </b></th>").append("</tr>");

      int counter = 1;
      int threadStateIndex = 0;
      String reportParam = "";
      // For yCrash reports, the request's report parameters are appended to each dump link so that
      // the linked page keeps the same context.
      if(AppOffering.isYCrashReport(request)) {
    	  reportParam = "&"+ReportURL.getReportParameters(request);
      }
      for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
        builder.append("<tr>").append("<td align=\"center\"><a href='ft-thread-report.jsp?dumpId="+counter+reportParam+"' style='color:#E28E41;'><u>Dump "+(counter)+"</u></a></td>");
        for (ThreadsCountByState threadsCountByState : threadsCountsByState) {
          // threadStateIndex is the current dump's 0-based position, which matches the index used
          // by buildThreadsCount, while counter is that position plus one and serves as the dumpId
          // in the link.
          builder.append("<td align=\"center\">").append(threadsCountByState.getCounts().get(threadStateIndex) != null?threadsCountByState.getCounts().get(threadStateIndex):" ").append("</td>");
        }
        counter++;
        threadStateIndex++;
        // The total is the size of the dump's own thread list, taken through getThreadCount,
        // rather than a sum of the state cells, and the cell is empty if that lookup fails.
        builder.append("<td align=\"center\"> <b> " + getThreadCount(result) + "</b></td>").append("</tr>");
      }
      return builder.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build thread count content: " + ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Transposed layout of the same grid. The header holds one linked column per dump, each state
   * gets a row, and a final Total row holds each dump's thread count.
   */
  public static String toThreadCountContentModel1(MultiDumpAnalysisResult multiDumpAnalysiResult, HttpServletRequest request) {
    try {
      List<ThreadsCountByState> threadsCountsByState = buildThreadsCount(multiDumpAnalysiResult);

      if (threadsCountsByState == null || threadsCountsByState.size() == 0) {
        return "";
      }
      StringBuilder builder = new StringBuilder();
      builder.append(THREAD_STATE_HTML);

      int counter = 1;
      String reportParam = "";
      if(AppOffering.isYCrashReport(request)) {
    	  reportParam = "&"+ReportURL.getReportParameters(request);
      }
      for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
        builder.append("<th align=\"center\"><a href='ft-thread-report.jsp?dumpId="+counter+reportParam+"' style='color:#E28E41;'><u>Dump "+(counter)+"</u></a></th>");
        counter++;
      }
      builder.append("</tr>");

      for (ThreadsCountByState threadsCountByState : threadsCountsByState) {
        builder.append("<tr>").append("<td>").append(escapeHtml(threadsCountByState.getState())).append("</td>");
        // Counts are stored in dump order, so each cell lands under the matching Dump header.
        for (Integer count : threadsCountByState.getCounts()) {
          builder.append("<td align=\"center\">").append(count != null?count:" ").append("</td>");
        }
        builder.append("</tr>");
      }

      builder.append("<tr><td><b> Total </b></td>");
      for (AnalysisResult result : multiDumpAnalysiResult.getAnalysisResults()) {
        builder.append("<td align=\"center\"> <b> " + getThreadCount(result) + "</b></td>");
      }
      builder.append("</tr>");
      return builder.toString();
    } catch (Exception e) {
      s_logger.error("Failed to build thread count content: " + ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Returns the dump's thread count as text. A null dump or thread list makes the call throw,
   * which is logged and yields an empty string.
   */
  public static String getThreadCount(AnalysisResult result) {
    try {
      return String.valueOf(result.getThreadDump().getThreads().size());
    } catch (Exception e) {
      s_logger.error("Failed to thread count : " + ExceptionUtil.getDetails(e));
    }
    return "";
  }

  /**
   * Builds one chart series object for a single dump as a JavaScript object literal with unquoted
   * keys. Labels come only from the first dump's states, so a state that appears only in later
   * dumps is not plotted, and a first-dump state missing here gets y: 0.
   */
  private static String threadStatesAsJSON(MultiDumpAnalysisResult multiDumpResult, AnalysisResult result, int counter) {
    StringBuilder builder = new StringBuilder();
    builder.append("\n{").append("type: \"column\", ").append("name: \"Thread Dump-" + counter + "\", ").append("legendText: \"Thread Dump-" + counter + "\", ")
        .append("showInLegend: true, ").append("dataPoints:[ ");
    AnalysisResult firstResult = multiDumpResult.getAnalysisResults().get(0);
    List<SameTypeThreads> firstResultthreadStates = firstResult.getThreadStates();
    for (Iterator iterator = firstResultthreadStates.iterator(); iterator.hasNext();) {
      SameTypeThreads firstResultThreadState = (SameTypeThreads)iterator.next();
      SameTypeThreads threadState = getThreadState(result, firstResultThreadState);
      int threadCount = 0;
      if (threadState != null && threadState.getThreads() != null) {
        threadCount = threadState.getThreads().size();
      }
      // Each data point is followed by a comma, including the last, and the label is escaped
      // because it sits inside double quotes.
      builder.append("{label: \"" + escapeJs(firstResultThreadState.getType()) + "\", y: " + threadCount + "}, ");
    }
    builder.append("]").append("}");
    return builder.toString();
  }

  /**
   * Finds the group in this dump whose type string equals the given group's type, and returns the
   * first match or null when none matches.
   */
  private static SameTypeThreads getThreadState(AnalysisResult result, SameTypeThreads firstResultThreadState) {
    List<SameTypeThreads> threadStates = result.getThreadStates();
    for (SameTypeThreads sameTypeThreads : threadStates) {
      if (sameTypeThreads.getType().equals(firstResultThreadState.getType())) {
        return sameTypeThreads;
      }
    }
    return null;
  }

  /**
   * Concatenates one series per dump, each followed by ", ", for placement inside an array
   * literal. On any exception the partial text is discarded and an empty builder is returned.
   */
  public static StringBuilder threadCountJSON(MultiDumpAnalysisResult multiDumpResult) {
    StringBuilder threadCountJSON = new StringBuilder();

    try {
      int counter = 1;
      for (AnalysisResult aResult : multiDumpResult.getAnalysisResults()) {
        // The post-increment numbers the series from 1, so the first is "Thread Dump-1".
        threadCountJSON.append(threadStatesAsJSON(multiDumpResult, aResult, counter++));
        threadCountJSON.append(", ");
      }
      return threadCountJSON;
    } catch (Exception e) {
      s_logger.error("Failed to build threadCountJSON: " + ExceptionUtil.getDetails(e));
    }

    return new StringBuilder();
  }

  /**
   * Returns the dump's thread count as text, using 0 for a null dump, a null thread list or an
   * empty list.
   */
  public static StringBuilder toThreadCount(ThreadDump threadDump) {
    try {
      StringBuilder builder = new StringBuilder();
      if (threadDump == null || threadDump.getThreads() == null || threadDump.getThreads().size() == 0) {
        builder.append(0);
        return builder;
      }
      List<FThread> threads = threadDump.getThreads();
      builder.append(threads.size());
      return builder;
    } catch (Exception e) {
      s_logger.error("Failed in toThreadCount: " + ExceptionUtil.getDetails(e));
    }
    return new StringBuilder();
  }

  /**
   * Returns a warning icon and message when the thread count exceeds a threshold from
   * ThreadDumpAnalysisOrchestrator, and an empty builder otherwise. A null dump throws and is
   * caught, which also yields an empty builder.
   */
  public static StringBuilder toThreadCountConent(ThreadDump threadDump) {
    try {
      StringBuilder builder = new StringBuilder();
      List<FThread> threads = threadDump.getThreads();
      // The severe threshold is tested first, so a count above both thresholds gets only the
      // severe message.
      if (threads.size() > ThreadDumpAnalysisOrchestrator.SEVERE_THREADS_THRESHOLD_COUNT) {
        builder.append("<i class=\"fa fa-times-circle fa-3x\" style=\"color:red\"></i> ");
        builder.append("This is a high thread count! It can result in java.lang.OutOfMemoryError: Unable to create new native thread.");
      } else if (threads.size() > ThreadDumpAnalysisOrchestrator.WARNING_THREADS_THRESHOLD_COUNT) {
        builder.append("<i class=\"fa fa-times-circle fa-3x\" style=\"color:red\"></i> ");
        builder.append("This is might be a high thread count!");
      }
      return builder;
    } catch (Exception e) {
      s_logger.error("Failed in toThreadCountConent: " + ExceptionUtil.getDetails(e));
    }
    return new StringBuilder();
  }
  
  /**
   * Renders one linked card per state group, showing its thread count and name. Each card links to
   * the same-state thread list for this dump.
   */
  public static StringBuilder toThreadStatesContent(List<SameTypeThreads> threadStates, String dumpId, HttpServletRequest request) {
    try {
      StringBuilder builder = new StringBuilder("");
      int i = 0;
    	  for (Iterator iterator = threadStates.iterator(); iterator.hasNext();) {
              String displayType = "panel panel-primary";
                String imageType = "fa fa-comments fa-4x";
              String linkColor = "00008B";
          SameTypeThreads sameTypeThreads = (SameTypeThreads) iterator.next();

          // When the type string maps to no ThreadState, the card keeps the default panel, icon
          // and colour set just above, which are reset for each group.
          ThreadState state = ThreadState.fromString(sameTypeThreads.getType());
          if(state != null) {
              displayType = state.getPanel();
              imageType = state.getFaIcon()+" fa-4x";
              linkColor = state.getLinkColor();
          }
          List<FThread> stateThreads = sameTypeThreads.getThreads();
          String threadState = sameTypeThreads.getType();
          // State and dumpId are URL-encoded because state names can contain spaces or symbols.
          String anchorTag = "<a href='same-state-threads.jsp?state="+encodeParam(threadState)+"&dumpId="+encodeParam(dumpId)+ReportURL.ycParam(request)+"' target='_blank'>";
          builder.append("<div class='col-lg-6 col-md-6'>"+ anchorTag+"<div class='"+displayType+"'><div class='panel-heading'><div class='row'><div class='col-xs-3'><i class='"+imageType+"'></i></div><div class='col-xs-9 text-right'><div class='huge'>"+stateThreads.size()+"</div><div>"+escapeHtml(threadState)+"</div></div></div></div><div class='panel-footer'><span class='pull-left' style='color:#"+linkColor+"'><u>View Details</u></span><span class='pull-right'><i class='fa fa-arrow-circle-right' style='color:#"+linkColor+"'></i></span><div class='clearfix'></div></div></div></a></div>");
          i++;
        }
      return builder;
    } catch (Exception e) {
      s_logger.error("Failed in toThreadStatesContent: " + ExceptionUtil.getDetails(e));
    }
    return new StringBuilder();
  }

  /**
   * WebLogic variant of the state cards, with styling chosen per WebLogic state. When a STUCK
   * group has threads, it adds a problem summary after the cards.
   */
  public static StringBuilder toWeblogicThreadStatesContent(List<SameTypeThreads> threadStates, String dumpId, ProblemPrinter pc,
		HttpServletRequest request) {
    try {
      StringBuilder builder = new StringBuilder("");
      int i = 0;
      String displayType = "panel panel-primary";
    	  String imageType = "fa fa-comments fa-4x";
      String linkColor = "";
      int stuckThreadsCount = 0;
      for (Iterator iterator = threadStates.iterator(); iterator.hasNext();) {
          displayType = "panel panel-primary";
          SameTypeThreads sameTypeThreads = (SameTypeThreads)iterator.next();
          List<FThread> stateThreads = sameTypeThreads.getThreads();
          // valueOf throws for a type string that is not a constant name. The catch block then
          // discards every card and returns an empty builder.
          switch(WeblogicThreadState.valueOf(sameTypeThreads.getType())) {
              case ACTIVE :
                  displayType = "panel panel-green";
                  imageType = "fa fa-gear fa-4x";
                  linkColor = "00A99D";
                  break;
              case STUCK :
                  // Only the STUCK group's size is kept, and if that state appears twice, the
                  // later group's size is used.
                  stuckThreadsCount = stateThreads.size();
                  displayType = "panel panel-red";
                  imageType = "fa fa-lock fa-4x";
                  linkColor = "D9534F";
                  break;
              case STANDBY :
                  displayType = "panel panel-yellow";
                  imageType = "fa fa-pause fa-3x";
                  linkColor = "F0AD4E";
                  break;
              case UNABLE_DETERMINE :
                  displayType = "panel panel-thale";
                  imageType = "fa fa-file-o fa-4x";
                  linkColor = "D9534F";
                  break;
              case HOGGER :
                  displayType = "panel panel-primary";
                  imageType = "fa fa-clock-o fa-4x";
                  linkColor = "337AB7";
                  break;
              case IDLE :
                  displayType = "panel panel-acqua";
                  imageType = "fa fa-clock-o fa-4x";
                  linkColor = "00FFFF";
                  break;
              default:
                  imageType = "fa fa-file-o fa-4x";
          }
          
          String threadState = sameTypeThreads.getType();
          String anchorTag = "<a href='same-state-threads.jsp?state="+encodeParam(threadState)+"&dumpId="+encodeParam(dumpId)+ReportURL.ycParam(request)+"' target='_blank'>";
          builder.append("<div class='col-lg-6 col-md-6'>"+ anchorTag+"<div class='"+displayType+"'><div class='panel-heading'><div class='row'><div class='col-xs-3'><i class='"+imageType+"'></i></div><div class='col-xs-9 text-right'><div class='huge'>"+stateThreads.size()+"</div><div>"+escapeHtml(threadState)+"</div></div></div></div><div class='panel-footer'><span class='pull-left' style='color:#"+linkColor+"'><u>View Details</u></span><span class='pull-right'><i class='fa fa-arrow-circle-right' style='color:#"+linkColor+"'></i></span><div class='clearfix'></div></div></div></a></div>");
          i++;
      }
      // The summary text comes from PCDescriptionFactory and is rendered by the caller's
      // ProblemPrinter.
      if (stuckThreadsCount > 0) {
          ProblemCountDescription pcDesc = PCDescriptionFactory.buildWeblogicStuckDescription(stuckThreadsCount, dumpId, pc);
          builder.append("<div class='col-sm-5'></div><div class='col-sm-12'>").append(pc.addProblemCount(pcDesc)).append("</div>");
      }
      return builder;
    } catch (Exception e) {
      s_logger.error("Failed in toWeblogicThreadStatesContent: " + ExceptionUtil.getDetails(e));
    }
    return new StringBuilder();
	}
}
