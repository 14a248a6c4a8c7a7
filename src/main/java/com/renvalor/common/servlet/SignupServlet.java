/*
 * Base servlet for sign-in flows: GET and POST both run the subclass's doProcess and only log what
 * it throws. loginInit picks the dashboard setup for the App resolved from the request (GC_EASY,
 * FAST_THREAD or HEAP_HERO). It then stores the user and the app in the session under "user" and
 * "application". GC_EASY setup also makes sure the user has a GCThreshold, inserting a row with
 * the default pause-time and throughput limits when none exists. The static initializers catch and
 * log their own exceptions and still return the user, so a setup failure does not stop the login.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.entity.User;
import com.renvalor.diamondgc.dao.GCThresholdDAO;
import com.renvalor.diamondgc.dashboard.DashboardInitializer;
import com.renvalor.diamondgc.entity.GCThreshold;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class SignupServlet extends HttpServlet {
    private static final Logger s_logger                = LogManager.getLogger(SignupServlet.class);
    //User Data
    public static final String USER_LINKEDIN_ID         = "linkedinId";
    public static final String USER                     = "user";
    public static final String USER_FIRST_NAME          = "firstName";
    public static final String USER_NAME                = "name";
    public static final String USER_LAST_NAME           = "lastName";
    public static final String USER_PROFILE_PICTURE     = "pictureUrl";
    public static final String USER_EMAIL_ID            = "emailAddress";
    public static final String USER_INDUSTRY_TYPE       = "industry";
    public static final String USER_ENTERPRISE_NAME     = "companyName";
    public static final String GOOGLE_USER_ID           = "googleUserId";
    public static final String REPORT_TYPE_PARAM        = "report_type";
    public static final String MISSING                  = "is missing";

    public static final String DASHBOARD_PAGE_URL       = "./gc-dashboard-web.jsp";
    public static final String AUTHENTICATEION_FAILED   = "Sorry, failed to authenticate you. ";

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        // Exceptions from doProcess are only logged; nothing is written to the response here.
        try{
            doProcess(request, response);
        }catch(Exception e){
            s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try{
            doProcess(request, response);
        }catch(Exception e){
            s_logger.error("Failed authentication: " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Subclasses read the request, write their own response and may throw any exception.
     */
    public abstract void doProcess(HttpServletRequest request , HttpServletResponse response) throws Exception;

    /**
     * Initializes the application specific dashboard of the user and stores the user
     * and the application in the user's session.
     */
    public static void loginInit(User user, HttpServletRequest request){
    	// An App outside the three cases gets no dashboard setup but is still stored in the
    	// session.
    	App appName = App.getApp(request);
        switch (appName) {
            case GC_EASY: user = gceasyDashboardInitialize(user); break;
            case FAST_THREAD : user = fastThreadDashboardInitialize(user); break;
            case HEAP_HERO: user = heapHeroDashboardInitialize(user);
        }
        HttpSession session = request.getSession(Boolean.TRUE);
        session.setAttribute(USER, user);
        session.setAttribute("application", appName);
    }
    
    /**
     * Instance variant that overwrites the user's name and picture URL and always runs the GC_EASY
     * setup. It has none of the id check or exception handling of gceasyDashboardInitialize, so a
     * threshold lookup failure propagates as RuntimeException.
     */
    public void loginInit(User user, String name, String pictureURL, HttpServletRequest request){
        HttpSession session   = request.getSession(Boolean.TRUE);

        user.setPictureURL(pictureURL);
        user.setName(name);
        DashboardInitializer.init(user);
        GCThreshold threshold = lookupThreshold(user.getUserId());
        if (threshold == null){
            // Built in memory with the default limits so the user has a threshold now; the
            // matching row is inserted separately.
            threshold = new GCThreshold(user.getUserId(), GCThreshold.PAUSE_TIME_LIMIT, GCThreshold.THROUGHPUT_LIMIT);
            GCThresholdDAO dao = new GCThresholdDAO();
            dao.insert(user.getUserId(), GCThreshold.PAUSE_TIME_LIMIT, GCThreshold.THROUGHPUT_LIMIT);
        }
        user.setGCThreshold(threshold);

        session.setAttribute(USER, user);
        session.setAttribute("application", App.GC_EASY);
    }

    /**
     * Callers treat a null result as "insert defaults". A DAO exception is logged and rethrown as
     * RuntimeException with the user id.
     */
    public static GCThreshold lookupThreshold(int userId){
        try{
            GCThresholdDAO dao      = new GCThresholdDAO();
            GCThreshold gcThreshold = dao.selectByUserId(userId);
            return gcThreshold;
        }catch(Exception e){
            s_logger.error("Failed to lookup GCThreshold for the user: " + userId + ", because: " + ExceptionUtil.getDetails(e));
            throw new RuntimeException("Failed to lookup GCThreshold for the user: " + userId, e);
        }
    }

    public static User gceasyDashboardInitialize(User user) {
    	try {
			// A null user or a non-positive id, e.g. 0, is returned untouched without any DAO
			// call.
			if(user == null || user.getUserId() <= 0) {
				return user;
			}
			DashboardInitializer.init(user);

			GCThreshold threshold = lookupThreshold(user.getUserId());
			if (threshold == null) {
				threshold = new GCThreshold(user.getUserId(), GCThreshold.PAUSE_TIME_LIMIT,
						GCThreshold.THROUGHPUT_LIMIT);
				GCThresholdDAO dao = new GCThresholdDAO();
				dao.insert(user.getUserId(), GCThreshold.PAUSE_TIME_LIMIT, GCThreshold.THROUGHPUT_LIMIT);
			}
			user.setGCThreshold(threshold);
		} catch (Exception e) {
			s_logger.error("Error while initializing GCeasy user - " + ExceptionUtil.getDetails(e));
		}
		return user;
    }

    public static User fastThreadDashboardInitialize(User user) {
    	try {
			if(user == null || user.getUserId() <= 0) {
				return user;
			}
			DashboardInitializer.initFastThread(user);
		} catch (Exception e) {
			s_logger.error("Error while initializing fastThread user - " + ExceptionUtil.getDetails(e));
		}
		return user;
    }

    /**
     * Unlike the other two initializers, this one makes no null or id check; any exception from
     * DashboardInitializer.initHeapHero is caught and logged.
     */
    public static User heapHeroDashboardInitialize(User user) {
		try {
			DashboardInitializer.initHeapHero(user);
		} catch (Exception e) {
			s_logger.error("Error while initializing heapHero user - " + ExceptionUtil.getDetails(e));
		}
		return user;
	}

    /**
     * Upper-cases only the first character, e.g. "alice" becomes "Alice", and leaves the rest
     * unchanged. Blank input gives "", and on an exception the original name is returned.
     */
    public static String formatName(String name){
        try{
            if(! StringUtil.isValid(name)){
                return "";
            }
            return name.substring(0,1).toUpperCase() + name.substring(1);
        }catch(Exception e){
            s_logger.error("Failed to format the name: " + name + ", because: " + ExceptionUtil.getDetails(e));
            return name;
        }
    }
}
