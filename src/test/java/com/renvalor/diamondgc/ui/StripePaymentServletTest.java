/*
 * Drives StripePaymentServlet with mock requests against StripeStandIn, started once on its own
 * port, and then reads the database to see what the servlet stored. Each request carries a card
 * token, an email and the GC_EASY app in the session. Whether the charge succeeds is a static
 * switch on StripeStandIn, so tests share that state. The after-each reset sets the switch back to
 * declined, so a test that wants success must turn it on itself.
 */
package com.renvalor.diamondgc.ui;

import static com.renvalor.common.AccountsTestSupport.call;
import static com.renvalor.common.AccountsTestSupport.post;
import static com.renvalor.common.AccountsTestSupport.standIn;
import static com.renvalor.common.AccountsTestSupport.uniqueEmail;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.dashboard.BillingHTMLBuilder;
import com.renvalor.common.entity.User;
import com.renvalor.common.entity.UserType;
import com.renvalor.diamondgc.dao.GCBillDAO;
import com.renvalor.diamondgc.entity.GCBillData;
import com.renvalor.util.App;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import standin.StripeStandIn;

/** Subscribing through the billing stand-in (payment.xml points Stripe at it). */
class StripePaymentServletTest {

	@BeforeAll
	static void startStandIn() throws Exception {
		// standIn receives both the port and the start method, so it has what it needs to bring
		// StripeStandIn up before any test posts.
		standIn(StripeStandIn.PORT, StripeStandIn::start);
	}

	@AfterEach
	void unpaid() {
		// Puts the declined default back after every test, so the test that sets paid to true
		// cannot make a later declined test charge successfully.
		StripeStandIn.setPaid(false);
	}

	static MockHttpServletRequest subscribe(String email) {
		MockHttpServletRequest request = post("token", "tok_standin", "email", email);
		// The servlet reads the product from the session attribute App.APP, so this decides which
		// product's bills and plan the test later checks.
		request.getSession().setAttribute(App.APP, App.GC_EASY);
		return request;
	}

	@Test
	void declinedCardAnswersFalseAndRecordsTheFailedBill() throws Exception {
		// uniqueEmail gives a fresh address, so selectByStripeEmail finds only the user this run
		// created and not one left by an earlier run.
		String email = uniqueEmail("stripe");
		MockHttpServletRequest request = subscribe(email);
		assertEquals("false", call(new StripePaymentServlet(), request).getContentAsString());
		assertTrue(String.valueOf(request.getSession().getAttribute("error")).startsWith("Your card was declined."));
		User user = new UserDAO().selectByStripeEmail(email);
		// A declined card still leaves a user behind, and that user stays BASIC.
		assertEquals(UserType.BASIC, user.getUserType());
		List<GCBillData> bills = new GCBillDAO().selectByProductType(user.getUserId(), App.GC_EASY.toString());
		assertEquals(1, bills.size());
		// The failed charge is still written as exactly one bill for this user and product, with
		// the invoice number StripeStandIn answered.
		assertEquals("req_standin", bills.get(0).getInvoiceNumber());
		// the billing history page's rows
		String table = BillingHTMLBuilder.buildBillingTable(user, App.GC_EASY, request);
		// The row has to show the monthly amount with two decimals followed by the FAILED status,
		// and the decline reason in brackets, for example "<td>$" + MONTHLY_AMOUNT +
		// ".00</td><td>FAILED".
		assertTrue(table.contains("<td>$" + StripePaymentServlet.MONTHLY_AMOUNT + ".00</td><td>FAILED") && table.contains("(Your card was declined.)"), table);
	}

	@Test
	void paidSubscriptionMakesTheUserPremium() throws Exception {
		StripeStandIn.setPaid(true);
		String email = uniqueEmail("stripe-paid");
		MockHttpServletRequest request = subscribe(email);
		assertEquals("true", call(new StripePaymentServlet(), request).getContentAsString());
		assertEquals(UserType.PREMIUM, new UserDAO().selectByStripeEmail(email).getUserType());
		// On success the servlet also leaves the plan name and the subscription amount in the
		// session, under the keys StripePaymentServlet defines.
		assertEquals("Basic plan", request.getSession().getAttribute(StripePaymentServlet.PLAN_NAME));
		assertEquals(50, request.getSession().getAttribute(StripePaymentServlet.SUBSCRIPTION_AMOUNT));
	}
}
