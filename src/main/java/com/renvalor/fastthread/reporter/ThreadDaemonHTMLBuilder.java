/*
 * Renders the daemon versus non-daemon split of one dump's threads as linked panels, chart data
 * points and a matching CanvasJS colour set. Each method reads SameTypeThreads groups whose type
 * is the string "true" for daemon threads, and any other type counts as non-daemon.
 * threadDaemonJSON and threadDaemonColorset walk the same list in the same order, so the n-th
 * colour goes with the n-th data point.
 */
package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.SameTypeThreads;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.ycrash.report.ReportURL;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadDaemonHTMLBuilder {
  private static final Logger s_logger = LogManager.getLogger(ThreadDaemonHTMLBuilder.class);

  public static final String DAEMON     = "daemon";
  public static final String NON_DAEMON = "non-daemon";

  /**
   * True only when the result holds more than one daemon-status group. A single group, an empty
   * list or a null list gives false.
   */
  public static boolean daemonStatusExist(AnalysisResult result) {
    List<SameTypeThreads> threadsDaemonStatus = result.getThreadsDaemonStatus();
    if (threadsDaemonStatus!=null && threadsDaemonStatus.size() > 1) {
      return Boolean.TRUE;
    }
    return Boolean.FALSE;
  }

  /**
   * Renders one panel per group, linking to the same-state thread list with the fixed state value
   * daemon or non-daemon. A null dumpId appears in the link as the text null.
   */
  public static StringBuilder toDaemonStatusContent(AnalysisResult result, Integer dumpId, HttpServletRequest request) {

    try {
      List<SameTypeThreads> threadsDaemonStatus = result.getThreadsDaemonStatus();
      String daemon_img     = "assets/ft-img/daemon.png";
      String nonDaemon_img  = "assets/ft-img/non-daemon.png";
      StringBuilder builder = new StringBuilder();
      if (threadsDaemonStatus == null || threadsDaemonStatus.size() == 0) {
        return builder;
      }
      for (Iterator iterator = threadsDaemonStatus.iterator(); iterator.hasNext();) {
        SameTypeThreads sameTypeThreads = (SameTypeThreads)iterator.next();
        // The type is compared exactly with "true", so any other value, such as "false", gets the
        // non-daemon panel.
        if(sameTypeThreads.getType().equals("true")) {
          String anchorTag = "<a href='same-state-threads.jsp?state="+DAEMON+"&dumpId="+dumpId+ReportURL.ycParam(request)+"' target='_blank'>";
          builder.append(buildBox(anchorTag,"panel panel-yellow", daemon_img,sameTypeThreads.getThreads().size(),"&nbsp;&nbsp;&nbsp;&nbsp;DAEMON","F44336" ));
        }else{
          String anchorTag = "<a href='same-state-threads.jsp?state="+NON_DAEMON+"&dumpId="+dumpId+ReportURL.ycParam(request)+"' target='_blank'>";
          builder.append(buildBox(anchorTag,"panel panel-green",nonDaemon_img,sameTypeThreads.getThreads().size(),"NON-DAEMON","757575" ));
        }
      }
      return builder;
    }catch (Exception e) {
      s_logger.error("Failed to build toDaemonStatusContent(): " +ExceptionUtil.getDetails(e));
    }
    return new StringBuilder();
  }

  /**
   * imageType is used as the img src path, and displayText is inserted without escaping, which is
   * why the callers pass fixed markup such as &nbsp;.
   */
  public static StringBuilder buildBox(String anchorTag, String displayType, String imageType, int size, String displayText, String linkColor) {
      StringBuilder builder = new StringBuilder();
      builder.append("<div class='col-lg-4 col-md-4' style='width:50%;'>"+ anchorTag+"<div class='"+displayType+"'><div class='panel-heading'><div class='row'><div class='col-xs-3'><img style='height:64px' src='"+imageType+"'></div><div class='col-xs-9 text-right'><div class='huge'>"+size+"</div><div><br/>"+displayText+"</div></div></div></div><div class='panel-footer'><span class='pull-left' style='color:#"+linkColor+"'><u>View Details</u></span><span class='pull-right'><i class='fa fa-arrow-circle-right' style='color:#"+linkColor+"'></i></span><div class='clearfix'></div></div></div></a></div>");
      return builder;
  }

  /**
   * Emits one data point per group, each followed by a comma, with y set to the group's share of
   * the total from FastThreadHTMLReporter.getPercentageFloat. For example, 30 daemon and 70
   * non-daemon threads give y values that represent 30 and 70 percent of a total of 100.
   */
  public static String threadDaemonJSON(List<SameTypeThreads> threadStates) {
    StringBuilder builder = new StringBuilder();
    try {
      if(threadStates == null || threadStates.size() == 0) {
        return builder.toString();
      }
      int total         = FastThreadHTMLReporter.getTotalThreadsCount(threadStates);
      String largestState = FastThreadHTMLReporter.getLargestThreadType(threadStates);

      for (Iterator iterator = threadStates.iterator(); iterator.hasNext();) {
        SameTypeThreads sameTypeThreads = (SameTypeThreads)iterator.next();
        List<FThread> stateThreads = sameTypeThreads.getThreads();
        String threadState = sameTypeThreads.getType().equals("true")?DAEMON:NON_DAEMON;
        boolean isExposed = sameTypeThreads.getType().equals(largestState);
        builder.append(" { y: "+FastThreadHTMLReporter.getPercentageFloat(stateThreads.size(), total)+", legendText: \""+ threadState + "\", label: \"" + threadState + "\"}, ");
      }
      return builder.toString();
    }catch (Exception e) {
      s_logger.error("Failed to build daemon JSON: " +ExceptionUtil.getDetails(e));
    }
    return new String();
  }
  
  public static String threadDaemonColorset(List<SameTypeThreads> threadsDaemonStatus) {
    try {
      StringBuilder builder = new StringBuilder();
      if (threadsDaemonStatus == null || threadsDaemonStatus.size() == 0) {
        return builder.toString();
      }
      // Appends one colour per group, in list order, taking COLORS[0] for daemon groups and
      // COLORS[1] for all others.
      builder.append("CanvasJS.addColorSet(\"colorset-daemon\", [");
      for (Iterator iterator = threadsDaemonStatus.iterator(); iterator.hasNext();) {
        SameTypeThreads sameTypeThreads = (SameTypeThreads) iterator.next();
        if(sameTypeThreads.getType().equals("true")) {
          builder.append("\""+ThreadGroupHTMLBuilder.COLORS[0]+"\",");
        }else{
          builder.append("\""+ThreadGroupHTMLBuilder.COLORS[1]+"\",");
        }
      }
      builder.append("]); ");
      return builder.toString();
    }catch (Exception e) {
      s_logger.error("Failed to build threadDaemonColorset(): " +ExceptionUtil.getDetails(e));
    }
    // On failure, a fixed two-colour set is returned so the chart still has a colour set
    // registered under the same name.
    return "CanvasJS.addColorSet(\"colorset-daemon\", [\"#337AB7\",\"#757575\"]);";
  }
  

}
