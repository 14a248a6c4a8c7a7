/*
 * Records a user's star rating and/or feedback for an analysed file. The rating is inserted or
 * updated in the review store under the transaction id from "oTxnId_value", and the email and
 * comment are stored against the same id. The ratings computation is then flagged for recompute,
 * and a notification email is sent for low or missing ratings. Repeat submissions are detected
 * with a static, synchronized list of the most recent ten ids, shared by all requests in this
 * process.
 */
package com.renvalor.heaphero.ui;

import com.renvalor.framework.notification.EmailSender;
import com.renvalor.heaphero.analyzer.HHRatingsComputer;
import com.renvalor.heaphero.dao.HHReviewDAO;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HHRatingServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(HHRatingServlet.class);

    public void doGet(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException,
            ServletException {
        doProcess(aRequest, aResponse);
    }

    public void doPost(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException,
            ServletException {
        doProcess(aRequest, aResponse);
    }

    public void doProcess(HttpServletRequest aRequest, HttpServletResponse aResponse) throws IOException,
            ServletException {
        HHReviewDAO hhReviewDAO = new HHReviewDAO();
        String rating = aRequest.getParameter("rate_value");
        String comment = aRequest.getParameter("review_content");
        String email = aRequest.getParameter("email_value");
        String filePath = aRequest.getParameter("filePath_value");
        if (StringUtil.isValid(filePath)) {
            // The path is URL-decoded as UTF-8 so that the stored and mailed value is the readable
            // path.
            filePath = URLDecoder.decode(filePath, "UTF-8");
        }
        String originalTxnId = aRequest.getParameter("oTxnId_value");
        // Collects the submitted fields and is written once, at info level, at the end of the
        // request.
        StringBuffer log = new StringBuffer(originalTxnId + "; ");

        if (StringUtil.isValid(rating)) {
            log.append("Rating: " + rating + "; file_Path: " + filePath + "; ");
            try {
                // The first rating for an id in this process inserts, and later ones update.
                // Because the list lives only in memory, an id that has aged out of the last ten,
                // or that arrives after a restart, goes down the insert path again.
                if (isRequestAlreadySubmitted(originalTxnId)) {
                    // A non-numeric rating makes Integer.valueOf throw NumberFormatException,
                    // which the catch below logs as a database failure.
                    hhReviewDAO.update(originalTxnId, Integer.valueOf(rating), filePath);
                } else {
                    hhReviewDAO.insert(originalTxnId, Integer.valueOf(rating), filePath);
                }
            } catch (Throwable e) {
                HHReviewDAO.s_logger.error("Failed to update the record in DB: " + ExceptionUtil.getDetails(e));
            }
        }

        // Email and comment are saved through the three-argument update whether or not a rating
        // was given.
        if (StringUtil.isValid(email) || StringUtil.isValid(comment)) {
            log.append(email + "; " + comment + "; ");
            try {
                hhReviewDAO.update(originalTxnId, email, comment);
            } catch (Throwable e) {
                HHReviewDAO.s_logger.error("Failed to update the record in DB: " + ExceptionUtil.getDetails(e));
            }
        }
        // The recompute flag is set on every request, even when nothing was stored.
        HHRatingsComputer.setRecompute(Boolean.TRUE);

        sendEmail(rating, email, comment, filePath);
        s_logger.info(log);
    }

    /**
     * Examples: rating "5" sends no mail; rating "2" sends the subject "2Heap Hero star rating";
     * no rating sends "Heap Hero New comment". Exceptions are printed and never thrown, so mail
     * problems do not affect the response.
     */
    private void sendEmail(String rating, String email, String comment, String filePath) {
        try {
            EmailSender emailSender = new EmailSender();
            //Pls do not send email if rating > 3
            if (StringUtil.isValid(rating) == Boolean.FALSE || Integer.valueOf(rating).intValue() < 4) {
                EmailSender.send("Support Team<team@support.example>",
                        "team@support.example", (StringUtil.isValid(rating) ? Integer.valueOf(rating) + "Heap Hero star rating" : "Heap Hero New comment"),
                        "FILE_PATH: " + filePath + (email != null ? "\nUSER_EMAIL: " + email : "") + (comment != null ? ("\nCOMMENT: " + comment) : ""));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-process memory of recent ids; after each call it holds at most ACCEPTED_TXNID_COUNT
     * entries, oldest first.
     */
    protected static List<String> txnIds = new ArrayList<String>();
    public static final int ACCEPTED_TXNID_COUNT = 10;

    /**
     * Returns true only when the id is already in the list; otherwise it appends the id and
     * returns false. Example: with 10 ids stored, adding an 11th makes the size 11 and
     * toDeleteCount 1, so the loop runs once and removes index 0, leaving 10 ids with the new one
     * last.
     */
    protected static synchronized boolean isRequestAlreadySubmitted(String txnId) {
        try {
            if (txnIds.contains(txnId)) {
                return Boolean.TRUE;
            }

            txnIds.add(txnId);
            int elementsSize = txnIds.size();
            if (elementsSize > ACCEPTED_TXNID_COUNT) {
                int toDeleteCount = txnIds.size() - ACCEPTED_TXNID_COUNT;
                for (int count = elementsSize; count < elementsSize + toDeleteCount; count++) {
                    // drop the oldest entries so the newly added id is kept
                    txnIds.remove(0);
                }
            }
        } catch (Exception e) {
            s_logger.error("Failed to compute isRequestAlreadySubmitted:  " + ExceptionUtil.getDetails(e));
        }
        return Boolean.FALSE;
    }
}
