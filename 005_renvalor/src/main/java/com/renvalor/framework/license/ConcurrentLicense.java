/*
 * Caps how many HTTP sessions may be active at once under a concurrent license, using a static map
 * from session id to the client's remote address and host. accept is the entry point: a session
 * already in the map passes, otherwise canAddNewSession admits it while the map holds fewer
 * entries than the licensed count, and otherwise an IllegalAccessException carrying the filled-in
 * error message is thrown. setLicenseLimitType must be called before any limit applies,
 * sessionDestroyed frees a slot, and reset clears both pieces of static state.
 */
package com.renvalor.framework.license;

import com.renvalor.framework.text.TextBuilder;
import com.renvalor.util.ExceptionUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConcurrentLicense {
	public static final String ERROR_MESSAGE = "<h3>Access Denied</h3> As per your license, only @{allowed} active sessions are allowed. You have exceeded this limit. If you would like to upgrade your license, please contact <a href=\"mailto:sales@vendor.example\"><u class=\"hh_link\">sales@vendor.example.</u></a> Thanks.";
	
	private static final Logger s_logger = LogManager.getLogger(ConcurrentLicense.class);

	/**
	 * Keyed by session id, with values from buildValue; its size is the number of occupied license
	 * slots.
	 */
	private static Map<String, String> validSessions = new ConcurrentHashMap<>();
	/**
	 * Null means no concurrent license, and getLicenseLimitSessionCount then reports 0.
	 */
	private static UserLicenseLimit s_floatingLicenseLimitType;
	
	protected static void reset() {
		s_floatingLicenseLimitType = null;
		validSessions.clear();
	}

	public static String buildProblemStatement(long allowedLimit) {

		// The key matches the @{allowed} placeholder in ERROR_MESSAGE, so a limit of 5 yields
		// "only 5 active sessions are allowed".
		Map<String, Object> inputMap = new HashMap<String, Object>(1);
		inputMap.put("allowed", allowedLimit);
		String problemStatementTemplate = ERROR_MESSAGE;

		return TextBuilder.buildText(problemStatementTemplate, inputMap);
	}
	
	/**
	 * Example: with a limit of 5 and 5 sessions stored, an unseen session id fails both checks and
	 * this throws.
	 */
	public static boolean accept(HttpServletRequest request) throws IllegalAccessException {
		if (ConcurrentLicense.isSessionWithInLimit(request)) {
			return Boolean.TRUE;
		}

		if (ConcurrentLicense.canAddNewSession(request)) {
			return Boolean.TRUE;
		}

		String problemStatement = buildProblemStatement(getLicenseLimitSessionCount());
		throw (new IllegalAccessException(problemStatement));
	}
	
	public static boolean isSessionWithInLimit(HttpServletRequest request) {
		try {
			// Passing true creates a session if the request has none, so there is always an id to
			// look up.
			HttpSession session = request.getSession(Boolean.TRUE);
			String sessionId = session.getId();
			if (validSessions.get(sessionId) != null) {
				return Boolean.TRUE;
			}

			return Boolean.FALSE;
		} catch (Exception e) {
			s_logger.error("Failed to handle isSessionWithInLimit: " + ExceptionUtil.getDetails(e));
			return Boolean.TRUE;
		}
	}

	public static String buildValue( HttpServletRequest request){
		return request.getRemoteAddr() + "-" + request.getRemoteHost();
	}
	
	public static boolean canAddNewSession(HttpServletRequest request) {
		try {
			HttpSession session = request.getSession(Boolean.TRUE);
			// With no license type set the count is 0, so this test is false and nothing is added.
			if (validSessions.size() < getLicenseLimitSessionCount()){
				String value = buildValue(request) ;
				validSessions.put(session.getId(),value);
				s_logger.error(value + " - Adding session, since it's within license limit");
				return Boolean.TRUE;
			} else {
				s_logger.error("Session outside license limit. Users from following devices are active: "+getAllRemoteUsers());
				return Boolean.FALSE;
			}
			
		} catch (Exception e) {
			s_logger.error("Failed to handle sessionCreated: " + ExceptionUtil.getDetails(e));
			return Boolean.TRUE;
		}
	}

	/**
	 * A ", " follows every entry, so two sessions give "a, b, " with a trailing separator; on
	 * failure null is returned and is appended to the log text as is.
	 */
	private static String getAllRemoteUsers() {
		try {

			Iterator<String> iterator = validSessions.keySet().iterator();

			String sessionId = null;
			String IPAddress = null;

			StringBuilder builder = new StringBuilder();
			while (iterator.hasNext()){
				sessionId = iterator.next();
				IPAddress = validSessions.get(sessionId);
				builder.append(IPAddress).append(", ");
			}

			return builder.toString();

		} catch (Exception e) {
			s_logger.error("Failed to compute all active remote users: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
	

	public static void sessionDestroyed(HttpSession session) {
		try {
			// Without a license type nothing is tracked, so there is nothing to remove.
			if (!isConcurrentLicense()) {
				return;
			}
			
			validSessions.remove(session.getId());
			s_logger.info("Session terminated. Current active sessions size: "+validSessions.size());
		} catch (Exception e) {
			s_logger.error("Failed to handle sessionDestroyed: " + ExceptionUtil.getDetails(e));
		}
	}

	public static long getLicenseLimitSessionCount() {
		if (isConcurrentLicense()) {
			return s_floatingLicenseLimitType.getCount();
		} else {
			return 0;
		}
	}
	
	private static boolean isConcurrentLicense() {
		return s_floatingLicenseLimitType != null;
	}

	public static void setLicenseLimitType(UserLicenseLimit licenseLimitType) {
		s_floatingLicenseLimitType = licenseLimitType;
	}
}
