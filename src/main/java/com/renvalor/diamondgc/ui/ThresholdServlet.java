/*
 * Saves a logged-in user's GC pause-time and throughput thresholds from request parameters, then
 * forwards to a confirmation page. doGet and doPost both hand off to doProcess. doProcess checks
 * the values with isInputValid, writes them through GCThresholdDAO, and reloads the stored row
 * onto the session user. It records the outcome as STATUS and MESSAGE request attributes for the
 * confirmation page.
 */
package com.renvalor.diamondgc.ui;

import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.renvalor.common.entity.User;
import com.renvalor.diamondgc.dao.GCThresholdDAO;
import com.renvalor.diamondgc.entity.GCThreshold;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThresholdServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(ThresholdServlet.class);

	/**
	 * Request attribute keys shared by doProcess and isInputValid, so both report results the same
	 * way.
	 */
	public static final String STATUS = "STATUS";
	public static final String  MESSAGE = "MESSAGE";
	public static final String  MISSING = " is missing";
	public static final String  THRESHOLD_SUCCESS_CONFIRMATION = "Congratulations! Your values are saved successfully.";
	public static final String  THRESHOLD_FAILED_CONFIRMATION = "Sorry! Failed to save your values. Please try again.";
	public static final String  THRESHOLD_CONFIRMATION_URL = "/gc-threshold-confirmation.jsp";
	public static final String PAUSETIME_INVALID_MESSAGE = "Pause time value is invalid. It must be greater than 0.0";
	public static final String THROUGHPUT_INVALID_MESSAGE ="Throughput value is invalid.It must be between 0% and 100%" ;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException  {
		try {
			doProcess(request,response);
		} catch (Exception e) {
			// Exceptions that escape doProcess, such as a failed forward, are only logged here, so
			// the client gets no error response.
			s_logger.error("Failed to insert threshold: "+ ExceptionUtil.getDetails(e));
		}
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {			
			doProcess(request,response);
		} catch (Exception e) {
			s_logger.error("Failed to insert threshold: "+ ExceptionUtil.getDetails(e));
		}
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException  ,
	AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException{		
		try{
			GCThresholdDAO dao=new GCThresholdDAO();
			HttpSession session = request.getSession(true);
			User user = (User) session.getAttribute("user");
			if (null != user){
				// A missing or non-numeric parameter makes Float.valueOf throw, and the catch
				// below turns that into the failed status and message.
				float pauseTime=Float.valueOf(request.getParameter("pausetime"));
				float throughput=Float.valueOf(request.getParameter("throughput"));
				
				// Returning here still runs the finally block, so the messages set by isInputValid
				// reach the confirmation page.
				if (!isInputValid(pauseTime, throughput, request))
					return;

				GCThreshold threshold=dao.selectByUserId(user.getUserId());
				// An existing row with a positive user id is updated; otherwise a new row is
				// inserted, so repeated saves update rather than add.
				if (null != threshold && threshold.getUserId() > 0){
					dao.updateByUserId(pauseTime, throughput, user.getUserId());
				}else{
					dao.insert(user.getUserId(), pauseTime, throughput);
				}
				// Re-reading after the write puts the stored values on the session user, so later
				// requests in this session see them.
				GCThreshold thresholdData=dao.selectByUserId(user.getUserId());
				user.setGCThreshold(thresholdData);
				session.setAttribute("user", user);
				request.setAttribute(STATUS, Boolean.TRUE);
				request.setAttribute(MESSAGE, THRESHOLD_SUCCESS_CONFIRMATION);

			}
			else{
				request.setAttribute(STATUS, Boolean.FALSE);
				request.setAttribute(MESSAGE, THRESHOLD_FAILED_CONFIRMATION);
				s_logger.error("Failed to insert threshold values.");
			}
		}
		catch (Exception e) {
			request.setAttribute(STATUS, Boolean.FALSE);
			request.setAttribute(MESSAGE, THRESHOLD_FAILED_CONFIRMATION);
			s_logger.error("Failed to insert threshold values.");
		}
		finally {
			// In test context the forward is skipped, leaving only the request attributes to
			// inspect.
			if (!TContext.isTest()){
				getServletConfig().getServletContext().getRequestDispatcher(THRESHOLD_CONFIRMATION_URL).forward(request,response);
			}
		}
	}
	
	/**
	 * Requires pause time above 0 and throughput in the range (0, 100]. On failure it sets STATUS
	 * false and a MESSAGE that lists each broken rule, and it returns false.
	 */
	public static boolean isInputValid(float pauseTime, float throughput, HttpServletRequest request){
		try{

			StringBuilder builder= new StringBuilder();
			if (pauseTime <= 0)
				builder.append(PAUSETIME_INVALID_MESSAGE + ", ");

			if (throughput <= 0 || throughput > 100)
				builder.append(THROUGHPUT_INVALID_MESSAGE + ", ");

			String errText = builder.toString();

			if (StringUtil.isValid(errText)){
				// Process will not continue, remove the last 2 charactes, we append coma and space, remove 
				errText= errText.substring(0, errText.length()-2);
				request.setAttribute(STATUS, Boolean.FALSE);
				request.setAttribute(MESSAGE, errText);
				return Boolean.FALSE;
			}

			return Boolean.TRUE;
		}catch(Exception e) {
			s_logger.error("Failed to validate the inputes "+ ExceptionUtil.getDetails(e));
			return Boolean.FALSE;			
		}
	}
}
