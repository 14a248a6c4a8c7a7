/*
 * Logs the user out: it removes the REMEMBER_ME cookie, redirects to either the thank-you page or
 * the index page of the current application, and invalidates the HTTP session. doGet and doPost
 * share doProcess; failures there are logged, and the user is forwarded to the application's error
 * page with a message stored through UserErrorUtil.
 */
package com.renvalor.common.servlet;

import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.renvalor.framework.servlet.RememberSessionFilter;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This servlet is used to remove/delete/invalidate the active session
 * when the user logout.
 * 
 */
@SuppressWarnings("serial")
public class LogoutServlet extends HttpServlet
{
    private static final Logger s_logger = LogManager.getLogger(LogoutServlet.class);

    /**
     * A request parameter p with the value ty, checked by isThankyouPage, selects the thank-you
     * redirect; PAGE_THANK_YOU_PARAMETER holds the same pair as query-string text.
     */
    public static final String PAGE_NAME = "p";
    public static final String THANK_YOU_PAGE = "ty";
    public static final String PAGE_THANK_YOU_PARAMETER = "p=ty";

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            doProcess(request, response);
        }catch(Exception e) {
            s_logger.error("Failed to get twitter sign in link: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            doProcess(request, response);
        }catch(Exception e) {
            s_logger.error("Failed to get twitter sign in link: " + ExceptionUtil.getDetails(e));
        }
    }

    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException,AuthenticationException, InvalidRequestException,APIConnectionException, CardException, APIException
    {
        try{
            // Passing true creates a session when none exists, so the later invalidate always has
            // a session to act on.
            HttpSession session = request.getSession(Boolean.TRUE);
            RememberSessionFilter.removeCookie(response, "REMEMBER_ME");
            String redirectPage = isThankyouPage(request) ? App.getApp(request).thankyouPage() : App.getApp(request).indexPage();
            // sendRedirect only sets up the response; the session object fetched above is still
            // invalidated in the next step.
            response.sendRedirect(redirectPage);

            //
            // Invalidate the Http session
            //
            session.invalidate();
        }catch (Exception e) {
            s_logger.error("Failed to logout the user: " + ExceptionUtil.getDetails(e));
            UserErrorUtil.setErrorMsgInSession("Sorry! Failed to logout.", request);
            // A session is requested again before forwarding to the error page, since the one
            // fetched earlier may already have been invalidated.
            request.getSession(Boolean.TRUE);
            String errorPage = App.getApp(request).errorPage();
            request.getRequestDispatcher(errorPage).forward(request, response);
        }
    }

    /**
     * Returns true only when p is exactly ty, case-sensitive. A missing parameter, any other
     * value, or an exception while reading it all yield false, so p=TY leads to the index page.
     */
    protected static boolean isThankyouPage(HttpServletRequest request) {
        try {
            String pageName = request.getParameter(PAGE_NAME);
            if(StringUtil.isValid(pageName) && pageName.equals(THANK_YOU_PAGE)) {
                return Boolean.TRUE;
            }
        }catch(Exception e) {
            s_logger.error("Failed to determine whether it's thank you page: " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }

}
