/*
 * Records a user's star rating and free-text feedback for an analysed file, keyed by a transaction
 * id that the client may send back on later submissions. doProcess writes the rating first,
 * inserting it the first time and updating it on a repeat. It then saves the email and comment,
 * sets the ratings recompute flag, and emails the review team when the rating is low or missing. A
 * static list of the last ten transaction ids, guarded by a synchronized method, decides between
 * insert and update, so that decision holds only within this running server and only for recent
 * ids.
 */
package com.renvalor.fastthread.ui;

import com.renvalor.fastthread.analyzer.FTRatingsComputer;
import com.renvalor.fastthread.dao.FTReviewDAO;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FTRatingServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(FTRatingServlet.class);
	
	/**
	 * How many transaction ids isRequestAlreadySubmitted remembers; once an eleventh is added, the
	 * oldest is dropped.
	 */
	public static final int ACCEPTED_TXNID_COUNT = 10;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

		FTReviewDAO reviewDAO = new FTReviewDAO();
		CodecUtil codec = new CodecUtil();
		
		String rating = request.getParameter("rate_value");
		String comment = request.getParameter("review_content");
		String email = request.getParameter("email_value");
		String filePath = request.getParameter("filePath_value");
		if (StringUtil.isValid(filePath)) {
			filePath = URLDecoder.decode(filePath, "UTF-8");
		}

		// When the client sends no id, a fresh random one is used, so that submission always takes
		// the insert path and no later submission can match it.
		String originalTxnId = request.getParameter("oTxnId_value");
		if (!StringUtil.isValid(originalTxnId)) {
			originalTxnId = UUID.randomUUID().toString();
		}
		
		StringBuffer log = new StringBuffer(originalTxnId + "; ");
		if (StringUtil.isValid(rating)) {
			log.append("Rating: " + rating + "; ");
			try {
				// A non-numeric rating makes Integer.valueOf throw here; the catch below logs it
				// and the request carries on to the email and comment steps.
				if (isRequestAlreadySubmitted(originalTxnId)) {
					reviewDAO.update(originalTxnId, Integer.valueOf(rating), filePath);
				} else {
					reviewDAO.insert(originalTxnId, Integer.valueOf(rating), filePath);					
				}
			} catch (Throwable e) {
				FTReviewDAO.s_logger.error("Failed to update the record in DB: " + ExceptionUtil.getDetails(e));
			}
		}
		
		// Email and comment are saved against the same id in a separate update, whether or not a
		// rating came in.
		if (StringUtil.isValid(email) || StringUtil.isValid(comment)) {
			log.append(email + "; " + comment + "; ");
			try {
				reviewDAO.update(originalTxnId, email, comment);
			} catch (Throwable e) {
				FTReviewDAO.s_logger.error("Failed to update the record in DB: " + ExceptionUtil.getDetails(e));
			}
		}
		// Runs even when nothing was saved, so every call to this servlet sets the recompute flag.
		FTRatingsComputer.setRecompute(Boolean.TRUE);
		sendEmail(rating, email, comment, filePath);
		s_logger.info(log);
	}
	private void sendEmail(String rating, String email, String comment, String filePath) {
		try {
			EmailSender sender = new EmailSender();
			
			// Mails only when the rating is missing or below 4. Rating "3" sends the subject "3
			// star rating", rating "5" sends nothing, and no rating sends "New comment". A
			// non-numeric rating throws NumberFormatException, which is caught and printed.
			if (!StringUtil.isValid(rating) || (rating != null && Integer.valueOf(rating) < 4)) {
				sender.send("Review Team<reviews@mail.example>", "reviews@mail.example", 
						StringUtil.isValid(rating) ? Integer.valueOf(rating) + " star rating" : "New comment",
								"FILE_PATH: " + filePath + (email != null ? "\nUSER_EMAIL: " + email : "") + (comment != null ? "\nCOMMENT: " + comment : ""));
			}
		} catch (NumberFormatException | IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shared by all requests and kept oldest first; it is read and trimmed inside
	 * isRequestAlreadySubmitted, which is synchronized on the class.
	 */
	protected static List<String> txnIds = new ArrayList<>();

	/**
	 * Returns true for an id already in the list; otherwise it records the id and returns false.
	 * One id is added per call, so the list exceeds ACCEPTED_TXNID_COUNT by at most one: 11
	 * entries give toDeleteCount 1, and the loop removes index 0.
	 */
	protected synchronized static boolean isRequestAlreadySubmitted(String txnId) {
		try {
			if (txnIds.contains(txnId)) {
				return Boolean.TRUE;
			}
			txnIds.add(txnId);
			int elementsSize = txnIds.size();
			if (elementsSize > ACCEPTED_TXNID_COUNT) {
				int toDeleteCount = txnIds.size() - ACCEPTED_TXNID_COUNT;
				// drop the oldest ids so only the most recent ones are remembered
				for (int count = elementsSize; count < (elementsSize+toDeleteCount); count++) {
					txnIds.remove(0);
				}
			}
		} catch (Exception e) {
			// Any failure is logged and treated as a new submission, which sends the caller down
			// the insert path.
			s_logger.error("Failed to compute isRequestAlreadySubmitted:  " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
}
