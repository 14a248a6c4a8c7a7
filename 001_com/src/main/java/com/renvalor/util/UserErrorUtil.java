/*
 * Builds and routes the user-facing error text for a servlet web app. It holds message constants,
 * many with HTML links, plus helpers that store an error under the "error" key in the session or
 * request and send the browser to an App's error page. It also has readers the error page uses to
 * get that text back. getErrorMessage and getErrorTitle first try a numeric code parameter through
 * getMessage and getTitle, then fall back to getErrorData. Writers and readers meet only through
 * the "error" attribute name, so both sides must use the same key.
 */
package com.renvalor.util;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.framework.servlet.RememberSessionFilter;
import com.renvalor.heaphero.entity.ErrorHandler;
import com.renvalor.heaphero.entity.ErrorRecommendation;
import com.renvalor.heaphero.entity.HDMetaData;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserErrorUtil extends BaseUserErrorUtil {
    public static final Logger s_logger = LogManager.getLogger(UserErrorUtil.class);

    /**
     * Each sign-in fragment carries HTML, so it only renders as a link when getErrorMessage
     * returns it unescaped, which happens for values not taken from the "error" request parameter.
     */
    public static final String SIGN_IN = "To see the requested page, please <a href='gc-signin-modal.jsp' type='button' " +
            "class='hover-details' data-toggle='modal'" +
            " data-target='#signin_modal'><u>sign in</u></a>.";

    public static final String FT_SIGN_IN = "To see the requested page, please <a href='ft-signin-modal.jsp' " +
            "type='button' class='hover-details' data-toggle='modal'" +
            " data-target='#signin_modal'><u>sign in</u></a>.";

    public static final String YCC_SIGN_IN = "To see the requested page, please <a href=\"#modal-signin\" rel=\"modal:open\" " +
            "type='button' class='hover-details color-green hyperlink'><u>sign in</u></a>.";

    public static final String UNABLE_TO_HANDLE_REQUEST = "Sorry, we are unable to handle your request!";
    public static final String SESSION_EXPIRED = "Sorry, your session has expired. ";
    public static final String REC_DISCALIMER = "(<b>CAUTION:</b> Please do thorough testing before implementing below recommendations.)";
    public static final String UPLOAD_AGAIN = "If you would like to view the report, please upload your file once again!";
    public static final String SESSION_EXPIRED_NEW_UPLOAD = "Sorry, your session has expired. If you would like to view the report, please upload your file once again!";
    public static final String SESSION_EXPIRED_SIGN_IN = "Sorry, your session has expired. To see the requested page, please <a href='gc-signin-modal.jsp' " +
            "type='button' class='hover-details' data-toggle='modal'" +
            " data-target='#signin_modal'><u>sign in</u></a>.";
    public static final String GENERIC_ERROR = "Sorry, Failed to handle your request";
    public static final String REPORT_SHARING_FAILED = "Failed to share the Report";
    /**
     * Name of the request parameter whose value getErrorData maps through
     * HttpResponseErrorStatusCode before any other error source is tried.
     */
    public static final String STATUS_CODE = "statusCode";
    public static final String AC_SIGN_IN = "To see the requested page, please <a id=\"academy-signin\" href=\"#modal-signin\" rel=\"modal:open\" data-ac=\"ac-signin\" " +
            "type='button' class='hover-details color-green hyperlink'><u>sign in</u></a>.";
    /**
     * Picks the expiry text in a fixed order: app-specific sign-in when
     * RememberSessionFilter.isUserDataNeeded is true, then the academy pages, then YCPE, and
     * otherwise the bare SESSION_EXPIRED. A null request returns early because every later check
     * reads it.
     */
    public static String sessionExpiredMsg(HttpServletRequest request) {
        if (request == null) {
            return SESSION_EXPIRED;
        }
        App app = App.getApp(request);
        if (RememberSessionFilter.isUserDataNeeded(request)) {
            // The null check comes before the switch because switching on a null enum throws
            // NullPointerException.
            if (app == null) {
                return SESSION_EXPIRED;
            } else {
                // There is no default, so an App other than GC_EASY or FAST_THREAD falls out of
                // the switch and on to the academy and YCPE checks. For example, FAST_THREAD
                // yields SESSION_EXPIRED followed by FT_SIGN_IN.
                switch (app) {
                    case GC_EASY: return SESSION_EXPIRED_SIGN_IN;
                    case FAST_THREAD: return SESSION_EXPIRED + FT_SIGN_IN;
                }
            }
        }
        if (AppOffering.isAcademyAppPages(request)) {
            return SESSION_EXPIRED + AC_SIGN_IN;
        }
        if (AppOffering.isYCPE()) {
            return SESSION_EXPIRED + YCC_SIGN_IN;
        }
        return SESSION_EXPIRED;
    }

    public static final String FAILED_TO_UPLOAD_YOUR_FILE = "Failed to upload your file. It's caused because of one of the following reasons:" +
            "<br/><ol><li> Your corporate firewall/network connectivity issue preventing you to upload files.</li>" +
            "<li> You are using old version of the browser. Try a different browser or newer version</li>" +
            "<li> File size is very large.</li></ol><br/>";
    public static final String FILE_DELETED = "Unable to find Report file. Is this file deleted?";
    public static final String FAILED_TO_UNCOMPRESS = "Failed to uncompress the file. Make sure properly compressed (*.zip, *.gzip) file is uploaded. " +
            "If not upload the file with out compression.";
    public static final String PARSING_FAILED = "File not recognized. Please check whether you uploaded right file.";
    public static final String GC_PARSING_FAILED = "GC Log format not recognized. Please check whether you uploaded right GC log file.";
    public static final String REFRESH_NOT_SUPPORTED =  "It looks like Refresh button is clicked. We don't support Refresh on this page, in respect to our green architecture. " +
            UPLOAD_AGAIN;
    public static final String THREAD_DUMP_UPLOADED = "You have uploaded <b>Thread dump</b> instead of GC Log. Please upload GC Log.";

    public static final String GC_PARSING_FAILED_COMPRESSED_FORMAT = "GC Log format not recognized. Failed to read the compressed file format you have sent. " +
            "We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.";
    public static final String GC_UNSUPPORTED_FORMAT = "It looks like you have uploaded .hprof files. They don't contain GC Logs";
    public static final String UNABLE_RECOGNIZE_EVEN_ONE_LINE = "Unable to parse any line in the log file. Please check format of the GC log file.";

    /**
     * Concatenated once when the class initialises, so it reflects the value of
     * BusinessOppurtunity.RECOMMEND_ENTERPRISE at that moment.
     */
    public static final String FAILED_TO_UPLOAD_YOUR_GC_FILE =  FAILED_TO_UPLOAD_YOUR_FILE +
            BusinessOppurtunity.RECOMMEND_ENTERPRISE;
    public static final String FT_MARKETING_TEXT = "purchase <a href=\"ft-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, secure, unlimited report archival " +
            "and unlimited file size uploads";
    public static final String RECOMMEND_FT_ENTERPRISE = "We recommend you to " + FT_MARKETING_TEXT;

    public static final String THREAD_PARSING_FAILED = "Thread Dump format not recognized. Please check whether you have uploaded correct file." +
                                                 " Here are the <a href='https://blog.example/2016/06/06/how-to-take-thread-dumps-7-options/' target='_blank'>options to " +
                                                 "capture Thread dump</a> in correct format.";
    public static final String UNABLE_TO_READ = "Unable to read the file, check whether contents in the file are valid";

    public static final String THREAD_PARSING_FAILED_COMPRESSED_FORMAT = "Thread Dump format not recognized. Failed to read the compressed file format you have sent. " +
            "We only support .zip, .gz, .xz, .lzma, .tgz, .z, .lz4, .sz, .deflate, compressed file formats.";
    public static final String FT_UNSUPPORTED_FORMAT = "It looks like you have uploaded .hprof files. They don't contain Thread dumps";

    public static final String FAILED_TO_UPLOAD_YOUR_FT_FILE =  FAILED_TO_UPLOAD_YOUR_FILE +
            RECOMMEND_FT_ENTERPRISE;
    public static final String ERROR_1001 = "Thread Dumps are not uploaded";

    /** Heap Dump Related */
    public static final String HH_MARKETING_TEXT = "purchase <a href=\"heap-pricing.jsp\"><u>'Enterprise Edition'</u></a> to enjoy 10x faster, " +
            "secure, unlimited report archival and unlimited file size uploads";
    public static final String RECOMMEND_HH_ENTERPRISE = "We recommend you to " + HH_MARKETING_TEXT;

    /**
     * As a static final, this is chosen once at class load from the AppOffering state then, and it
     * does not follow later changes to that state.
     */
    public static final String INCREASE_XMX = AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() ? "Heap Dump is too large to process, please increase -Xmx value in launch-heaphero.sh (or launch-heaphero.bat) file." :
            "Heap Dump is too large to process, download <a href=\"heap-trial-registration.jsp\" target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>Enterprise Edition</u></a> and run tool locally.";

    public static final String FILE_CORRUPTED = "Heap Dump file is corrupted. Please make sure to upload files in correct format.";
    public static final String IBM_NOT_SUPPORTED = "It looks like you have uploaded IBM heap dumps. We don't support IBM heap dumps yet! Sorry for the inconvenience.";
    public static final String HH_ONLY_BIN_SUPPORTED = "We support only binary format heap dumps. Text format heap dumps are NOT supported. Sorry for the inconvenience.";
    public static final String HEAP_PARSING_FAILED = "Heap Dump format not recognized. Please check whether you have uploaded correct file. " +
            "Here are the <a href='https://blog.example/2016/06/06/how-to-take-thread-dumps-7-options/' target='_blank'>options to " +
            "capture heap dump</a> in correct format.";
    public static final String FAILED_TO_UPLOAD_YOUR_HD_FILE =  FAILED_TO_UPLOAD_YOUR_FILE +
            RECOMMEND_HH_ENTERPRISE;

    public static final String EXCEPTION_MSG = "Exception: ";

    /**
     * Setting a session attribute to null has the same effect as removing it. getSession(true)
     * creates a session if none exists, so this never sees a null session.
     */
    public static void clearSessionError(HttpServletRequest request) {
        HttpSession session = request.getSession(Boolean.TRUE);
        session.setAttribute("error", null);
    }

    /**
     * Stores the message where getErrorData checks last. The value stays in the session until
     * clearSessionError or another call overwrites it.
     */
    public static void setErrorMsgInSession(String errorMessage, HttpServletRequest request) {
        HttpSession session = request.getSession(Boolean.TRUE);
        session.setAttribute("error", errorMessage);
    }

    public static void setErrorMsgInRequest(String errorMessage, HttpServletRequest request) {
        request.setAttribute("error", errorMessage);
    }

    /**
     * Stores the message in the session because a redirect starts a new request, and any request
     * attribute would be lost. A null app falls back to App.NO_APP.
     */
    public static void redirectErrorPage(String errorMessage, HttpServletRequest request, HttpServletResponse response, App app) throws IOException, ServletException {
        s_logger.error(errorMessage);
        if (app == null) {
            app = App.NO_APP;
        }
        setErrorMsgInSession(errorMessage, request);
        response.sendRedirect(app.errorPage());
    }

    /**
     * Unlike redirectErrorPage, this writes the error page path into the response body instead of
     * redirecting. The client must act on that text itself.
     */
    public static void routeToErrorPage(String errorMessage, HttpServletRequest request, HttpServletResponse response, App app) throws IOException, ServletException {
        s_logger.error(errorMessage);
        if (app == null) {
            app = App.NO_APP;
        }
        setErrorMsgInSession(errorMessage, request);
        response.getWriter().write(app.errorPage());
    }

    /**
     * Forwards on the server within the same request, so the session copy and the original request
     * both reach the error page.
     */
    public static void routeToErrorPage(String errorMessage, ServletContext servletContext,
                                        HttpServletRequest request, HttpServletResponse response, App app) throws IOException, ServletException {
        if (app == null) {
            app = App.NO_APP;
        }
        s_logger.error(errorMessage);
        setErrorMsgInSession(errorMessage, request);
        request.getRequestDispatcher(app.errorPage()).forward(request, response);
    }

    public static void routeToTestFriendlyErrorPage(String errorMessage, HttpServletRequest request, HttpServletResponse response, App app) throws IOException, ServletException {
        if (app == null) {
            app = App.NO_APP;
        }
        s_logger.error(errorMessage);
        setErrorMsgInSession(errorMessage, request);
        // In a test context the message is still logged and stored in the session, but no forward
        // happens.
        if (!TContext.isTest()) {
            request.getRequestDispatcher(App.fwdFriendlyURL(app.errorPage())).forward(request, response);
        }
    }

    public static void clearBrowserCache(HttpServletResponse response) {
        try {
            response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate, post-check=0, pre-check=0");
            response.setHeader("Pragma", "no-cache");
            response.setDateHeader("Expires", 0);
        } catch (Exception e) {
            s_logger.error("Failed to clear browser cache: " +e);
        }
    }

    /**
     * Returns the first error found in this order: a mapped statusCode parameter, the request
     * attribute "error", the request parameter "error", the session attribute "error", and lastly
     * the exception message. Returns null when none is present.
     */
    public static String getErrorData(HttpServletRequest request, Throwable exception) {
        String errorMsg = null;
        try {
            errorMsg = request.getParameter(STATUS_CODE) != null ? HttpResponseErrorStatusCode.getErrorMessage(request.getParameter(STATUS_CODE)) : null;
            if (errorMsg == null) {
                errorMsg = (String) request.getAttribute("error");
                if (errorMsg == null) {
                    errorMsg = request.getParameter("error");
                    if (errorMsg == null) {
                        // getSession() with no argument creates a session when none exists, so
                        // this lookup does not return a null session.
                        errorMsg = (String) request.getSession().getAttribute("error");
                        if (errorMsg == null && exception != null) {
                            // A message that Class.forName can load is not taken as text, so
                            // errorMsg stays null here. extractMessageAlone then runs on whatever
                            // errorMsg holds.
                            if (!isThrowable(exception.getMessage())) {
                                errorMsg = exception.getMessage();
                            }
                            errorMsg = extractMessageAlone(errorMsg);
                        }
                    }
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to retrieve error message: " + ExceptionUtil.getDetails(e));
        } finally {
            // This runs even after a caught failure. Under tight security, an unsafe message
            // throws IllegalArgumentException, which replaces the normal return. getErrorMessage
            // and getErrorTitle catch it and fall back to their defaults.
            if (SecurityUtil.isTightSecure(request) && !SecurityUtil.isSecureInput(errorMsg)) {
                throw new IllegalArgumentException();
            }
        }
        return errorMsg;
    }

    /** This method parses the error code and returns more details about the error to be displayed in error page */
    public static String getErrorMessage(HttpServletRequest request, Throwable exception) {
        // A numeric error code from getMessage takes priority. Free-text error data is only used
        // when that gives nothing valid.
        try {
            String message = getMessage(request);
            if (StringUtil.isValid(message)) {
                return message;
            }
            String errorData = getErrorData(request, exception);
            if (!StringUtil.isValid(errorData)) {
                return GENERIC_ERROR;
            }
            // Compared before any decoding, because the raw parameter value is what matches
            // errorData when it came from the request.
            boolean fromParam = isFromErrorParam(request, errorData);
            // Data may be Base64 as a whole, and each "_@_" part may also be Base64 on its own, so
            // decoding happens at both levels.
            if (CodecUtil.isBase64(errorData)) {
                errorData = CodecUtil.base64Decode(errorData);
            }
            // The split uses "_@_" as a regex, which has no special characters here. For "Upload
            // failed_@_File too large", tokens[1] is "File too large". With three parts, anything
            // after the second is ignored.
            String[] tokens = errorData.split("_@_");
            if (tokens.length > 1) {
                String tokenMsg = CodecUtil.isBase64(tokens[1])? CodecUtil.base64Decode(tokens[1]) : tokens[1];
                // Only values from the client's "error" parameter are escaped. Server-stored
                // messages keep their HTML links.
                return fromParam ? escapeHtml(tokenMsg) : tokenMsg;
            }
            // With no separator, the whole string is the message. A decoded value may still be
            // Base64 and gets one more decode.
            String dataMsg = CodecUtil.isBase64(errorData) ? CodecUtil.base64Decode(errorData) : errorData;
            return fromParam ? escapeHtml(dataMsg) : dataMsg;
        } catch (Exception e) {
            s_logger.error("Failed to retrieve error message: " + ExceptionUtil.getDetails(e));
            return GENERIC_ERROR;
        }
    }

    /** This method parses the error code and return title for error to display */
    public static String getErrorTitle(HttpServletRequest request, Throwable exception) {
        // Mirrors getErrorMessage but reads tokens[0]. Data without a "_@_" separator has no title
        // and gets "Error".
        try {
            String title = getTitle(request);
            if (StringUtil.isValid(title)) {
                return title;
            }
            String errorData = getErrorData(request, exception);
            if (!StringUtil.isValid(errorData)) {
                return "Error";
            }
            boolean fromParam = isFromErrorParam(request, errorData);
            if (CodecUtil.isBase64(errorData)) {
                errorData = CodecUtil.base64Decode(errorData);
            }
            String[] tokens = errorData.split("_@_");
            if (tokens.length <= 1) {
                return "Error";
            }
            String titleMsg = CodecUtil.isBase64(tokens[0]) ? CodecUtil.base64Decode(tokens[0]) : tokens[0];
            return fromParam ? escapeHtml(titleMsg) : titleMsg;
        } catch (Exception e) {
            s_logger.error("Failed to retrieve error message: " + ExceptionUtil.getDetails(e));
            return "Error";
        }
    }

    /**
     * True only when the "error" parameter exists and equals the data exactly. Data from an
     * attribute or the session matches only if the parameter holds the same string.
     */
    private static boolean isFromErrorParam(HttpServletRequest request, String errorData) {
        String param = request.getParameter("error");
        return param != null && param.equals(errorData);
    }

    /**
     * Replaces "&" first, so the ampersands in entities added later are not escaped again. For
     * example, "<b>" becomes "&lt;b&gt;".
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Returns true for any name Class.forName can load, not only Throwable classes. A null message
     * makes Class.forName throw NullPointerException, which is caught here and gives false.
     */
    public static boolean isThrowable(String message) {
        try {
            Class.forName(message);
        } catch (Exception e) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * The length of "Exception: " is 11. It is declared after EXCEPTION_MSG, so that constant is
     * already set when this is computed.
     */
    public static final int EXCEPTION_MSG_LEN = EXCEPTION_MSG.length();

    public static final String GENERIC_SIGN_IN_ERROR_MSG = "Sorry, it looks like your session has expired. Please sign in again.";
    /**
     * Names of the query parameters that getMessage and getTitle read. Each value is Base64
     * encoded.
     */
    public static final String CODE_PARAM = "code";
    public static final String IS_COMPRESSED_FILE = "is_cf";
    public static final String HD_FILENAME = "hd";

    /**
     * Calls ParserUtil.plough with the "Exception: " marker and its length. The original message
     * is kept when the result is not valid or the call throws.
     */
    public static String extractMessageAlone (String message) {
        try {
            String messageOnly = ParserUtil.plough(message, EXCEPTION_MSG, EXCEPTION_MSG_LEN);
            if (!StringUtil.isValid(messageOnly)) {
                return message;
            }
            return messageOnly;
        } catch (Exception e) {
            return message;
        }
    }

    /**
     * With no product given, it falls back to the "application" session attribute. Products other
     * than GC_EASY and FAST_THREAD, or a failure along the way, get GENERIC_SIGN_IN_ERROR_MSG.
     */
    public static String getSessionExpMessage(App product, HttpServletRequest request) {
        try {
            if (product == null) {
                product = (App) request.getSession(Boolean.TRUE).getAttribute("application");
                if (product == null) {
                    return GENERIC_SIGN_IN_ERROR_MSG;
                }
            }
            switch (product) {
                case GC_EASY: return "Sorry, it looks like your session has expired. Please <a href=\"gc-signin-modal.jsp\" data-toggle=\"modal\" " +
                        "class=\"hover-details\" data-target=\"#signin_modal\"><u>sign in</u></a> again.";
                case FAST_THREAD: return "Sorry, it looks like your session has expired. Please <a href=\"ft-signin-modal.jsp\" class=\"hover-details\" " +
                        "data-toggle=\"modal\" data-target=\"#signin_modal\"><u>sign in</u></a> again.";
            }
            return GENERIC_SIGN_IN_ERROR_MSG;
        } catch (Exception e) {
            s_logger.error("Failed to compute getSessionExpMessage(): " + ExceptionUtil.getDetails(e));
            return GENERIC_SIGN_IN_ERROR_MSG;
        }
    }

    /**
     * Returns null on any failure, including invalid Base64 or a code that is not an integer. The
     * caller then moves on to the free-text error data.
     */
    public static String getMessage(HttpServletRequest request) {
        try {
            String code = request.getParameter(CODE_PARAM);
            if (!StringUtil.isValid(code)) {
                return null;
            }
            code = CodecUtil.base64Decode(code);
            ErrorHandler error = ErrorHandler.getErrorByCode(Integer.parseInt(code));
            String isCompressedFileStr = request.getParameter(IS_COMPRESSED_FILE);
            // Boolean.parseBoolean is true only for a decoded "true" in any case. Any other value,
            // or a missing parameter, means not compressed.
            boolean isCompressedFile = StringUtil.isValid(isCompressedFileStr) ? Boolean.parseBoolean(CodecUtil.base64Decode(isCompressedFileStr)) : Boolean.FALSE;
            String fileName = request.getParameter(HD_FILENAME);
            HDMetaData metadata = new HDMetaData();
            // A compressed upload is marked as ZIP and anything else gets a null encoding. This
            // metadata goes to ErrorRecommendation.buildRecommendations together with the
            // looked-up error.
            metadata.setContentEncdoing(isCompressedFile? ContentEncoding.ZIP : null);
            metadata.setHDFileName(StringUtil.isValid(fileName) ? CodecUtil.base64Decode(fileName) : null);
            return ErrorRecommendation.buildRecommendations(metadata, error);
        } catch (Exception ex) {
            s_logger.error("Failed to get error message for error page - " + ExceptionUtil.getDetails(ex));
            return null;
        }
    }

    /**
     * Uses the same Base64 integer code as getMessage. If getErrorByCode returns null, calling
     * getTitle throws, and the catch turns that into a null title.
     */
    public static String getTitle(HttpServletRequest request) {
        try {
            String code = request.getParameter(CODE_PARAM);
            if (!StringUtil.isValid(code)) {
                return null;
            }
            code = CodecUtil.base64Decode(code);
            ErrorHandler error = ErrorHandler.getErrorByCode(Integer.parseInt(code));
            return error.getTitle();
        } catch (Exception ex) {
            s_logger.error("Failed to get error title for error page - " + ExceptionUtil.getDetails(ex));
            return null;
        }
    }
}
