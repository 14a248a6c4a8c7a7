/*
 * Guards a fixed set of servlet paths that need a signed-in user. For those paths, the user comes
 * from the existing session or, failing that, from the REMEMBER_ME cookie through UserDAO, which
 * creates a session when needed; all other paths pass straight through. The finally block makes
 * the decision: the chain continues when access was granted or the path is one of three index
 * pages, and otherwise a session-expired message is set and the request is forwarded to
 * /error.jsp. Exceptions are logged and leave the decision as it was before they occurred.
 */
package com.renvalor.framework.servlet;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.common.servlet.SignInServletInternal;
import com.renvalor.framework.BusinessOppurtunity;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RememberSessionFilter implements Filter{
	private static final Logger logger = initLogger();
	
	public static Logger initLogger(){
		try {
			return LogManager.getLogger(RememberSessionFilter.class);
		} catch (Throwable e) {
			// If logger creation fails, LCFilter's upload-dir check runs and null is returned.
			LCFilter.validateUploadDirSet();
		}
		return null;
	}
	
	/**
	 * Built once when the class loads, after the logger field above has been set.
	 */
	private static Map<String, Boolean> userDataResources = buildUserDataNeededResource();
	
	/**
	 * Keys are exact servlet paths matched case-sensitively by HashMap lookup; a path that is
	 * absent does not require a user.
	 */
	public static Map<String, Boolean> buildUserDataNeededResource (){
		Map<String, Boolean> userDataResources = new HashMap<>();
		userDataResources.put("/index.jsp", Boolean.TRUE);
		userDataResources.put("/gc-index.jsp", Boolean.TRUE);
		userDataResources.put("/gc-dashboard.jsp", Boolean.TRUE);
		userDataResources.put("/gc-dashboard-web.jsp", Boolean.TRUE);
		userDataResources.put("/gc-dashboard-api.jsp", Boolean.TRUE);
		userDataResources.put("/gc-threshold.jsp", Boolean.TRUE);
		userDataResources.put("/gc-report.jsp", Boolean.TRUE);
		userDataResources.put("/gc-billing.jsp", Boolean.TRUE);
		userDataResources.put("/gc-card-update-confirmation.jsp", Boolean.TRUE);
		userDataResources.put("/apikey", Boolean.TRUE);
		userDataResources.put("/gcuserreport", Boolean.TRUE);
		userDataResources.put("/apikey", Boolean.TRUE);
		userDataResources.put("/updatecard", Boolean.TRUE);
		userDataResources.put("/threshold", Boolean.TRUE);
		userDataResources.put("/cancel-subscription", Boolean.TRUE);
		userDataResources.put("/gc-personnel.jsp", Boolean.TRUE);
		
		
		userDataResources.put("/ft-index.jsp", Boolean.TRUE);
		userDataResources.put("/ft-dashboard-web.jsp", Boolean.TRUE);
		userDataResources.put("/ft-dashboard-api.jsp", Boolean.TRUE);
		userDataResources.put("/ft-billing.jsp", Boolean.TRUE);
		userDataResources.put("/ft-personnel-details.jsp", Boolean.TRUE);
		userDataResources.put("/ft-personnel-details-confirmation.jsp", Boolean.TRUE);
		userDataResources.put("/ft-subscription-confirmation.jsp", Boolean.TRUE);
		userDataResources.put("/ft-subscription-cancellation-confirmation.jsp", Boolean.TRUE);
		userDataResources.put("/ft-card-update-confirmation.jsp", Boolean.TRUE);
		return userDataResources;
	}
	
	
	public void doFilter(ServletRequest req, ServletResponse response,
			FilterChain filterChain) throws IOException,
			ServletException {
		

		// Starts false, so the request is refused unless a branch below grants it.
		boolean isContinue = Boolean.FALSE ;
				
		HttpServletRequest request= (HttpServletRequest)req;
		boolean isUserDataNeeded = isUserDataNeeded(request);
		try{
			// getSession(false) does not create a session, so a null value here means there is no
			// live session.
			HttpSession session = request.getSession(Boolean.FALSE);
			boolean isSessionActive = session != null ? Boolean.TRUE : Boolean.FALSE;
			if(isSessionActive){
				
				if(isUserDataNeeded){
					boolean isUserDataAvailable = retrieveUser(request, (HttpServletResponse)response, session);
					if(isUserDataAvailable){
						isContinue = Boolean.TRUE;
					}
					// The return still runs the finally block, which makes the actual
					// forward-or-continue decision.
					return;
				}else{
					isContinue = Boolean.TRUE;
					return;
				}
			}else{
				if(isUserDataNeeded){
					// Passes the null session along; retrieveUserFromCookie creates one only when
					// it finds a user.
					boolean isUserDataAvailable = retrieveUserFromCookie(request, (HttpServletResponse)response, session);
					if(isUserDataAvailable){
						isContinue = Boolean.TRUE;
					}
					return;
				}else{
					isContinue = Boolean.TRUE;
				}
			}
		}catch (Exception e){
			logger.error("Failed in session Validator"  + ExceptionUtil.getDetails(e));
		}finally {
			
			// Index pages always pass. For example, "/gc-dashboard.jsp" with no session and no
			// cookie is sent to the error page, while "/gc-index.jsp" in the same state goes on
			// down the chain.
			if(isContinue || isIndexPage(request)){
				filterChain.doFilter(request, response);
			}else{
				logger.error(BusinessOppurtunity.SESSION_DURATION_LIMITED.logMessage());
				UserErrorUtil.setErrorMsgInRequest(UserErrorUtil.sessionExpiredMsg(request), request);
				
		        // The request is forwarded instead of redirected, so the message set in the
		        // request attribute reaches error.jsp.
		        request.getRequestDispatcher("/error.jsp").forward(request, response);
			}
		}
	}
	
	/**
	 * Compares paths ignoring letter case, unlike the case-sensitive map lookup in
	 * isUserDataNeeded.
	 */
	public boolean isIndexPage(HttpServletRequest request){
		String path = request.getServletPath();
		if(path.equalsIgnoreCase("/index.jsp") 
			|| path.equalsIgnoreCase("/gc-index.jsp") 
			|| path.equalsIgnoreCase("/ft-index.jsp")){
			return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}
	
	
	/**
	 * A user already in the session is enough; otherwise the cookie is tried.
	 */
	public boolean retrieveUser(HttpServletRequest request, HttpServletResponse response, HttpSession session){
		User user  = (User)session.getAttribute("user");
		if(user!=null){
			logger.info("User info retrieved from session!");
			return Boolean.TRUE;
		}
		return retrieveUserFromCookie(request, response, session);
	}
	
	/**
	 * Returns true only when the cookie maps to a stored user, and puts that user into the
	 * session, creating the session if it is null. Any Throwable is logged and gives false.
	 */
	public boolean retrieveUserFromCookie(HttpServletRequest request, HttpServletResponse response, HttpSession session){
		try{
			String cookieId = SignInServletInternal.getCookieValue(request, "REMEMBER_ME");
			if(cookieId!=null){
				User user = new UserDAO().selectByCookieId(cookieId);
				if(user!=null) {
					if(session == null){
						session = request.getSession(true);
					}
					logger.info("User info retrieved from cookie!");
					session.setAttribute("user", user);
					return Boolean.TRUE;
				}
				else {
					// A cookie value with no matching user is cleared, so later requests skip the
					// lookup.
					removeCookie(response, "REMEMBER_ME");
				}
			}
		}catch (Throwable e) {
			logger.error("user info not found in cookie: "+ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	/**
	 * Static because it reads only the static path map; a missing key or any exception gives
	 * false.
	 */
	public static boolean isUserDataNeeded(HttpServletRequest request){
		try{
			String path = request.getServletPath();
			Boolean isUserDataNeeded = userDataResources.get(path);
			return isUserDataNeeded == null ? Boolean.FALSE : isUserDataNeeded;
		}catch(Exception e){
			
		}
		return Boolean.FALSE;
	}
	
	public String getRequestURL(ServletRequest request){
		try{
			StringBuffer url = ((HttpServletRequest)request).getRequestURL();
			String queryString = ((HttpServletRequest)request).getQueryString();
			if (queryString != null) {
			    url = url.append('?').append(queryString);
			}
			return url.toString();
		}catch(Exception e){
			logger.info("Failed to retrieve the URL: "+ExceptionUtil.getDetails(e));
		}
		return "";
	}
	
	/**
	 * Passes a null value and 0 to SignInServletInternal.addCookie, the form used here to clear
	 * the named cookie.
	 */
	public static void removeCookie(HttpServletResponse response, String name) {
		SignInServletInternal.addCookie(response, name, null, 0);
	}
	@Override
	public void destroy() {
		
	}

	@Override
	public void init(FilterConfig arg0) throws ServletException {
	
	}

}
