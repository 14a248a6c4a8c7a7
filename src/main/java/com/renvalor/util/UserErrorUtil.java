/*
 * Holds the user-facing error and notice texts, many with embedded HTML links, and the helpers
 * that deliver them to pages. Every message travels under the "error" key: the setters place it in
 * the request or session, and the routing methods log it, store it in the session, then redirect,
 * write or forward to the App's error page. getErrorMessage reads it back in a fixed order:
 * request attribute, escaped request parameter, session attribute, then the exception's own
 * message. Other helpers choose a sign-in or re-upload notice per App, build incident ids and set
 * no-cache headers.
 */
package com.renvalor.util;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.servlet.RememberSessionFilter;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class UserErrorUtil {
  public static final Logger s_logger = LogManager.getLogger(UserErrorUtil.class);

  /**
   * Contains HTML markup, so pages must render it unescaped; the link carries modal attributes
   * that target the sign-in dialog of the GC_EASY app, while FT_SIGN_IN below targets the
   * FAST_THREAD one.
   */
  public static final String SIGN_IN = "To see the requested page, please <a href='gc-signin-modal.jsp' type='button' class='hover-details' data-toggle='modal' data-target='#gc_signin_modal'><u>sign in</u></a>.";
  public static final String FT_SIGN_IN = "To see the requested page, please <a href='ft-signin-modal.jsp' type='button' class='hover-details' data-toggle='modal' data-target='#ft_signin_modal'><u>sign in</u></a>.";

  public static final String UNABLE_TO_HANDLE_REQUEST = "Sorry, we are unable to handle your request!";
  public static final String SESSION_EXPIRED = "Your session has expired. ";
  public static final String REC_DISCALIMER = "(<b>CAUTION:</b> Please do thorough testing before implementing below recommendations.)";
  public static final String UPLOAD_AGAIN = "If you would like to view the report, please upload your file once again!";
  /**
   * Composed from the pieces above, so editing SESSION_EXPIRED or UPLOAD_AGAIN changes every
   * combined message as well.
   */
  public static final String SESSION_EXPIRED_NEW_UPLOAD = SESSION_EXPIRED + UPLOAD_AGAIN;
  public static final String SESSION_EXPIRED_SIGN_IN = SESSION_EXPIRED + SIGN_IN;
  public static final String GENERIC_ERROR = "Failed to handle your request";
  public static final String REPORT_SHARING_FAILED = "Failed to share the Report";
  public static final String FAILED_TO_UPLOAD_YOUR_FILE = "Failed to upload your file. It's caused because of one of the following reasons:<br/>" +
      "<ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>" +
      "<li> You are using old version of the browser. Try a different browser or newer version</li>" +
      "<li> File size is very large.</li></ol><br/>";
  public static final String FILE_DELETED = "Unable to find Report file. Is this file deleted?";
  public static final String FAILED_TO_UNCOMPRESS = "Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. " +
  "If not upload the file with out compression.";
  public static final String PARSING_FAILED = "File not recognized. Please check whether you uploaded right file.";
  public static final String GC_PARSING_FAILED = "GC Log format not recognized. Please check whether you uploaded right GC log file.";
  /**
   * Shown when a report page is reloaded, because the uploaded data is no longer held and the user
   * must upload again.
   */
  public static final String REFRESH_NOT_SUPPORTED = "It looks like Refresh button is clicked. We don't support Refresh on this page, in respect to our green architecture. " + UserErrorUtil.UPLOAD_AGAIN;
  public static final String THREAD_DUMP_UPLOADED = "You have uploaded <b>Thread dump</b> instead of GC Log. Please upload GC Log.";
  public static final String COMPRESSED_FORMAT = "We support only .zip and .gz compressed file formats. We dont' " +
      "support other compressed file formats " +
      "(i.e. .lz, .rar, .tgz, .tlz, .7z....).";
  public static final String GC_PARSING_FAILED_COMPRESSED_FORMAT = "GC Log format not recognized. " + COMPRESSED_FORMAT;
  public static final String GC_UNSUPPORTED_FORMAT = "It looks like you have uploaded .hprof files. They don't contain GC Logs";
  public static final String UNABLE_RECOGNIZE_EVEN_ONE_LINE = "Unable to parse any line in the log file. Please check format of the GC log file.";
  public static final String FAILED_TO_UPLOAD_YOUR_GC_FILE = "Failed to upload your file. It's caused because of one of the following reasons:<br/>" +
      "<ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>" +
      "<li> You are using old version of the browser. Try a different browser or newer version</li>" +
      "<li> File size is very large.</li></ol><br/>We recommend you to purchase <a href=\"pricing.jsp\"><u>\"Pro\" or \"Pro++\" or \"Enterprise\" version</u></a>";


  public static final String FT_MARKETING_TEXT = "purchase <a href=\"pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads";
  public static final String RECOMMEND_FT_ENTERPRISE = "We recommend you to purchase <a href=\"pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads";
  public static final String THREAD_PARSING_FAILED = "Thread Dump format not recognized. Please check whether you have uploaded correct file. Here are the <a href='https://blog.product.example/2016/06/06/how-to-take-thread-dumps-7-options/' target='_blank'>options to capture Thread dump</a> in correct format.";

  public static final String UNABLE_TO_READ = "Unable to read the file, check whether contents in the file are valid";
  public static final String THREAD_PARSING_FAILED_COMPRESSED_FORMAT = "Thread Dump format not recognized. " + COMPRESSED_FORMAT;
  public static final String FT_UNSUPPORTED_FORMAT = "It looks like you have uploaded .hprof files. They don't contain Thread dumps";
  public static final String FAILED_TO_UPLOAD_YOUR_FT_FILE = "Failed to upload your file. It's caused because of one of the following reasons:<br/>" +
      "<ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>" +
      "<li> You are using old version of the browser. Try a different browser or newer version</li>" +
      "<li> File size is very large.</li></ol><br/>" + RECOMMEND_FT_ENTERPRISE;
  public static final String ERROR_1001 = "Thread Dumps are not uploaded";

  public static final String HH_MARKETING_TEXT = "purchase <a href=\"heap-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads";
  public static final String RECOMMEND_HH_ENTERPRISE = "We recommend you to purchase <a href=\"heap-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival and unlimited file size uploads";

  /**
   * Returns SESSION_EXPIRED for a null request or when App.getApp finds no app; when
   * RememberSessionFilter says user data is needed, GC_EASY gets SIGN_IN, FAST_THREAD gets
   * FT_SIGN_IN and other apps the plain expiry text, otherwise the user is told to upload again.
   */
  public static String sessionExpiredMsg(HttpServletRequest request) {
    if (request == null) {
      return SESSION_EXPIRED;
    }
    if (RememberSessionFilter.isUserDataNeeded(request) == true) {
      App app = App.getApp(request);
      if (app == null) {
        return SESSION_EXPIRED;
      }
      switch (app) {
        case GC_EASY:
          return SIGN_IN;
        case FAST_THREAD:
          return FT_SIGN_IN;
      }
      //other apps: use default
      return SESSION_EXPIRED;
    } else {
      return SESSION_EXPIRED_NEW_UPLOAD;
    }
  }

  public static void clearSessionError(HttpServletRequest request) {
    // getSession(true) creates a session if none exists, so this never works on a null session;
    // setting a null value removes the attribute under the Servlet API.
    HttpSession session = request.getSession(true);
    session.setAttribute("error", null);
  }

  public static void setErrorMsgInSession(final String errorMessage, final HttpServletRequest request) {
    HttpSession session = request.getSession(true);
    session.setAttribute("error", errorMessage);
  }

  public static void setErrorMsgInRequest(final String errorMessage, final HttpServletRequest request) {
    request.setAttribute("error", errorMessage);
  }

  /**
   * The message goes to the session rather than the request because sendRedirect makes the browser
   * issue a new request, which would lose request attributes; app must not be null here, as it is
   * not defaulted.
   */
  public static void redirectErrorPage(final String errorMessage, final HttpServletRequest request, final HttpServletResponse response, App app) throws IOException, ServletException {
    s_logger.error(errorMessage);
    setErrorMsgInSession(errorMessage, request);
    response.sendRedirect(app.errorPage());
  }

  /**
   * Unlike the other routes, this writes the error page path itself into the response body,
   * leaving the client to act on it.
   */
  public static void routeToErrorPage(final String errorMessage, final HttpServletRequest request, final HttpServletResponse response, App app) throws IOException, ServletException {
    s_logger.error(errorMessage);
    setErrorMsgInSession(errorMessage, request);
    response.getWriter().write(app.errorPage());
  }

  public static void routeToErrorPage(final String errorMessage, final ServletContext servletContext, final HttpServletRequest request, final HttpServletResponse response, App app) throws IOException, ServletException {
    // A null app falls back to App.NO_APP so errorPage() always has a target.
    if(app == null){app = App.NO_APP;}
    s_logger.error(errorMessage);
    setErrorMsgInSession(errorMessage, request);
    // Forwarding stays inside the same request, and under the Servlet API it fails if the response
    // has already been committed.
    request.getRequestDispatcher(app.errorPage()).forward(request, response);
  }

  public static void routeToTestFriendlyErrorPage(final String errorMessage, final HttpServletRequest request, final HttpServletResponse response, App app) throws IOException, ServletException {
    if(app == null){app = App.NO_APP;}
    s_logger.error(errorMessage);
    setErrorMsgInSession(errorMessage, request);
    //hack warning! no forwarding while under test
    if(TContext.isTest() == true){return;}
    // Resolved through the servlet context, so the error page path is taken relative to the
    // context root rather than the current request.
    request.getServletContext().getRequestDispatcher(app.errorPage()).forward(request, response);
  }

  /**
   * Shared by all threads; the atomic increment keeps ids generated within the same second
   * distinct in this process.
   */
  private static AtomicInteger incidentId = new AtomicInteger();
  public static final String EXCEPTION_MSG = "Exception: ";

  /**
   * Appends the fields without padding or separators; MONTH is zero-based in Calendar, so the +1
   * turns March's 2 into 3.
   */
  public static String buildDateString() {
    Calendar when = Calendar.getInstance();
    StringBuilder dateString = new StringBuilder();
    dateString.append(when.get(Calendar.YEAR));
    dateString.append(when.get(Calendar.MONTH) + 1);
    dateString.append(when.get(Calendar.DAY_OF_MONTH));
    dateString.append(when.get(Calendar.HOUR_OF_DAY));
    dateString.append(when.get(Calendar.MINUTE));
    dateString.append(when.get(Calendar.SECOND));
    return dateString.toString();
  }

  public static String getIncidentId() {
    // A transaction id in the log4j thread context wins, so the incident id shown to the user
    // matches the id in that request's log lines.
    String txnId = ThreadContext.get("txnId");
    if(StringUtil.isValid(txnId) == true){ return txnId;}
    // Otherwise the id is the date string, an underscore and the next counter value, such as the
    // digits from buildDateString followed by "_7".
    return String.valueOf(buildDateString() + "_" + incidentId.incrementAndGet());
  }

  public static void clearBrowserCache(HttpServletResponse response) {
    try {
      // setHeader replaces any earlier Cache-Control value, and the addHeader below appends a
      // second one instead of overwriting it.
      response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate"); // HTTP 1.1
      response.addHeader("Cache-Control", "post-check=0, pre-check=0");
      response.setHeader("Pragma", "no-cache"); // HTTP 1.0
      // A date of 0 is the epoch, so the response is already expired for any cache.
      response.setDateHeader("Expires", 0); // Proxies.
    } catch (Exception e) {
      s_logger.error("Failed to clear browser cache: " + e);
    }
  }

  public static final int EXCEPTION_MSG_LEN = EXCEPTION_MSG.length();
  public static final String GENERIC_SIGN_IN_ERROR_MSG = "Sorry, it looks like your session has expired. Please sign in again.";

  /**
   * Stops at the first non-null source; any exception on the way, such as a non-String "error"
   * attribute failing the cast, is logged and the value found so far, or null, is returned.
   */
  public static String getErrorMessage(HttpServletRequest request, Throwable exception) {
    String errorMsg = null;
    try {
      errorMsg = (String) request.getAttribute("error");
      if (errorMsg == null) {
        // Only the request parameter is escaped, since its text arrives from the client rather
        // than from server code; escapeHtml keeps a null as null so the lookup can continue.
        errorMsg = escapeHtml(request.getParameter("error"));
        if (errorMsg == null) {
          // getSession() creates a session if none exists.
          errorMsg = (String) request.getSession().getAttribute("error");
          if (errorMsg == null) {
            if (exception != null) {
              //get the message
              if (isThrowable(exception.getMessage()) == false) {
                errorMsg = exception.getMessage();
              }
              errorMsg = extractMessageAlone(errorMsg);
            }
          }
        }
      }
    } catch (Exception e) {
      s_logger.error("Failed to retrieve error message: " + ExceptionUtil.getDetails(e));
    }
    return errorMsg;
  }

  // true when the message is a loadable class name
  public static boolean isThrowable(final String message) {
    try {
      Class.forName(message);
    } catch (Exception e) {
      return Boolean.FALSE;
    }
    return Boolean.TRUE;
  }


  /**
   * Escapes one character at a time in a single pass, so "a<b" becomes "a&lt;b" and an existing
   * "&lt;" becomes "&amp;lt;".
   */
  private static String escapeHtml(final String text) {
    if (text == null) {
      return null;
    }
    StringBuilder escaped = new StringBuilder(text.length());
    for (char c : text.toCharArray()) {
      switch (c) {
        case '<': escaped.append("&lt;"); break;
        case '>': escaped.append("&gt;"); break;
        case '&': escaped.append("&amp;"); break;
        case '"': escaped.append("&quot;"); break;
        case '\'': escaped.append("&#39;"); break;
        default: escaped.append(c);
      }
    }
    return escaped.toString();
  }

  /**
   * Asks ParserUtil.plough for the text after the "Exception: " marker, passing the marker's
   * length; if the result fails StringUtil.isValid or plough throws, the original message is
   * returned unchanged.
   */
  public static String extractMessageAlone(String message) {
    try {
      String messageOnly = ParserUtil.plough(message, EXCEPTION_MSG, EXCEPTION_MSG_LEN);
      if (StringUtil.isValid(messageOnly) == false) {
        return message;
      }
      return messageOnly;
    } catch (Exception e) {
      return message;
    }
  }

  public static String getSessionExpMessage(App product, HttpServletRequest request) {
    try {
      // With no product given, the App stored under the session's "application" attribute is used,
      // creating a session if needed.
      if (product == null) {
        product = (App) request.getSession(true).getAttribute("application");
        if (product == null) {
          return GENERIC_SIGN_IN_ERROR_MSG;
        }
      }
      // GC_EASY and FAST_THREAD get a message linking to their own sign-in dialog; every other
      // App, and any exception such as a failed cast, falls back to the generic text.
      switch (product) {
        case GC_EASY :
          return "Sorry, it looks like your session has expired. Please <a href=\"gc-signin-modal.jsp\" data-toggle=\"modal\" class=\"hover-details\" data-target=\"#gc_signin_modal\"><u>sign in</u></a> again.";
        case FAST_THREAD :
          return "Sorry, it looks like your session has expired. Please <a href=\"ft-signin-modal.jsp\" class=\"hover-details\" data-toggle=\"modal\" data-target=\"#ft_signin_modal\"><u>sign in</u></a> again.";
      }
      return GENERIC_SIGN_IN_ERROR_MSG;
    } catch (Exception e) {
      s_logger
          .error("Failed to compute getSessionExpMessage(): " + ExceptionUtil.getDetails(e));
      return GENERIC_SIGN_IN_ERROR_MSG;
    }
  }

  /**
   * Not a compile-time constant: AppOffering is checked once when this class initializes, and
   * later offering changes do not alter the chosen text.
   */
  public static final String INCREASE_XMX = (AppOffering.isEnterprise() == Boolean.FALSE && AppOffering.isEnterpriseHosted() == Boolean.FALSE) ?
      "Heap Dump is too large to process, download <a href=\"heap-trial-registration.jsp\" target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>Enterprise Edition</u></a> and run tool locally." :
      "Heap Dump is too large to process, please increase -Xmx value in launch-heaphero.sh (or launch-heaphero.bat) file.";
  public static final String FILE_CORRUPTED = "Heap Dump file is corrupted. Please make sure to upload files in correct format.";
  public static final String IBM_NOT_SUPPORTED = "It looks like you have uploaded IBM heap dumps. We don't support IBM heap dumps yet! Sorry for the inconvenience.";
  public static final String HH_ONLY_BIN_SUPPORTED = "We support only binary format heap dumps. Text format heap dumps are NOT supported. Sorry for the inconvenience.";
  public static final String HEAP_PARSING_FAILED = "Heap Dump format not recognized. Please check whether you have uploaded correct file. Here are the <a href='https://blog.product.example/2016/06/06/how-to-take-thread-dumps-7-options/' target='_blank'>options to capture heap dump</a> in correct format.";
  public static final String FAILED_TO_UPLOAD_YOUR_HD_FILE = "Failed to upload your file. It's caused because of one of the following reasons:<br/>" +
      "<ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>" +
      "<li> You are using old version of the browser. Try a different browser or newer version</li>" +
      "<li> File size is very large.</li></ol><br/>" + RECOMMEND_HH_ENTERPRISE;
}
