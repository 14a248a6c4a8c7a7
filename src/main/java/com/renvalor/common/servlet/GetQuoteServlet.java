/*
 * Handles the quote request form. doPost validates the fields and captcha, stores the quote
 * through QuoteDAO, emails the details to the sales team, and records the outcome in the RS_STATUS
 * and message request attributes. The finally block then forwards to the application's quote
 * confirmation page unless the request carries an isTest attribute of true, so that page reads the
 * attributes set here. The static helpers fill the TEAM_EMAIL_BODY and CUSTOMER_EMAIL_BODY
 * templates by mapping each @{...} placeholder name to a value.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.QuoteDAO;
import com.renvalor.common.entity.Status;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.framework.text.TextBuilder;
import com.renvalor.util.App;
import com.renvalor.util.CaptchaVerifier;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 
 *         This servlet reads the quote request form, saves it through
 *         QuoteDAO and emails the details to the sales team.
 *
 */
@SuppressWarnings("serial")
public class GetQuoteServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(GetQuoteServlet.class);
	/**
	 * Shown on the confirmation page under the MSG attribute after a successful save; FAILED_MSG
	 * replaces it when any exception is caught.
	 */
	public static final String CONGRATS_MSG = "We will email you the pricing details shortly. Thanks for reaching out!";
	public static final String FAILED_MSG = "Sorry! Failed to send you pricing details. Kindly send a email to <u>team@vendor.example</u> asking for quote!. Thank you.";
	public static final String MSG = "message";
	public static final String JOBROLE = "jobRole";
	public static final String COUNTRY = "country";
	/**
	 * These are request parameter names; sendQuoteEmail reads NUMBER_OF_SEATS and
	 * INTERSETED_IN_API from the request a second time.
	 */
	public static final String NUMBER_OF_SEATS = "noOfSeats";
	public static final String INTERSETED_IN_API = "interestedInAPI";
	public static final String QUOTE_SUBJECT = "Enterprise Edition Quote";
	public static final String SUBJECT_SUFFIX = " Customer Info";
	/**
	 * These values fill the noOfFiles, quoteAmount and quoteUnlimitedAmount placeholders of
	 * CUSTOMER_EMAIL_BODY.
	 */
	public static final String NUMBER_OF_FILES = "10,000";
	public static final String QUOTE_AMOUNT = "$500";
	public static final String QUOTE_UNLIMITED_AMOUNT = "$1000";
	public static final String GC_PRODUCT_TITLE = "<a href='https://gc-analyzer.example' target='_blank'>GCeasy</a>  - Universal GC Log analyzer";
	public static final String FT_PRODUCT_TITLE = "<a href='https://thread-analyzer.example' target='_blank'>FastThread</a> - Universal thread dump analyzer";
	public static final String HH_PRODUCT_TITLE = "<a href='https://heap-analyzer.example' target='_blank'>HeapHero</a> - Powerful Heap dump analysis tool";
	public static final String SIGNATURE_NAME = "Jane Doe";
	/**
	 * True by default; only the boolean constructor turns it off, which skips CaptchaVerifier but
	 * not the non-empty captcha check in isInputValid.
	 */
	private boolean isCaptchaRequired = Boolean.TRUE;

    /**
     * Placeholder names must match the keys that buildTeamEmailBody puts into its map.
     */
    public static final String TEAM_EMAIL_BODY = "Hi Team!,<br/><br/>Please find the customer's details below,<br/><br/>"
                                               + "Name : @{name}<br/>Email ID : @{email}<br/>Country : @{country}<br/>"
                                               + "Phone Number : @{phoneNum}<br/>Number of seats : @{number_of_seats}<br/>"
                                               + "Interested in REST API : @{interested_in_REST_API}<br/>"
                                               + "Comments : @{comments}";
    
    public static final String CUSTOMER_EMAIL_BODY = "Dear @{customerName}!<br/><br/>&nbsp;Greetings. Glad to see your interest in @{productName}.<br/><br/>"
                                               + "&nbsp;We charge based on number of files @{productName} analyzes. "
                                               + "To analyze up to @{noOfFiles} @{fileType}s/month we charge @{quoteAmount}/month. "
                                               + "For unlimited @{fileType} analysis we charge @{quoteUnlimitedAmount}/month.<br/><br/>"
                                               + "&nbsp;Besides @{productName}, we do offer two fine DevOps products: <br/><br/>"
                                               + "&nbsp;1. @{complimentProduct1}<br/>&nbsp;2. @{complimentProduct2}<br/><br/>"
                                               + "&nbsp;Bundle discounts are offered when you purchase these 2 products along with @{productName}. "
                                               + "For more details, please find the attached price card.<br/><br/>"
                                               + "&nbsp;Don't hesitate to reach me if you have any questions.<br/><br/>@{signature}";

	public GetQuoteServlet(){
	}

	public GetQuoteServlet(boolean isCaptchaRequired) {
		this.isCaptchaRequired = isCaptchaRequired;
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException{
		// isTest comes from a request attribute, not a parameter, so only server-side code that
		// sets isTest can suppress the email and the forward.
		boolean isTest = Boolean.FALSE;
		String confirmationURL = null;

		try {

			//
			// get the parameters from the quote form
			//
			String name 						= request.getParameter("name");
			String email 						= request.getParameter("emailId");
			String country 						= request.getParameter(COUNTRY);
			String phoneNum 					= request.getParameter("phoneNum");
			String noOfSeats 					= request.getParameter(NUMBER_OF_SEATS);
			String interestedInAPI 				= request.getParameter(INTERSETED_IN_API);
			String comments 					= request.getParameter("comments");
			String gRecaptchaResponse       = request.getParameter("g-recaptcha-response");

			//
			// Verify the inputs
			//
			if(isInputValid(name, email, country, noOfSeats, interestedInAPI, request, gRecaptchaResponse) == false){
				// Early returns still run the finally block, so the confirmation page shows the
				// validation message left in the attributes.
				return;
			}

			// Comments are optional, but a comment longer than 1000 characters stops the request
			// before any captcha or database work.
			if(comments != null && comments.length() >1000){
				response.getWriter().print("You have reached the maximum number of characters");
				request.setAttribute("RS_STATUS", Boolean.FALSE);
				request.setAttribute(MSG, "You have reached the maximum number of characters");
				return;
			}

			if(isCaptchaRequired) {
				// CaptchaVerifier receives the token and the request; a failed check returns
				// without saving, and the finally block forwards with the failure message.
				boolean captchaCertified = CaptchaVerifier.verify(gRecaptchaResponse, request);
				if(captchaCertified == false) {
					request.setAttribute("RS_STATUS", Boolean.FALSE);
					request.setAttribute(MSG, "Captcha verification failed");
					return;
				}
			}
			
			//
			// Determine whether this is a test run
			//
			if(request.getAttribute("isTest") != null) {
				isTest = (Boolean) request.getAttribute("isTest");
			}else{
				isTest = Boolean.FALSE;
			}
			
			//
			// Save the Quote into database
			//
			QuoteDAO quoteDAO = new QuoteDAO();
			// Integer.parseInt throws NumberFormatException for a non-numeric seat count such as
			// "ten"; that lands in the catch below and shows FAILED_MSG.
			quoteDAO.insert(name, email, interestedInAPI, Integer.parseInt(noOfSeats), comments, country, Status.NEW.toString(), App.getApp(request).toString(),phoneNum);

			//
			// Send email to the team
			//
			if(isTest == false){
				// The quote is saved before the email, so a mail failure still leaves the row
				// stored while the user sees FAILED_MSG.
				sendQuoteEmail(name, email, country, phoneNum, comments, request);
			}

			request.setAttribute("RS_STATUS", Boolean.TRUE);
			request.setAttribute(MSG, CONGRATS_MSG);
		}catch(Exception e){
			request.setAttribute("RS_STATUS", Boolean.FALSE);
			request.setAttribute(MSG, FAILED_MSG);
			s_logger.error("Failed sending quote: " + ExceptionUtil.getDetails(e));
		}finally{
			// The attribute is read again here because an exception or an early return may skip
			// the assignment above.
			if(request.getAttribute("isTest") != null) {
				isTest = (Boolean) request.getAttribute("isTest");
			}else{
				isTest = Boolean.FALSE;
			}

			if(isTest == false){
				confirmationURL = App.getApp(request).quoteConfirmationPage(); 
				// Forwarding requires an uncommitted response; it renders the confirmation page
				// with the RS_STATUS and MSG attributes set above.
				request.getServletContext().getRequestDispatcher(confirmationURL).forward(request, response);
			}
		}
	}

	//
    // Sends the quote request details to the sales team.
	//
	private void sendQuoteEmail(String name, String email, String country, String phoneNum, String comments, HttpServletRequest request) throws Exception {
		String teamEmailBody = "";
	
		App app = App.getApp(request);
		
		//
		// Send email to team
		//
		String[] ccAddress = {"team@vendor.example", "member@vendor.example"};
		// The subject is the application name plus the quote subject: an app whose toString is X
		// gives "X Enterprise Edition Quote".
		String subject = new StringBuilder().append(app.toString()).append(" ").append(QUOTE_SUBJECT).toString();
		teamEmailBody = buildTeamEmailBody(name, email, country, phoneNum, comments, request.getParameter(NUMBER_OF_SEATS), request.getParameter(INTERSETED_IN_API));
		StringBuilder ccAddresses = new StringBuilder();
		// Every CC address is followed by a comma, so the joined string ends with a trailing
		// comma.
		for (String cc : ccAddress) {
			ccAddresses.append(cc).append(",");
		}
		EmailSender.send("Support Team<team@vendor.example>", "sales@vendor.example", subject, teamEmailBody, null, ccAddresses.toString());
	}

	/**
	 * Collects the label of every missing field rather than stopping at the first. For a missing
	 * name and country, the builder holds "Name, Country, ", the substring drops the last two
	 * characters, and MSG becomes "Name, Country is missing".
	 */
	public static boolean isInputValid(String name,String emailId,String country,String noOfSeats, String interestedInAPI, HttpServletRequest request, String gRecaptchaResponse){
		//
		// check whether the parameters are valid or not
		//
		StringBuilder builder = new StringBuilder();
		if(StringUtil.isValid(name) == false){
			builder.append("Name, ");
		}
		if(StringUtil.isValid(emailId) == false){
			builder.append("Email Id, ");
		}
		if(StringUtil.isValid(country) == false){
			builder.append("Country, ");
		}
		if(StringUtil.isValid(noOfSeats) == false){
			builder.append("Number of seats, ");
		}
		if(StringUtil.isValid(interestedInAPI) == false){
			builder.append("interested in API, ");
		}
		// The captcha token must be present even when isCaptchaRequired is false.
		if(StringUtil.isValid(gRecaptchaResponse) == false){
			builder.append("Captcha, ");
		}
		String errText = builder.toString();

		if(StringUtil.isValid(errText)){
			errText = errText.substring(0, errText.length()-2);
			request.setAttribute("RS_STATUS", Boolean.FALSE);
			request.setAttribute(MSG, new StringBuilder().append(errText).append(" ").append("is missing").toString());
			return Boolean.FALSE;
		}
		return Boolean.TRUE;
	}

	public static String buildTeamEmailBody(String name, String email, String country, String phoneNum, String comments, String noOfSeats, String RESTAPI) {
		Map<String, Object> inputMap = new HashMap<String, Object>();
		inputMap.put("name", name);
		inputMap.put("email", email);
		inputMap.put(COUNTRY, country);
		inputMap.put("phoneNum", phoneNum);
		inputMap.put("comments", comments);
		// Only the seat count and the API answer default to empty strings; the other fields are
		// passed as given, including null.
		inputMap.put("number_of_seats", noOfSeats == null ? "" : noOfSeats);
		inputMap.put("interested_in_REST_API", RESTAPI == null ? "" : RESTAPI);
		return TextBuilder.buildText(TEAM_EMAIL_BODY, inputMap);
	}

	/**
	 * Prices and the file count come from the constants, and the signature is built for
	 * SIGNATURE_NAME; the caller supplies the customer name, file type and product names.
	 */
	public static String buildCustomerEmailBody(String customerName, String fileType, String productName, String complimentProduct1, String complimentProduct2) {
        Map<String, Object> inputMap = new HashMap<String, Object>();
        inputMap.put("customerName", customerName);
        inputMap.put("noOfFiles", NUMBER_OF_FILES);
        inputMap.put("fileType", fileType);
        inputMap.put("quoteAmount", QUOTE_AMOUNT);
        inputMap.put("quoteUnlimitedAmount", QUOTE_UNLIMITED_AMOUNT);
        inputMap.put("productName", productName);
        inputMap.put("complimentProduct1", complimentProduct1);
        inputMap.put("complimentProduct2", complimentProduct2);
        inputMap.put("signature", EmailSender.buildEmailSignature(SIGNATURE_NAME));
        return TextBuilder.buildText(CUSTOMER_EMAIL_BODY, inputMap);
    }

}
