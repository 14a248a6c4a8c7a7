/*
 * Handles the enterprise quote form: doPost hands every request to doProcess, which reads the form
 * fields, checks them with isInputValid, optionally verifies the captcha, stores the request
 * through QuoteDAO and then emails the team and, for priced tiers, the customer. The outcome
 * reaches the page only through the request attributes RS_STATUS and message, and the finally
 * block forwards to the product's quote page, so one JSP shows success, validation errors and
 * failures. A request attribute isTest suppresses both the emails and the forward. The static
 * helpers build the HTML mail bodies: price, savings and billing rate feed the customer mail, and
 * TextBuilder fills the @{...} templates.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.QuoteDAO;
import com.renvalor.common.entity.Status;
import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.App;
import com.renvalor.util.CaptchaVerifier;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextBuilder;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetQuoteServlet extends HttpServlet {
	private static final Logger s_logger = LogManager.getLogger(GetQuoteServlet.class);
	public static final String CONGRATS_MSG =  "We will email you the pricing details shortly. Thanks for reaching out!";
	/**
	 * HTML shown on the page when anything in doProcess throws; the support address is read from
	 * EmailConfig once, when the class is initialised.
	 */
	public static final String FAILED_MSG = "Sorry! Failed to send you pricing details. Kindly send a email to <a href=\"mailto:"
			+EmailConfig.supportEmail()+"\" target=\"_blank\" class=\"underline\">"
			+EmailConfig.supportEmail()+"</a>"
			+" asking for quote!. Thank you.";
	public static final String MSG = "message";
	public static final String JOBROLE = "jobRole";
	public static final String COUNTRY = "country";
	public static final String NUMBER_OF_SEATS = "noOfSeats";
	public static final String INTERSETED_IN_API = "interestedInAPI";
	public static final String QUOTE_SUBJECT = "Enterprise Edition Quote";
	public static final String SUBJECT_SUFFIX = " Customer Info";
	public static final String NUMBER_OF_FILES = "10,000";
	public static final String QUOTE_AMOUNT = "$500";
	public static final String QUOTE_UNLIMITED_AMOUNT = "$1000";
	public static final String GC_PRODUCT_TITLE = "<a href='https://gc-analyzer.example' target='_blank'>GCeasy</a>  - Universal GC Log analyzer";
	public static final String FT_PRODUCT_TITLE = "<a href='https://thread-analyzer.example' target='_blank'>FastThread</a> - Universal thread dump analyzer";
	public static final String HH_PRODUCT_TITLE = "<a href='https://heap-analyzer.example' target='_blank'>HeapHero</a> - Powerful Heap dump analysis tool";
	public static final String SIGNATURE_NAME = "Jane Doe";
	public static final String GREATER_THAN_500_QUOTE_SUBJECT  = " Quote >500. Respond Manually";
	public static final String SALES_MONICA_EMAIL = "Sam Rivera<sales.rep@mail.example>";
	public static final String ESTIMATE_ANALYSIS = "estimateAnalysis";
	/**
	 * Form value for customers beyond the listed tiers; it switches the stored and emailed
	 * estimate to the free-text estimateAnalysis field and routes the request to manual handling
	 * instead of an automatic customer quote.
	 */
	public static final String QUOTE_GREATER_THAN_500 = ">500";
	
	/**
	 * True by default; when false, doProcess skips CaptchaVerifier, although isInputValid still
	 * demands a non-empty captcha response field.
	 */
	private boolean isCaptchaRequired = Boolean.TRUE;
	
	/**
	 * Each @{key} marker is replaced by buildTeamEmailBody from its map, so the map keys there
	 * must match these marker names exactly.
	 */
	public static final String TEAM_EMAIL_BODY = "Hi Team!,<br/><br/>Please find the customer's details below,"
			+ "<br/><br/>Name : @{name}<br/>Email ID : @{email}<br/>Country : @{country}<br/>Phone Number : @{phoneNum}"
			+ "<br/>Estimated analysis/month : @{number_of_seats}<br/>Comments : @{comments}";
	
	/**
	 * Filled by the five-argument buildCustomerEmailBody; doProcess does not use this template,
	 * because sendQuoteEmail mails the body from the four-argument overload.
	 */
	public static final String CUSTOMER_EMAIL_BODY = "Dear @{customerName}!<br/><br/>"
			+ "&nbsp;Greetings. Glad to see your interest in @{productName}."
			+ "<br/><br/>&nbsp;We charge based on number of files @{productName} analyzes. "
			+ "To analyze up to @{noOfFiles} @{fileType}s/month we charge @{quoteAmount}/month. "
			+ "For unlimited @{fileType} analysis we charge @{quoteUnlimitedAmount}/month."
			+ "<br/><br/>&nbsp;Besides @{productName}, we do offer two fine DevOps products: "
			+ "<br/><br/>&nbsp;1. @{complimentProduct1}<br/>&nbsp;2. @{complimentProduct2}"
			+ "<br/><br/>&nbsp;Bundle discounts are offered when you purchase these 2 products along with @{productName}. "
			+ "For more details, please find the attached price card."
			+ "<br/><br/>&nbsp;Don't hesitate to reach me if you have any questions."
			+ "<br/><br/>@{signature}";
	
	public GetQuoteServlet() {
		
	}
	
	/**
	 * Lets a caller, for example a test, turn captcha verification off.
	 */
	public GetQuoteServlet(boolean isCaptchaRequired) {
		this.isCaptchaRequired = isCaptchaRequired;
	}
	
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}
	/**
	 * Every early return below still runs the finally block, so the page is forwarded to with
	 * whatever message attribute was set at that point.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		boolean isTest = Boolean.FALSE;
		String confirmationURL = null;
		App app = null;
		try {
			String name = request.getParameter("name");
			
			String email = request.getParameter("emailId");
			
			String country = request.getParameter("country");
			
			String phoneNum = request.getParameter("phoneNum");
			
			String noOfSeats = request.getParameter("noOfSeats");
			
			String comments = request.getParameter("comments");
			
			String gRecaptchaResponse = request.getParameter("g-recaptcha-response");
			
			String estimateAnalysis = request.getParameter("estimateAnalysis");
			
			app = App.getApp(request);

			// On failure isInputValid has already set RS_STATUS to false and the message listing
			// the missing fields.
			boolean isInputValid = isInputValid(name,email,country,phoneNum,noOfSeats, request, gRecaptchaResponse);
			if(!isInputValid) {
				return;
			}
			
			// Over-long comments are rejected before the captcha check and before anything is
			// stored.
			if(StringUtil.isValid(comments) && comments.length()>1000) {
				request.setAttribute(MSG, "Only 1000 characters are allowed. You have reached the maximum number of characters");
				return;
			}
			
			if(this.isCaptchaRequired) {
				boolean captchaCertified = CaptchaVerifier.verify(gRecaptchaResponse, request);
				if(!captchaCertified) {
					request.setAttribute(MSG, "Captcha verification failed");
					return; 
				}
			}
			
			// The attribute is cast to Boolean; when it is absent it counts as false, so normal
			// requests send mail and forward.
			isTest = (Boolean) (request.getAttribute("isTest") != null ? request.getAttribute("isTest") : Boolean.FALSE);

			// Example: noOfSeats "50" is stored as "50", while ">500" stores whatever the customer
			// typed into estimateAnalysis.
			String estimateAnalysisValue = noOfSeats.equals(QUOTE_GREATER_THAN_500) ? estimateAnalysis:noOfSeats;

			QuoteDAO quoteDAO = new QuoteDAO();
			// The quote row is written with status NEW before any email is sent, so a mail failure
			// still leaves the record while the user sees the failure message.
			quoteDAO.insert(name, email, "", estimateAnalysisValue, comments, country, Status.NEW.toString(), App.getApp(request).toString(), phoneNum);
			
			if(!isTest) {
				sendQuoteEmail(name,email,country,phoneNum,comments,noOfSeats, estimateAnalysis, request);
			}
			
			request.setAttribute("RS_STATUS", Boolean.TRUE);
			request.setAttribute(MSG, CONGRATS_MSG);
			
		} catch (Exception e) {
			// Any exception from the DAO, the captcha check, the body builders or the mail calls
			// lands here and turns the page into the failure message with the support link.
			request.setAttribute("RS_STATUS", Boolean.FALSE);
			request.setAttribute(MSG, FAILED_MSG);
			s_logger.error("Failed sending quote: "+ExceptionUtil.getDetails(e));
		} finally {
			// isTest is read again because an exception may have skipped the assignment in the try
			// block.
			isTest = (Boolean) (request.getAttribute("isTest") != null ? request.getAttribute("isTest") : Boolean.FALSE);
			if(!isTest) {
				// app is the product resolved from the request; its quotePage names the JSP that
				// displays RS_STATUS and the message.
				confirmationURL = app.quotePage();
				request.getRequestDispatcher(confirmationURL).forward(request, response);
			}
		}
	}
	
	/**
	 * Sends the team notification first and then one of two follow-ups; any send or build failure
	 * propagates to doProcess.
	 */
	private void sendQuoteEmail(String name,String email,String country,String phoneNum,String comments,
			String noOfSeats, String estimateAnalysis, HttpServletRequest request) throws Exception {
		
		String[] ccAddress = new String[] {EmailSender.TEAM_EMAIL,"ops.lead@mail.example"};
		
		String teamEmailBody = "";
		App app = App.getApp(request);
		
		String subject = app.toString() + " " + QUOTE_SUBJECT;
		String customerSubject = "Here's the "+app.toString()+ " quote you requested!";
		String quoteGreaterThan500Subject = app.toString() + GREATER_THAN_500_QUOTE_SUBJECT; 
		
		String estimateAnalysisValue = noOfSeats.equals(QUOTE_GREATER_THAN_500) ? estimateAnalysis : noOfSeats;
		teamEmailBody = buildTeamEmailBody(name,email,country,phoneNum,comments,estimateAnalysisValue);
		
		// Joins the CC list as "a,b," and passes the trailing comma to EmailSender as it is.
		StringBuilder ccAddresses = new StringBuilder();
		for(String cc : ccAddress) {
			ccAddresses.append(cc).append(",");
		}
		
		// The team always receives the full customer details, whichever branch runs below.
		EmailSender.send(EmailSender.FROM, "sales@mail.example", subject, teamEmailBody, null, ccAddresses.toString(), null);
		
		// Numeric tiers get an automatic price mail to the customer; ">500" instead sends the team
		// body again under a subject asking for a manual reply.
		if(!noOfSeats.equals(QUOTE_GREATER_THAN_500)) {
			String customerEmailBody = buildCustomerEmailBody(name, app, noOfSeats, country);
			EmailSender.send("quotes.rep@mail.example", email, customerSubject, customerEmailBody, null, EmailSender.TEAM_EMAIL, "quotes.rep@mail.example");
		}else {
			EmailSender.send(EmailSender.FROM, "sales@mail.example", quoteGreaterThan500Subject, teamEmailBody, null, ccAddresses.toString(), null);
		}
	}

	/**
	 * Collects every blank field rather than stopping at the first, then sets the request
	 * attributes for the page. Example: a missing name and captcha give "Name, Captcha, ", which
	 * the substring trims to "Name, Captcha", reported as "Name, Captcha is missing".
	 */
	public static boolean isInputValid(String name,String emailId,String country,String phoneNum,String noOfSeats,HttpServletRequest request, String gRecaptchaResponse) {
		StringBuilder builder = new StringBuilder();
		
		if(!StringUtil.isValid(name)) {
			builder.append("Name, ");
		}
		
		if(!StringUtil.isValid(emailId)) {
			builder.append("Email Id, ");
		}
		
		if(!StringUtil.isValid(country)) {
			builder.append("Country, ");
		}
		
		if(!StringUtil.isValid(phoneNum)) {
			builder.append("PhoneNum, ");
		}
		
		if(!StringUtil.isValid(noOfSeats)) {
			builder.append("Number of seats, ");
		}
		
		if(!StringUtil.isValid(gRecaptchaResponse)) {
			builder.append("Captcha, ");
		}
		
		String errText = builder.toString();
		
		if(StringUtil.isValid(errText)) {
			errText = errText.substring(0,errText.length()-2); //Building the error text for displaying.
			request.setAttribute("RS_STATUS", Boolean.FALSE);
			request.setAttribute(MSG,errText+" "+"is missing");
			return Boolean.FALSE;
		}

		return Boolean.TRUE;
	}
	
	/**
	 * Matches exact tier strings; any other value falls through to the $3000/month price.
	 */
	public static String getPrice(String noOfSeats) {
		
		if(noOfSeats.equals("10")) {
			return "$120/month";
		}
		if(noOfSeats.equals("50")) {
			return "$500/month";
		}
		if(noOfSeats.equals("100")) {
			return "$900/month";
		}
		return "$3000/month";
	}
	
	/**
	 * Compared with equals on App constants, so a null or unlisted app gets the generic case-study
	 * link.
	 */
	public static String getBlogLink(App app) {
		if(App.GC_EASY.equals(app)) {
			return "https://blog.gc-analyzer.example/category/case-study/";
		}
		
		if(App.FAST_THREAD.equals(app)) {
			return "https://blog.thread-analyzer.example/category/success-stories/";
		}
		
		if(App.HEAP_HERO.equals(app)) {
			return "https://blog.heap-analyzer.example/category/success-stories/";
		}
		
		return "https://blog.diagnostics.example/category/case-study/";
		
	}
	
	/**
	 * An exact, case-sensitive match on four country names picks the higher hourly rate quoted in
	 * the customer mail.
	 */
	public static String getAvgBillingRate(String country) {
		if(country.equals("Australia") || country.equals("Canada") || country.equals("United Kingdom") || country.equals("United States")) {
			return "$100/hr";
		}
		return "$50/hr";
	}
	
	/**
	 * Builds the automatic customer quote for a numeric tier; noOfSeats must parse as an int,
	 * otherwise parseInt throws and doProcess reports failure. Example for "50": 50 x 3 = 150
	 * hours/month, 150 x 12 = 1800 hours/year, and 1800 x 100 = 180000, which the ###,### pattern
	 * formats as "180,000".
	 */
	public static String buildCustomerEmailBody(String name, App app, String noOfSeats, String country) {
		StringBuilder customerEmailBody = new StringBuilder();
		String price = getPrice(noOfSeats);
		String blogLink = getBlogLink(app);
		DecimalFormat decFormat = new DecimalFormat("###,###");
		String quoteSavings  = decFormat.format(Integer.parseInt(noOfSeats) * 3 * 12 * 100);
		
		customerEmailBody.append("Hello "+escapeHtml(name)+"!").append("<br/><br/>")
		.append("Greetings! We're happy to see your interest in our on-premise Enterprise Edition, which is used by the world's premier brands: Apple, Adobe, Samsung, Oracle, IBM, Wells Fargo Bank, TD Ameritrade, Bloomberg, Telefonica, London Stock Exchange, ServiceNow, T-mobile, Workday, Zendesk, Metlife, Farmer's insurance, SAP, Motorola, Kayak, Cerner, and many more.")
		.append("<br/><br/>")
		.append("<b>What to expect when you use "+ app.toString()+":</b> On average, our tool saves 3 hours on every dump analysis. If you are looking to analyze "+ noOfSeats+" dumps/month, we are talking about saving "+(Integer.parseInt(noOfSeats) * 3)+" hours/month (i.e. "+noOfSeats+" dumps x 3 hours). It means the tool would be saving "+(Integer.parseInt(noOfSeats) * 3 * 12)+" hours/year for your organization. It translates to USD <b>$"+quoteSavings+"/year savings</b> (assuming average billing rate is "+getAvgBillingRate(country)+". Learn more about our success stories <a href="+blogLink+" target=\"_blank\">from here.</a>")
		.append("<br/><br/>")
		.append("<b>Price:</b> We have received and reviewed your quote request. To do "+noOfSeats+" analyses/month, the price is USD <b>"+price+"!</b> Here are other pricing options:")
		.append("<br/><br/>")
		.append("<table style=\"border-collapse: collapse;\">" + 
				"  <tr>" + 
				"    <th style=\"border: 1px solid black;text-align: left;padding: 8px;border-collapse: collapse;\">Up to 10 analyses/month</th>" + 
				"    <th style=\"border: 1px solid black;text-align: left;padding: 8px;border-collapse: collapse;\">Up to 50 analyses/month</th>" + 
				"    <th style=\"border: 1px solid black;text-align: left;padding: 8px;border-collapse: collapse;\">Up to 100 analyses/month</th>" +
				"    <th style=\"border: 1px solid black;text-align: left;padding: 8px;border-collapse: collapse;\">Up to 500 analyses/month</th>" + 
				"    <th style=\"border: 1px solid black;text-align: left;padding: 8px;border-collapse: collapse;\">>500 analyses/month</th>" + 
				"  </tr>" + 
				"  <tr>" + 
				"    <td style=\"border: 1px solid black;text-align: left;padding: 8px;border-collapse: collapse;\">USD $120/month</td>" + 
				"    <td style=\"border: 1px solid black;text-align: left;padding: 8px;border-collapse: collapse;\">USD $500/month</td>" + 
				"    <td style=\"border: 1px solid black;text-align: left;padding: 8px;border-collapse: collapse;\">USD $900/month</td>" + 
				"    <td style=\"border: 1px solid black;text-align: left;padding: 8px;border-collapse: collapse;\">USD $3000/month</td>" + 
				"    <td style=\"border: 1px solid black;text-align: left;padding: 8px;border-collapse: collapse;\">Let us know</td>" + 
				"  </tr>" + 
				"</table>")
		.append("<br/><br/>")
		.append(" If you want to schedule a demo or have additional questions, please let me know. We are based in the Pacific Time Zone (San Francisco), however we can set up a call that fits your schedule.")
		.append("<br/><br/>")
		.append("Thank you. Have a great day!")
		.append("<br/><br/>")
		.append(EmailSender.buildEmailSignature("Alex Morgan"));
		return customerEmailBody.toString();
	}
	
	/**
	 * Replaces the five HTML-special characters with entities so the name is shown as text in the
	 * HTML mail; null passes through as null.
	 */
	private static String escapeHtml(String value) {
		if(value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for(char c : value.toCharArray()) {
			switch(c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * A null estimate becomes an empty string so the estimate line reads blank rather than null;
	 * the other fields go to TextBuilder as they are.
	 */
	public static String buildTeamEmailBody(String name, String email, String country, String phoneNum, String comments, String noOfSeats) {
		Map<String,Object> inputMap = new HashMap<>();
		inputMap.put("name", name);
		inputMap.put("email", email);
		inputMap.put("country", country);
		inputMap.put("phoneNum", phoneNum);
		inputMap.put("comments", comments);
		inputMap.put("number_of_seats", noOfSeats == null ? "":noOfSeats);
		return TextBuilder.buildText(TEAM_EMAIL_BODY, inputMap);
	}
	
	/**
	 * The file count and monthly amounts come from the constants, so only the name, file type and
	 * product names vary from call to call.
	 */
	public static String buildCustomerEmailBody(String customerName, String fileType, String productName,
			String complimentProduct1, String complimentProduct2) {
		
		Map<String,Object> inputMap = new HashMap<>();
		inputMap.put("customerName", customerName);
		inputMap.put("noOfFiles", NUMBER_OF_FILES);
		inputMap.put("fileType", fileType);
		inputMap.put("quoteAmount", QUOTE_AMOUNT);
		inputMap.put("quoteUnlimitedAmount", QUOTE_UNLIMITED_AMOUNT);
		inputMap.put("productName", productName);
		inputMap.put("complimentProduct1", complimentProduct1);
		inputMap.put("complimentProduct2", complimentProduct2);
		inputMap.put("signature", EmailSender.buildEmailSignature(SIGNATURE_NAME));
		return TextBuilder.buildText(CUSTOMER_EMAIL_BODY,inputMap);
	}
}
