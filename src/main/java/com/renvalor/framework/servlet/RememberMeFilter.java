/*
 * Restores a signed-in user from the REMEMBER_ME cookie before other processing. Each request gets
 * a session, created if it is absent. When the session holds no "user", the cookie value is looked
 * up through UserDAO; a matching user is stored in the session, and a value with no user clears
 * the cookie. Errors are only logged, and the finally block always passes the request on, so this
 * filter never blocks a request.
 */
package com.renvalor.framework.servlet;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.common.servlet.SignInServletInternal;
import com.renvalor.util.ExceptionUtil;

import java.io.IOException;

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

public class RememberMeFilter implements Filter {

	private static final Logger logger = initLogger();
	
	
	/**
	 * If logger creation fails, LCFilter's upload-dir check runs and null is returned.
	 */
	public static Logger initLogger(){
		try {
			return LogManager.getLogger(RememberMeFilter.class);
		} catch (Throwable e) {
			LCFilter.validateUploadDirSet();
		}
		return null;
	}
	
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		try {  
			HttpServletRequest req = (HttpServletRequest) request;
			HttpServletResponse res = (HttpServletResponse) response;
			// getSession(true) creates a session if none exists, so the user found later can be
			// stored in it.
			HttpSession session = req.getSession(true);
			User user = (User)req.getSession(true).getAttribute("user");
			if(user==null){
				String cookieId = SignInServletInternal.getCookieValue(req, "REMEMBER_ME");
				if(cookieId!=null){
					User userData = new UserDAO().selectByCookieId(cookieId);
					if(userData!=null) {
						// The user is stored only when the id held on the record equals the cookie
						// value exactly.
						if(cookieId.equals(userData.getCookieId()))
							session.setAttribute("user", userData);
					}	
					else 
						removeCookie(res, "REMEMBER_ME");
				}
			}
		} catch (Exception e){
			logger.error("Failed in RememberMeFilter"  + ExceptionUtil.getDetails(e));
		} finally {
			// Runs on every path, including after an exception, so the chain always continues.
			filterChain.doFilter(request, response);
		}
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
