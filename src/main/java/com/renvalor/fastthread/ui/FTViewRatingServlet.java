/*
 * Builds the ratings summary and shows it on the review page, handling GET and POST alike.
 * populateReviewsModel asks FTRatingsComputer for the reviews model, stores it in the session
 * under REVIEWS_MODEL and returns it. doProcess then forwards the request to the review JSP.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.analyzer.FTRatingsComputer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTViewRatingServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(FTViewRatingServlet.class);
	public final static String REVIEWS_MODEL = "FTReviewsModel";

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		populateReviewsModel(request);
		// Forwarding keeps the same request and session, so the model stored just before is
		// reachable from the JSP.
		getServletConfig().getServletContext().getRequestDispatcher("/ft-user-review.jsp").forward(request, response);
	}

	public static Object populateReviewsModel(HttpServletRequest request) {
		FTRatingsComputer computer = new FTRatingsComputer();
		// Creates the session if needed so the model can always be stored; getReviewsModel is
		// called a second time to produce the return value.
		HttpSession session = request.getSession(Boolean.TRUE);
		session.setAttribute(REVIEWS_MODEL, computer.getReviewsModel());
		return computer.getReviewsModel();
	}
}
