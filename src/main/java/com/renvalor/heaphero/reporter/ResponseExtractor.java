/*
 * Validates requests for per-item detail pages and serves those pages from report data kept in the
 * HTTP session. The validators return null when a request is usable and a user-facing message
 * otherwise. The getters read the "id" parameter as a key into the session's "hdJsonResponse"
 * WebResponse (large classes, large objects or memory leak suspects) and return that PageDetail's
 * title or content. A bad id or session makes getRequestId or the lookup fail, and each getter's
 * catch turns that into an apology message, so callers are expected to validate first.
 * replaceHostName fills the URL_PREFIX placeholder in generated JSON.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.heaphero.api.pojo.PageDetail;
import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResponseExtractor {
    protected static final Logger s_logger = LogManager.getLogger(BaseHTMLBuilder.class);

    public static final String TYPE = "type";

    /**
     * Null means "id" is present and parses as an int, e.g. "id=3"; "id=abc" or no id gives the
     * session-expired message, and no range check is made here.
     */
    public static String isRequestValid(HttpServletRequest request) {
        try {
            String classIdString = request.getParameter("id");

            if (!StringUtil.isValid(classIdString)) {
                return "Sorry, it looks like session has expired. Please retry. If problem continues, " +
                    "please send email to support@vendor.example." +
                    " We will take a look at it ASAP.";
            }

            try {
                // The parsed value is not used; parsing serves only as the format check.
                Integer requestId = Integer.valueOf(classIdString);
            } catch (Exception e) {
                return "Sorry, it looks like session has expired. Please retry. If problem continues, " +
                    "please send email to support@vendor.example." +
                    " We will take a look at it ASAP.";
            }

            return null;

        } catch (Exception e) {
            s_logger.error("Failed to isClassRefRequestValid(): " + ExceptionUtil.getDetails(
                e));
            return "Sorry! Failed to report. Please retry. If problem continues, " +
                "please send email to support@vendor.example." +
                " We will take a look at it ASAP.";
        }
    }

    /**
     * Throws NumberFormatException when "id" is missing or not an integer; the getters below rely
     * on their catch blocks for that case.
     */
    public static Integer getRequestId(HttpServletRequest request) {
        String requestIdString = request.getParameter("id");
        return Integer.valueOf(requestIdString);
    }

    public static WebResponse getWebResponse(HttpServletRequest request) {
        // Yields null when the session has no "hdJsonResponse" attribute, which the callers' catch
        // blocks absorb.
        return (WebResponse) request.getSession().getAttribute("hdJsonResponse");
    }

    /**
     * Invalid input and any exception return the input unchanged.
     */
    public static String replaceHostName(String jsonString, HttpServletRequest request) {
        try {
            if (!StringUtil.isValid(jsonString)) {
                return jsonString;
            }

            Boolean overrideLocalHost = Boolean.TRUE;
            // Enterprise and trial offerings ask ShareURLUtil not to override a localhost prefix,
            // and every other offering asks it to.
            if (AppOffering.isEnterprise() || AppOffering.isTrial()) {
                overrideLocalHost = Boolean.FALSE;
            }

            // replaceAll takes a regex and a replacement pattern, so '$' or '\' in the prefix
            // would be read as replacement syntax.
            String replacedString = jsonString.replaceAll("URL_PREFIX", ShareURLUtil.urlPrefix(
                request, overrideLocalHost));

            return replacedString;
        } catch (Exception e) {
            s_logger.error("Failed to replace hostname: " + ExceptionUtil.getDetails(e));
        }
        return jsonString;
    }

    public static String getClassReferencesTitle(HttpServletRequest request) {
        try {
            WebResponse webResponse = getWebResponse(request);
            Integer requestId = getRequestId(request);
            // A lookup that finds nothing leaves pageDetail null or throws, and either way the
            // catch returns the apology text instead of the title.
            PageDetail pageDetail = webResponse.largeClassesResponse.getClassDetails()
                                                                    .get(requestId);
            return pageDetail.title;

        } catch (Exception e) {
            s_logger.error("Failed to getClassReferencesTitle(): " + ExceptionUtil.getDetails(
                e));
            return "Sorry! Failed to report. Please retry. If problem continues, " +
                "please send email to support@vendor.example." +
                " We will take a look at it ASAP.";
        }
    }

    public static String getClassReferences(HttpServletRequest request) {
        try {
            WebResponse webResponse = getWebResponse(request);
            Integer requestId = getRequestId(request);
            PageDetail pageDetail = webResponse.largeClassesResponse.getClassDetails()
                                                                    .get(requestId);
            return pageDetail.content;
        } catch (Exception e) {
            s_logger.error("Failed to getClassReferences(): " + ExceptionUtil.getDetails(
                e));
            return "Sorry! Failed to report. Please retry. If problem continues, " +
                "please send email to support@vendor.example." +
                " We will take a look at it ASAP.";
        }
    }

    public static String getObjectReferencesTitle(HttpServletRequest request) {
        try {
            WebResponse webResponse = getWebResponse(request);
            Integer requestId = getRequestId(request);
            // Same lookup as the class pages, but against the large-objects response.
            PageDetail pageDetail = webResponse.largeObjectsResponse.objectDetails
                .get(requestId);
            return pageDetail.title;

        } catch (Exception e) {
            s_logger.error("Failed to getClassReferencesTitle(): " + ExceptionUtil.getDetails(
                e));
            return "Sorry! Failed to report. Please retry. If problem continues, " +
                "please send email to support@vendor.example." +
                " We will take a look at it ASAP.";
        }
    }

    public static String getObjectReferences(HttpServletRequest request) {
        try {
            WebResponse webResponse = getWebResponse(request);
            Integer requestId = getRequestId(request);
            PageDetail pageDetail = webResponse.largeObjectsResponse.objectDetails
                .get(requestId);
            return pageDetail.content;
        } catch (Exception e) {
            s_logger.error("Failed to getClassReferences(): " + ExceptionUtil.getDetails(
                e));
            return "Sorry! Failed to report. Please retry. If problem continues, " +
                "please send email to support@vendor.example." +
                " We will take a look at it ASAP.";
        }
    }

    public static String getMemLeakTitle(HttpServletRequest request) {
        try {
            WebResponse webResponse = getWebResponse(request);
            Integer requestId = getRequestId(request);
            // Looks up the memory leak suspect page by id, with the same failure handling as the
            // other getters.
            PageDetail pageDetail = webResponse.memLeakSuspects.objectDetails.get(requestId);
            return pageDetail.title;
        } catch (Exception e) {
            s_logger.error("Failed to getMemLeakTitle(): " + ExceptionUtil.getDetails(
                e));
            return "Sorry! Failed to report. Please retry. If problem continues, " +
                "please send email to support@vendor.example." +
                " We will take a look at it ASAP.";
        }
    }

    public static String getMemLeakDetails(HttpServletRequest request) {
        try {
            WebResponse webResponse = getWebResponse(request);
            Integer requestId = getRequestId(request);
            PageDetail pageDetail = webResponse.memLeakSuspects.objectDetails.get(requestId);
            return pageDetail.content;
        } catch (Exception e) {
            s_logger.error("Failed to getMemLeakDetails(): " + ExceptionUtil.getDetails(
                e));
            return "Sorry! Failed to report. Please retry. If problem continues, " +
                "please send email to support@vendor.example." +
                " We will take a look at it ASAP.";
        }
    }

    /**
     * Null only when "id" and "type" are both present, the type resolves, and the session's
     * "hdHtmlBuilders" holds a non-null reference chain at index id in that type's summaries list.
     */
    public static String isTypeRefRequestValid(HttpServletRequest request) {

        try {
            String idString = request.getParameter("id");
            String problemTypeString = request.getParameter(TYPE);

            if (!StringUtil.isValid(idString) || !StringUtil.isValid(problemTypeString)) {
                return "Sorry, it looks like session has expired. Please retry. If problem continues, " +
                    "please send email to support@vendor.example." +
                    " We will take a look at it ASAP.";
            }

            ProblemType problemType = null;
            try {
                Integer requestId = Integer.valueOf(idString);
                problemType = ProblemType.fromText(problemTypeString);
                HeapHTMLBuilders builders =
                    (HeapHTMLBuilders) request.getSession().getAttribute("hdHtmlBuilders");
                Map<ProblemType, List<ReferenceChain>> problemSummaries =
                    builders.refChainHB.summariesMap;
                List<ReferenceChain> summaries = problemSummaries.get(problemType);
                // List.get unboxes the id as an index, so a negative or too-large id throws; e.g.
                // with 3 summaries, id=5 ends in the inner catch and returns the failure message.
                ReferenceChain referenceChain = summaries.get(requestId);

                if (referenceChain == null) {
                    return "Sorry! Failed to report. Please retry. If problem continues, " +
                        "please send email to support@vendor.example." +
                        " We will take a look at it ASAP.";
                }
            } catch (Exception e) {
                // Failures here are not logged; only the outer catch logs.
                return "Sorry! Failed to report. Please retry. If problem continues, " +
                    "please send email to support@vendor.example." +
                    " We will take a look at it ASAP.";
            }

            return null;

        } catch (Exception e) {
            s_logger.error("Failed to isClassRefRequestValid(): " + ExceptionUtil.getDetails(
                e));
            return "Sorry! Failed to report. Please retry. If problem continues, " +
                "please send email to support@vendor.example." +
                " We will take a look at it ASAP.";
        }
    }
}
