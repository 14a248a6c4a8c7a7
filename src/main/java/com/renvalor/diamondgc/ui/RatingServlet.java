/*
 * Records a user's rating, plus an optional email and comment, for a report under a transaction
 * id. It writes them through ReviewDAO, flags global ratings for recomputation, and mails the team
 * about comments and low ratings. A rating is inserted the first time its transaction id is seen
 * and updated afterwards, judged by a small static list of recent ids. Database failures are
 * logged and do not stop the rest of the request, and nothing is written to the response body.
 */
package com.renvalor.diamondgc.ui;

import com.renvalor.diamondgc.analyzer.RatingsComputer;
import com.renvalor.diamondgc.dao.ReviewDAO;
import com.renvalor.framework.notification.EmailSender;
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

@SuppressWarnings("serial")
public class RatingServlet extends HttpServlet 
{

	private static final Logger s_logger = LogManager.getLogger(RatingServlet.class);
	/**
	 * Number of recent transaction ids that isRequestAlreadySubmitted remembers.
	 */
	public static final int ACCEPTED_TXNID_COUNT = 10;

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
	{
		doProcess(request, response);
	}

	//============================================================================
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
	{
		doProcess(request, response);
	}

	//============================================================================
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException 
	{
		ReviewDAO reviewDAO = new ReviewDAO();

		String rating = request.getParameter("rate_value");
		String comment = request.getParameter("review_content");
		String email = request.getParameter("email_value");
		String filePath = request.getParameter("filePath_value");

		if (StringUtil.isValid(filePath))
		{
			// The path arrives URL-encoded and is decoded as UTF-8; a path that StringUtil rejects
			// is passed on as it is.
			filePath = URLDecoder.decode(filePath, "UTF-8");
		}

		String originalTxnId = request.getParameter("oTxnId_value");
		if (!StringUtil.isValid(originalTxnId))
		{
			// Without an id from the client a random one is used, so isRequestAlreadySubmitted
			// always treats this request as new.
			originalTxnId = UUID.randomUUID().toString();
		}

		StringBuffer log = new StringBuffer(originalTxnId + "; ");

		if (StringUtil.isValid(rating))
		{
			log.append("Rating: " + rating + "; file_Path: " + filePath + "; ");

			try
			{
				if (isRequestAlreadySubmitted(originalTxnId))
				{
					// A repeated id updates the rating instead of inserting a second row. A
					// non-numeric rating throws NumberFormatException, which the Throwable catch
					// logs.
					reviewDAO.update(originalTxnId, Integer.valueOf(rating), filePath);
				} else {
					reviewDAO.insert(originalTxnId, Integer.valueOf(rating).intValue(), filePath);
				}
			} catch (Throwable e)
			{
				ReviewDAO.s_logger.error("Failed to update the record in DB: " + ExceptionUtil.getDetails(e));
			}
		}
		if (StringUtil.isValid(email) || StringUtil.isValid(comment))
		{
			log.append(email + "; " + comment + "; ");

			try
			{
				// Email and comment are written with update on the same transaction id, after the
				// rating branch has had its chance to insert the row.
				reviewDAO.update(originalTxnId, email, comment);
			} catch (Throwable e)
			{
				ReviewDAO.s_logger.error("Failed to update the record in DB: " + ExceptionUtil.getDetails(e));
			}
		}

		// set global ratings re-compute flag
		RatingsComputer.setRecompute(Boolean.TRUE);
		// The flag is set and a mail attempted even when the request carried no rating, email or
		// comment.
		sendEmail(rating, email, comment, filePath);

		s_logger.info(log);
	}

	//=======================================================================================================+
	private void sendEmail(String rating, String email, String comment, String filePath) 
	{
		try
		{
			new EmailSender();

			// For example, a rating of 3 sends a "3 star rating" mail and a rating of 5 sends
			// nothing. A non-numeric rating throws here and is caught below.
			if (!StringUtil.isValid(rating) || Integer.valueOf(rating) < 4)	// Do not flood team's inbox with rating submissions and only with comment submission
			{
				String sendTo = "team@company.example";
				String subjectLine = StringUtil.isValid(rating) ? Integer.valueOf(rating) + " star rating" : "New comment";
				// The email and comment lines are skipped only for null, so empty strings still
				// produce those lines.
				String emailBody = "FILE_PATH: " + filePath + ((email != null) ? "\nUSER_EMAIL: " + email : "") + ((comment != null) ? "\nCOMMENT: " + comment : "");
				EmailSender.send("Support Team<team@company.example>", sendTo,	subjectLine, emailBody);
			}
		} catch (NumberFormatException | IOException e) 
		{
			e.printStackTrace();
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	//============================================================================
	protected static List<String> txnIds = new ArrayList<String>();
	//============================================================================
	protected synchronized static boolean isRequestAlreadySubmitted(String txnId)
	{
		try{
			
			// The method is synchronized on the class because txnIds is a shared static list; a
			// hit means the id is among the last ten recorded.
			if (txnIds.contains(txnId))
			{
				return Boolean.TRUE;
			}
	
			// add and keep only last ACCEPTED_TXNID_COUNT ids
			txnIds.add(txnId);		
			int elementsSize = txnIds.size();
			
			if (elementsSize > ACCEPTED_TXNID_COUNT)
			{
				// For example, an eleventh new id makes the size 11, so the single oldest entry is
				// removed and ten remain.
				int toDeleteCount = txnIds.size() - ACCEPTED_TXNID_COUNT;
				
				// drop the oldest ids from the head of the list
				for (int count=0; count<toDeleteCount; count++)
				{
					txnIds.remove(0);
				}
			}
		}catch(Exception e)
		{
			s_logger.error("Failed to compute isRequestAlreadySubmitted:  " + ExceptionUtil.getDetails(e));
		}
		// Returns false for a first sighting, and also when the bookkeeping throws.
		return Boolean.FALSE;
	}
}
