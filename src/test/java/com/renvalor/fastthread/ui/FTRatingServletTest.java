/*
 * Posts a star rating to FTRatingServlet and reads it back through FTReviewDAO by transaction id.
 */
package com.renvalor.fastthread.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.fastthread.dao.FTReviewDAO;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class FTRatingServletTest {

	@Test
	public void ratesTheTool() throws Exception {
		// A random transaction id makes select(txnId) find only the review this test wrote.
		String txnId = UUID.randomUUID().toString();
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ft-rating");
		request.setParameter("rate_value", "5");
		request.setParameter("oTxnId_value", txnId);
		request.setParameter("filePath_value", "shared/td.txt");
		// The servlet reads the rating, the transaction id and the file path from parameters whose
		// names end in _value.
		new FTRatingServlet().doPost(request, new MockHttpServletResponse());
		assertEquals(5, new FTReviewDAO().select(txnId).get(0).getStarRating());
	}
}
