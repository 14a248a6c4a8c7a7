/*
 * Caps how many HTTP sessions may use the application at once under a concurrent license. The ids
 * of admitted sessions are held in a static map shared by every request. accept lets a known
 * session through, registers a new one while the map is smaller than the limit, and otherwise
 * throws with a message naming the limit. sessionDestroyed frees a slot, and the limit comes from
 * whatever was passed to setLicenseLimitType.
 */
package com.renvalor.framework.license;

import com.renvalor.framework.text.TextBuilder;
import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConcurrentLicense {

    public static final String ERROR_MESSAGE = "<h3>Access Denied</h3> As per your license, only @{allowed} active sessions are "
            + "allowed. You have exceeded this limit. If you would like to upgrade your license, please contact "
            + "<a href=\"mailto:sales@vendor.example\"><u class=\"hh_link\">sales@vendor.example.</u></a> Thanks.";
    private static final Logger s_logger = LogManager.getLogger(ConcurrentLicense.class);

    /**
     * Only the keys matter, and each value put is TRUE. The map is concurrent so that several
     * request threads can read and update it.
     */
    private static Map<String, Boolean> validSessions = new ConcurrentHashMap<>();
    private static UserLicenseLimit s_floatingLicenseLimitType;

    /**
     * Clears both the limit and all admitted sessions, leaving no concurrent license in force.
     */
    protected static void reset() {
        s_floatingLicenseLimitType = null;
        validSessions.clear();
    }

    
    /**
     * Fills the @{allowed} placeholder of ERROR_MESSAGE from a map keyed "allowed".
     */
    public static String buildProblemStatement(long allowedLimit) {

        Map<String, Object> inputMap = new HashMap<>(1);
        inputMap.put("allowed", allowedLimit);

        return TextBuilder.buildText(ERROR_MESSAGE, inputMap);
    }

    public static boolean accept(HttpServletRequest request) throws IllegalAccessException {

        if (isSessionWithInLimit(request)) {
            return Boolean.TRUE;
        } else if (canAddNewSession(request)) {
            return Boolean.TRUE;
        }

        String problemStatement = buildProblemStatement(getLicenseLimitSessionCount());
        throw new IllegalAccessException(problemStatement);
    }


    public static boolean isSessionWithInLimit(HttpServletRequest request) {
        try {
            // getSession(TRUE) creates a session if the request has none, so a first request gets
            // a fresh id that has not yet been admitted.
            HttpSession session = request.getSession(Boolean.TRUE);

            String sessionId = session.getId();
            if (validSessions.get(sessionId) != null) {
                return Boolean.TRUE;
            }

            return Boolean.FALSE;

        } catch (Exception e) {
            s_logger.error("Failed to handle isSessionWithInLimit: " + ExceptionUtil.getDetails(e));
        }

        // Any exception is logged, and the request is treated as within the limit.
        return Boolean.TRUE;
    }


    public static boolean canAddNewSession(HttpServletRequest request) {
        try {
            HttpSession session = request.getSession(Boolean.TRUE);

            // With no concurrent license the limit is 0, so this test fails and no session is
            // admitted. With a limit of 5 and five ids held, a sixth session is refused until one
            // is removed.
            if (validSessions.size() < getLicenseLimitSessionCount()) {
                validSessions.put(session.getId(), Boolean.TRUE);
                s_logger.error("Session with in license limit");
                return Boolean.TRUE;
            } else {
                s_logger.error("Session outside license limit");
                return Boolean.FALSE;
            }
        } catch (Exception e) {
            s_logger.error("Failed to handle sessionCreated: " + ExceptionUtil.getDetails(e));
        }

        return Boolean.TRUE;
    }


    public static void sessionDestroyed(HttpSession session) {
        try {
            // Without a concurrent license no session was registered, so there is nothing to
            // remove.
            if (!isConcurrentLicense()) {
                return;
            }

            validSessions.remove(session.getId());

        } catch (Exception e) {
            s_logger.error("Failed to handle sessionDestroyed: " + ExceptionUtil.getDetails(e));
        }
    }


    /**
     * Returns 0 when no concurrent license has been set.
     */
    public static long getLicenseLimitSessionCount() {
        if (isConcurrentLicense()) {
            return s_floatingLicenseLimitType.getCount();
        }
        return 0;
    }


    private static boolean isConcurrentLicense() {
        return (s_floatingLicenseLimitType != null) ? true : false;
    }


    public static void setLicenseLimitType(UserLicenseLimit licenseLimitType) {
        s_floatingLicenseLimitType = licenseLimitType;
    }

}
