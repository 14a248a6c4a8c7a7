/*
 * Takes an enterprise-quote form, validates it, stores it as a NEW quote and emails the details to
 * sales. doPost runs doProcess, which reports its outcome through the request attributes
 * "RS_STATUS" and "message". Its finally block then forwards to the app's quote or confirmation
 * page unless the request is marked as a test. Because of that finally block, every early return,
 * the catch path included, still ends in that forward. The static builders fill @{...} templates
 * through TextBuilder and can be called without a servlet instance.
 */
package com.renvalor.common.servlet;

import com.renvalor.common.dao.QuoteDAO;
import com.renvalor.common.entity.Status;
import com.renvalor.framework.notification.EmailConfig;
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

public class GetQuoteServlet extends HttpServlet {
	private static final Logger		s_logger		 	= LogManager.getLogger( GetQuoteServlet.class );
	
	public static final String 		CONGRATS_MSG 		= "We will email you the pricing details shortly. Thanks for reaching out!";

	/**
	 * Built once when the class is initialised, so the support address is read from EmailConfig a
	 * single time.
	 */
	public static final String 		FAILED_MSG 			= "Sorry! Failed to send you pricing details. Kindly send a email to <a href=\"mailto:" + EmailConfig.supportEmail() + "\" target=\"_blank\" class=\"underline\">" + EmailConfig.supportEmail() + "</a> asking for quote!. Thank you.";
	
	/**
	 * Request attribute key under which every user-facing outcome text is set.
	 */
	public static final String 	    MSG               	= "message";
	public static final String		JOBROLE				= "jobRole"; 
	public static final String		COUNTRY 			= "country";
	public static final String		NUMBER_OF_SEATS		= "noOfSeats"; 
	public static final String		INTERSETED_IN_API	= "interestedInAPI";
	public static final String		QUOTE_SUBJECT 		= "Enterprise Edition Quote";
	public static final String		SUBJECT_SUFFIX 		= " Customer Info";
	
	/**
	 * NUMBER_OF_FILES, QUOTE_AMOUNT and QUOTE_UNLIMITED_AMOUNT are used only as values in
	 * buildCustomerEmailBody.
	 */
	public static final String	    NUMBER_OF_FILES 		= "10,000";
	public static final String	    QUOTE_AMOUNT 			= "$500";
	public static final String	    QUOTE_UNLIMITED_AMOUNT 	= "$1000";
	
	public static final String 		GC_PRODUCT_TITLE 	= "<a href='https://gc-analyzer.example' target='_blank'>GCeasy</a>  - Universal GC Log analyzer";
	public static final String 		FT_PRODUCT_TITLE 	= "<a href='https://thread-analyzer.example' target='_blank'>FastThread</a> - Universal thread dump analyzer";
	public static final String 		HH_PRODUCT_TITLE 	= "<a href='https://heap-analyzer.example' target='_blank'>HeapHero</a> - Powerful Heap dump analysis tool";
	public static final String 		SIGNATURE_NAME 		= "Alex Sample";
	/**
	 * Defaults to true; only the boolean constructor can turn off the reCAPTCHA call in doProcess.
	 */
	private boolean 				isCaptchaRequired 	= Boolean.TRUE;
	
	/**
	 * Each @{...} key matches an entry put by buildTeamEmailBody.
	 */
	public static final String 		TEAM_EMAIL_BODY 	= "Hi Team!,<br/><br/>Please find the customer's details below,<br/><br/>Name : @{name}<br/>Email ID : @{email}<br/>Country : @{country}<br/>Phone Number : @{phoneNum}<br/>Number of seats : @{number_of_seats}<br/>Interested in REST API : @{interested_in_REST_API}<br/>Comments : @{comments}";
	
	/**
	 * @{productName} and @{fileType} appear several times; each occurrence takes its value from
	 * the map built in buildCustomerEmailBody.
	 */
	public static final String 		CUSTOMER_EMAIL_BODY = "Dear @{customerName}!<br/><br/>"
			+ "&nbsp;Greetings. Glad to see your interest in @{productName}.<br/><br/>"
			+ "&nbsp;We charge based on number of files @{productName} analyzes. To analyze up to @{noOfFiles} @{fileType}s/month we charge @{quoteAmount}/month. For unlimited @{fileType} analysis we charge @{quoteUnlimitedAmount}/month.<br/><br/>"
			+ "&nbsp;Besides @{productName}, we do offer two fine DevOps products: <br/><br/>"
			+ "&nbsp;1. @{complimentProduct1}<br/>"
			+ "&nbsp;2. @{complimentProduct2}<br/><br/>"
			+ "&nbsp;Bundle discounts are offered when you purchase these 2 products along with @{productName}. For more details, please find the attached price card.<br/><br/>"
			+ "&nbsp;Don't hesitate to reach me if you have any questions.<br/><br/>"
			+ "@{signature}";

	public GetQuoteServlet() {
		
	}
		
	/**
	 * Passing false skips CaptchaVerifier.verify, but isInputValid still requires a non-blank
	 * captcha response.
	 */
	public GetQuoteServlet( boolean isCaptchaRequired ){
		this.isCaptchaRequired = isCaptchaRequired;
	}
	
	public void doPost( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException {
		this.doProcess( request, response );
	}

	public void doProcess( HttpServletRequest request, HttpServletResponse response ) throws IOException, ServletException {
		// Declared outside the try so the finally block can use app to choose the forward target.
		boolean isTest 				= Boolean.FALSE;
		String  confirmationURL 	= null;
		App		app					= null;
		
		try {
			String  name 				= request.getParameter( "name" );
			String  email 				= request.getParameter( "emailId" );
			String  country  			= request.getParameter( "country" );
			String  phoneNum  			= request.getParameter( "phoneNum" );
			String  noOfSeats  			= request.getParameter( "noOfSeats" );
			String  interestedInAPI 	= request.getParameter( "interestedInAPI" );
			String  comments  			= request.getParameter( "comments" );
			String  gRecaptchaResponse 	= request.getParameter( "g-recaptcha-response" );
			
			app = App.getApp( request );
			
			// On failure isInputValid has already set RS_STATUS false and the "... is missing"
			// message.
			if( !isInputValid(  name, email, country, phoneNum, noOfSeats, interestedInAPI, request, gRecaptchaResponse ) ) return;
			
			// Comments over 1000 characters stop the request. HeapHero gets the text printed to
			// the response. Other apps only get the message attribute, with RS_STATUS left unset.
			if( StringUtil.isValid(comments) && comments.length() > 1000 ){
				if( App.HEAP_HERO.equals(app) ){
					response.getWriter().print( "You have reached the maximum number of characters" );
					return;					
				}
				request.setAttribute( MSG,  "You have reached the maximum number of characters");
				return;
			}
			
			if( isCaptchaRequired ){
				boolean captchaCertified = CaptchaVerifier.verify( gRecaptchaResponse, request );
				
				// For a failed captcha HeapHero also gets RS_STATUS false, while other apps get
				// only the message, which ends in a period.
				if(!captchaCertified){
					if( App.HEAP_HERO.equals(app) ){
						request.setAttribute( "RS_STATUS", 	Boolean.FALSE 				);
						request.setAttribute( MSG,  		"Captcha verification failed");
						return;
					}				
					request.setAttribute( MSG,  "Captcha verification failed.");
					return;
				}
			}
			
			// The "isTest" attribute must hold a Boolean if present, or the cast fails; if it is
			// absent the request counts as live.
			isTest = ( Boolean )( request.getAttribute( "isTest" ) != null ? request.getAttribute( "isTest" ) : Boolean.FALSE );
			
			QuoteDAO quoteDAO = new QuoteDAO();
			
			// The quote row is written before any mail, so a mail failure still leaves the quote
			// stored and only switches the reply to FAILED_MSG.
			quoteDAO.insert( name, email, interestedInAPI, noOfSeats, comments, country, Status.NEW.toString(), App.getApp(request).toString(), phoneNum );
			
			if( !isTest  ) sendQuoteEmail( name, email, country, phoneNum, comments, request );
			
			request.setAttribute( "RS_STATUS", 	Boolean.TRUE 		);
			request.setAttribute( MSG,  		CONGRATS_MSG 		);
		} catch (Exception e) {
			request.setAttribute( "RS_STATUS", 	Boolean.FALSE 		);
			request.setAttribute( MSG, 	FAILED_MSG 					);
			s_logger.error( "Failed sending quote: " + ExceptionUtil.getDetails(e) );
			return;
		} finally {
			// isTest is read again because the early returns skip the earlier assignment; test
			// requests get no forward at all.
			isTest = ( Boolean )( request.getAttribute( "isTest" ) != null ? request.getAttribute( "isTest" ) : Boolean.FALSE );
			if ( !isTest ) {
				// HeapHero forwards to its quote confirmation page; every other app forwards to
				// its quote page.
				if( App.HEAP_HERO.equals(app) ){
					confirmationURL = App.HEAP_HERO.quoteConfirmationPage();
				}else{
					confirmationURL = app.quotePage();
				}
				request.getRequestDispatcher( confirmationURL ).forward( request, response );
			}
		}
	}
	
	/**
	 * Sends the team's summary, not the customer template, to sales. The subject is the app name
	 * plus " Enterprise Edition Quote". The seat count and API interest are read again from the
	 * request parameters.
	 */
	private void sendQuoteEmail( String name, String email, String country, String phoneNum, String comments, HttpServletRequest request ) throws Exception {
		String[] ccAddress 		= { EmailSender.TEAM_EMAIL, "team-member@company.example" };
		String   teamEmailBody 	= "";
		
		App	app					= App.getApp( request );
		
		String subject 			= app.toString() + " " + GetQuoteServlet.QUOTE_SUBJECT;
		
		teamEmailBody = buildTeamEmailBody( name, email, country, phoneNum, comments, request.getParameter( GetQuoteServlet.NUMBER_OF_SEATS ), request.getParameter( GetQuoteServlet.INTERSETED_IN_API ) );
		
		StringBuilder ccAddresses 	= new StringBuilder();
		
		// The cc list becomes one comma-joined string with a trailing comma, for example "A,B,"
		// for two addresses.
		for( String cc : ccAddress )
			ccAddresses.append( cc ).append( "," );
		
		// The quote request goes to sales, with the team in copy
		EmailSender.send( EmailSender.FROM, "sales@company.example", subject, teamEmailBody, null, ccAddresses.toString(), null );
	}

	/**
	 * Gathers the label of every blank field in a fixed order and cuts the final ", ". For
	 * example, a blank name and country give "Name, Country is missing". When anything is missing
	 * it sets RS_STATUS false and that message, then returns false; otherwise it sets nothing and
	 * returns true.
	 */
	public static boolean isInputValid( String name, String emailId, String country, String phoneNum, String noOfSeats, String interestedInAPI, HttpServletRequest request, String gRecaptchaResponse ) {
		StringBuilder builder 	= new StringBuilder();
	
		if( !StringUtil.isValid(name) )			 	builder.append( "Name, " ); 
		if( !StringUtil.isValid(emailId) )   		builder.append( "Email Id, " );
		if( !StringUtil.isValid(country) )  		builder.append( "Country, " );
		if( !StringUtil.isValid(phoneNum) )  		builder.append( "PhoneNum, " );
		if( !StringUtil.isValid(noOfSeats) )  		builder.append( "Number of seats, " );
		if( !StringUtil.isValid(interestedInAPI) )  builder.append( "interested in API, " );
		if( !StringUtil.isValid(gRecaptchaResponse) )	builder.append( "Captcha, " );
		
		String errText 			= builder.toString();
		
		if( StringUtil.isValid(errText) ){
			errText 			= errText.substring( 0, errText.length()-2 );
			request.setAttribute( "RS_STATUS", 	Boolean.FALSE 				);
			request.setAttribute( MSG,  		errText+" "+"is missing" 	);
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
	
	/**
	 * Seat count and API interest map null to an empty string. The other fields go into the map
	 * exactly as given, null included.
	 */
	public static String buildTeamEmailBody( String name, String email, String country, String phoneNum, String comments, String noOfSeats, String RESTAPI ) {
		Map<String, Object> inputMap 	= new HashMap<>();
		
		inputMap.put( "name" , name );
		inputMap.put( "email" , email );
		inputMap.put( "country" , country );
		inputMap.put( "phoneNum" , phoneNum );
		inputMap.put( "comments" , comments );
		inputMap.put( "number_of_seats" , noOfSeats == null ? "" : noOfSeats );
		inputMap.put( "interested_in_REST_API" , RESTAPI == null ? "" : RESTAPI );	
		
		String message = TextBuilder.buildText( TEAM_EMAIL_BODY, inputMap );
		return message;
	}

	/**
	 * Fills the customer template with the fixed pricing constants and a signature built from
	 * SIGNATURE_NAME; the caller supplies the product names and file type.
	 */
	public static String buildCustomerEmailBody( String customerName, String fileType, String productName, String complimentProduct1, String complimentProduct2 ) {
		Map<String, Object> inputMap 	= new HashMap<>();
		
		inputMap.put( "customerName" , customerName );
		inputMap.put( "noOfFiles" , NUMBER_OF_FILES );
		inputMap.put( "fileType" , fileType );
		inputMap.put( "quoteAmount" , QUOTE_AMOUNT );
		inputMap.put( "quoteUnlimitedAmount" , QUOTE_UNLIMITED_AMOUNT );
		inputMap.put( "productName" , productName );
		inputMap.put( "complimentProduct1" , complimentProduct1 );
		inputMap.put( "complimentProduct2" , complimentProduct2 );
		inputMap.put( "signature" , EmailSender.buildEmailSignature( SIGNATURE_NAME ) );
		
		String message = TextBuilder.buildText( CUSTOMER_EMAIL_BODY, inputMap );
		return message;
	}
	
}
