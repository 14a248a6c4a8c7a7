/*
 * Builds a reviews model with HHRatingsComputer, stores it in the HTTP session under
 * REVIEWS_MODEL, and then forwards both GET and POST requests to the user-review JSP, which can
 * read the model from the session.
 */
package com.renvalor.heaphero.ui;

import com.renvalor.heaphero.analyzer.HHRatingsComputer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HHViewRatingServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(HHViewRatingServlet.class);
	public static final String REVIEWS_MODEL = "HHReviewsModel";
		
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
    }
    
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	doProcess(request, response);
    }
    
    public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    	populateReviewsModel(request);
    	getServletConfig().getServletContext().getRequestDispatcher("/heap-user-review.jsp").forward(request, response);    	
    }
	
	/**
	 * Passing Boolean.TRUE to getSession creates a session when none exists, so setAttribute
	 * always has a session to write to. The method is static, so it can fill the same session
	 * attribute without a servlet instance.
	 */
	public static Object populateReviewsModel(HttpServletRequest request) {
    	HHRatingsComputer computer = new HHRatingsComputer();
    	HttpSession session = request.getSession(Boolean.TRUE);
    	session.setAttribute(REVIEWS_MODEL, computer.getReviewsModel());        
        return computer.getReviewsModel();
    }
}
