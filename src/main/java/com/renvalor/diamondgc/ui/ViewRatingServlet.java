/*
 * Builds the ratings review model and shows it on the review page. doGet and doPost both call
 * doProcess. doProcess first stores the model from RatingsComputer in the session under
 * REVIEWS_MODEL, then forwards to the review JSP, so the model is in place before the page
 * renders.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.analyzer.RatingsComputer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ViewRatingServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(ViewRatingServlet.class);
	public static final String  REVIEWS_MODEL = "ReviewsModel";						


	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException  {
		doProcess(request,response);
	}

	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		doProcess(request,response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException  {		
		populateReviewsModel(request);
		getServletConfig().getServletContext().getRequestDispatcher("/java-garbage-collection-log-analysis-tool-review.jsp").forward(request,response);
	}
	
	public static Object populateReviewsModel(HttpServletRequest request){
		RatingsComputer computer=new RatingsComputer();
		HttpSession session = request.getSession(true);				
		// The session, not the request, holds the model, so later requests in the same session can
		// still use it. The return value comes from a second getReviewsModel call.
		session.setAttribute(REVIEWS_MODEL, computer.getReviewsModel());	
		return computer.getReviewsModel();
	}
}
