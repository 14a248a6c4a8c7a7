/*
 * Handles a subscription checkout. It reads a card token and email from the request, then finds or
 * creates the local user row for that email. It creates or reuses a Stripe customer, subscribes
 * that customer to the plan of the app the session belongs to, marks the user premium for that
 * app, and writes subscription details into the session. Each outcome prints true or false to the
 * response and puts failure text into the session, and card declines also add a FAILED bill row.
 * loadStripeSettings must run before any Stripe call, and the two static app flags must be set
 * before createStripeSubscription reads them.
 */
package com.renvalor.diamondgc.ui;

import com.stripe.Stripe;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Card;
import com.stripe.model.Customer;
import com.stripe.model.Subscription;
import com.stripe.model.SubscriptionItem;
import com.renvalor.common.dao.UserDAO;
import com.renvalor.common.entity.User;
import com.renvalor.common.entity.UserType;
import com.renvalor.diamondgc.dao.GCBillDAO;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.util.App;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Servlet whose GET and POST both run the same subscription flow in doProcess.
 */
public class StripePaymentServlet extends HttpServlet{
	
	private static final Logger s_logger = LogManager.getLogger(StripePaymentServlet.class);
	
	/**
	 * Fallback value that loadStripeSettings assigns as the Stripe API key when the payment
	 * properties cannot be loaded or have no stripe.apiKey entry.
	 */
	private static final String STRIPE_SECRETE_API_KEY = "YOUR_STRIPE_SECRET_API_KEY";
	
	/**
	 * Sent to Stripe as the plan of the single subscription item when the session belongs to
	 * GCeasy; the FastThread plan below is used instead when that flag is set.
	 */
	public static final String GC_SUBSCRIPTION_PLAN_ID = "gc_basic_plan";
	
	public static final String FT_SUBSCRIPTION_PLAN_ID = "ft_basic_plan";
	
	/**
	 * Key used two ways: as a request attribute holding the missing-input text from isInputValid,
	 * and as a session attribute set to TRUE by setSessionValue.
	 */
	public static final String STATUS = "STATUS";
	
	public static final String MESSAGE = "MESSAGE";
	
	/**
	 * Appended after a space to the trimmed field list built in isInputValid.
	 */
	public static final String MISSING = " is missing";
	
	public static final String USER_ALREADY_SUBSCRBED = "Sorry! You are already subscribed. Not required to subscribe again.";
	
	public static final String USER_SUBSCRIPTION_SUCCESS = "Congratulations! Your payment was successfully processed.";
	
	public static final String USER_SUBSCRIPTION_FAILED = "Sorry! We are unable to process your payment.";
	
	public static final String CUSTOMER_NAME = "CUSTOMER_NAME";
	
	public static final String PLAN_NAME = "PLAN_NAME";
	
	public static final String SUBSCRIPTION_AMOUNT = "SUBSCRIPTION_AMOUNT";
	
	public static final String SUBSCRIPTION_ID = "SUBSCRIPTION_ID";
	
	public static final String CUSTOMER_ID = "CUSTOMER_ID";
	
	/**
	 * Amount written on every FAILED bill row; the amount shown after success is read from the
	 * Stripe plan instead.
	 */
	public static final int MONTHLY_AMOUNT = 50;
	
	public static final String PAYMENT_API_KEY = "stripe.apiKey";
	
	public static final String PAYMENT_API_BASE = "stripe.apiBase";
	
	/**
	 * Set from the session at the start of each doProcess run, then read by the branches and by
	 * createStripeSubscription to pick plan, user type and bill app name.
	 */
	public static boolean isGCeasy = Boolean.FALSE;
	
	public static boolean isFastThread = Boolean.FALSE;
	
	/**
	 * Exceptions escaping doProcess are only logged, so nothing further is written to the
	 * response.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try{
			doProcess(request, response);
		}catch(Exception ex){
			s_logger.error("Failed to create subscription: " + ExceptionUtil.getDetails(ex));
		}
	}
	
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try{
			doProcess(request, response);
		}catch(Exception ex){
			s_logger.error("Failed to create subscription: " + ExceptionUtil.getDetails(ex));
		}
	}
	
	/**
	 * Has three paths: a new Stripe email creates or updates the user, then the customer and
	 * subscription; a known user without premium for this app gets a subscription, reusing any
	 * stored customer id; a user already premium is refused.
	 */
	public void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException, AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
		
		// Creates the session if absent, because setSessionValue and the error messages write to
		// it.
		HttpSession session = request.getSession(Boolean.TRUE);
		
		UserDAO userDao = new UserDAO();
		
		String customerId = null;
		
		User userExist = null;
		
		try{
			
			//Secrete API key and API base from payment.xml
	        loadStripeSettings();
	        
	        // The card token becomes the source of a newly created Stripe customer; it goes unused
	        // when the user already has a stored customer id.
	        String token = request.getParameter("token");
	        
	        String stripeEmailId = request.getParameter("email");
	        
	        // On missing input only the request attribute STATUS is set; nothing is printed to the
	        // response.
	        if(!isInputValid(token, stripeEmailId, request)){
	        	return;
	        }
	        
	        isGCeasy = App.isGCEasyApp(request.getSession());
	        
	        isFastThread = App.isFastThreadApp(request.getSession());
	        
	        //check if record already exist as same stripe id
	        userExist = userDao.selectByStripeEmail(stripeEmailId);
	        
	        // No row holds this Stripe email yet.
	        if(userExist == null){
	        	
	        	try{
	        	
		        	//check if user already present in basic table with different stripe mail id
			        User userLookedByEmail = userDao.selectByEmail(stripeEmailId);
			        
			        // A row found by its main email keeps its other fields and only gains this
			        // Stripe email, so no duplicate user is created.
			        if(userLookedByEmail != null){
			        	
			        	String email = userLookedByEmail.getEmail();
				        String stripeEmail = stripeEmailId;
				        String phoneNum = userLookedByEmail.getPhoneNum();
				        String password = userLookedByEmail.getPassword();
				        String enterprise = userLookedByEmail.getEnterprise();
				        String linkedinId = userLookedByEmail.getLinkedinId();
				        int userId = userLookedByEmail.getUserId();
				        
			        	userDao.updateUser(email, password, phoneNum, linkedinId, enterprise, stripeEmail, userId);
			        	
			        }else{

			        	// Otherwise a new row starts as BASIC for both apps.
			        	User addUser = new User();
				        addUser.setStripeEmailId(stripeEmailId);
				        addUser.setUserType(UserType.BASIC);
				        addUser.setFtUserType(UserType.BASIC);
				        userDao.insert(addUser);
				        
			        }
			        
			        // Re-read so userExist carries the user id and both types needed by the
			        // updates and bill rows below; it is still null at this point otherwise.
			        userExist = userDao.selectByStripeEmail(stripeEmailId);
			        
			        // The local row is made first, so a card decline here still has a user id for
			        // the bill row.
			        Customer customer = createStripeCustomer(stripeEmailId, token);
		        	
		        	customerId = customer.getId();
		        	
		        	Subscription subscription = createStripeSubscription(customerId);
		        	
		        	//update user as premium in user table
			        if(isGCeasy){
			        	// Sets only the current app's type to PREMIUM and writes back the other
			        	// app's type unchanged.
			        	userDao.updateStripeData(customerId, subscription.getId(), UserType.PREMIUM, userExist.getFtUserType(), userExist.getUserId());
			        }
			        
			        if(isFastThread){
			        	userDao.updateStripeData(customerId, subscription.getId(), userExist.getUserType(), UserType.PREMIUM, userExist.getUserId());
			        }
			        
			        // setSessionValue either returns true or throws into the catch below, so true
			        // is printed only after the session is filled.
			        boolean status = setSessionValue(customerId, subscription, session);
			        
			        response.getWriter().print(status);
	        		
	        	}catch(Exception ex){
	        		
	        		// Card declines put Stripe's message ahead of the failure text and record a
	        		// FAILED bill row; any other error gives only the generic text. In this branch
	        		// the else-if writes at most one bill row.
	        		if(ex.getClass().getName().equals("com.stripe.exception.CardException")){
		        		CardException ce = (CardException)ex;
		        		//insert in payment table if GC easy or FT EASY
		        		if(isGCeasy){
			        		new GCBillDAO().insert(userExist.getUserId(), MONTHLY_AMOUNT, PaymentStatus.FAILED, ce.getMessage(), App.GC_EASY.toString(), ce.getRequestId(), new Date());
		        		}else if(isFastThread){
		        			new GCBillDAO().insert(userExist.getUserId(), MONTHLY_AMOUNT, PaymentStatus.FAILED, ce.getMessage(), App.FAST_THREAD.toString(), ce.getRequestId(), new Date());
		        		}
		        		
		        		UserErrorUtil.setErrorMsgInSession(ce.getMessage() + " " + USER_SUBSCRIPTION_FAILED, request);
		        	}else{
		        		UserErrorUtil.setErrorMsgInSession(USER_SUBSCRIPTION_FAILED, request);
		        	}
	        		
	        		s_logger.error("Failed to create stripe customer and subscription: " + ExceptionUtil.getDetails(ex));
	        		
	        		response.getWriter().print(Boolean.FALSE);
	        		
	        	}
		        
	        }else{
	        	
        		// A known user with no stored Stripe customer id gets a new customer from the
        		// token; otherwise the stored id is reused.
        		if(!StringUtil.isValid(userExist.getStripeCustomerId())){
        			//create customer in stripe for basic user
		        	try{
		        		
			        	Customer customer = createStripeCustomer(stripeEmailId, token);
			        	
			        	customerId = customer.getId();
			        	
		        	}catch(Exception ex){
		        		
		        		if(ex.getClass().getName().equals("com.stripe.exception.CardException")){
			        		CardException ce = (CardException)ex;
			        		//insert in payment table
			        		if(isGCeasy){
			        			new GCBillDAO().insert(userExist.getUserId(), MONTHLY_AMOUNT, PaymentStatus.FAILED, ce.getMessage(), App.GC_EASY.toString(), ce.getRequestId(), new Date());
			        		}
			        		// Unlike the new-user branch, both flags are checked separately here.
			        		if(isFastThread){
			        			new GCBillDAO().insert(userExist.getUserId(), MONTHLY_AMOUNT, PaymentStatus.FAILED, ce.getMessage(), App.FAST_THREAD.toString(), ce.getRequestId(), new Date());
			        		}
			        		UserErrorUtil.setErrorMsgInSession(ce.getMessage() + " " + USER_SUBSCRIPTION_FAILED, request);
			        	}else{
			        		UserErrorUtil.setErrorMsgInSession(USER_SUBSCRIPTION_FAILED, request);
			        	}
		        		
		        		s_logger.error("Failed to create stripe customer: " + ExceptionUtil.getDetails(ex));
		        		
		        		response.getWriter().print(Boolean.FALSE);
		        		
		        		// Stops before the subscription step, because there is no customer id to
		        		// subscribe.
		        		return;
		        		
		        	}
	        	}else{
        			customerId = userExist.getStripeCustomerId();
	        	}
	        	
	        	// GCeasy reads the GC user type; every other case reads the FastThread type.
	        	UserType typeOfUser = null;
	        	if(isGCeasy){
	        		typeOfUser = userExist.getUserType();
	        	}else{
	        		typeOfUser = userExist.getFtUserType();
	        	}
	        	
	        	if(!typeOfUser.equals(UserType.PREMIUM)){
	        		
	        		try{
	        			
			        	Subscription subscription = createStripeSubscription(customerId);
			        	
			        	//update user as premium in user table
			        	if(isGCeasy){
				        	userDao.updateStripeData(customerId, subscription.getId(), UserType.PREMIUM, userExist.getFtUserType(), userExist.getUserId());
				        }
			        	if(isFastThread){
				        	userDao.updateStripeData(customerId, subscription.getId(), userExist.getUserType(), UserType.PREMIUM, userExist.getUserId());
				        }
				        
				        boolean status = setSessionValue(customerId, subscription, session);
				        
				        response.getWriter().print(status);
			        	
	        		}catch(Exception ex){
	        			
	        			if(ex.getClass().getName().equals("com.stripe.exception.CardException")){
			        		CardException ce = (CardException)ex;
			        		//insert in payment table
			        		if(isGCeasy){
			        			new GCBillDAO().insert(userExist.getUserId(), MONTHLY_AMOUNT, PaymentStatus.FAILED, ce.getMessage(), App.GC_EASY.toString(), ce.getRequestId(), new Date());
			        		}
			        		if(isFastThread){
			        			new GCBillDAO().insert(userExist.getUserId(), MONTHLY_AMOUNT, PaymentStatus.FAILED, ce.getMessage(), App.FAST_THREAD.toString(), ce.getRequestId(), new Date());
			        		}
			        		UserErrorUtil.setErrorMsgInSession(ce.getMessage() + " " + USER_SUBSCRIPTION_FAILED, request);
			        	}else{
			        		UserErrorUtil.setErrorMsgInSession(USER_SUBSCRIPTION_FAILED, request);
			        	}
	        			
	        			response.getWriter().print(Boolean.FALSE);
		        		
		        		s_logger.error("Failed to create stripe subscription: " + ExceptionUtil.getDetails(ex));
	        		}
	        		
	        	}else{
	        		
	        		// Already premium for this app: no subscription is created, false is printed
	        		// and the session gets the already-subscribed message.
	        		response.getWriter().print(Boolean.FALSE);
	        		
	        		String errMessage = USER_ALREADY_SUBSCRBED;
	        		
	        		UserErrorUtil.setErrorMsgInSession(errMessage, request);
	        		
	        		s_logger.info("User is already subscribed. Not required to subscribe again.");
	        	}
	        }
		}catch(Exception ex){
			s_logger.error("Failed to create subscription: " + ExceptionUtil.getDetails(ex));
			response.getWriter().print(Boolean.FALSE);
			UserErrorUtil.setErrorMsgInSession(USER_SUBSCRIPTION_FAILED, request);
		}
	}
	
	/**
	 * Sets Stripe's static API key for all later Stripe calls. The API base is overridden only
	 * when the properties hold a non-blank stripe.apiBase.
	 */
	public static void loadStripeSettings(){
		Properties paymentProperties = FileUtil.loadPaymentProperties();
		Stripe.apiKey = (paymentProperties != null) ? paymentProperties.getProperty(PAYMENT_API_KEY, STRIPE_SECRETE_API_KEY) : STRIPE_SECRETE_API_KEY;
		if(paymentProperties != null && StringUtil.isValid(paymentProperties.getProperty(PAYMENT_API_BASE))){
			Stripe.overrideApiBase(paymentProperties.getProperty(PAYMENT_API_BASE));
		}
	}
	
	/**
	 * Lists every missing field in a single message. Example: token blank and email present gives
	 * "Token, ", which is trimmed to "Token" and stored as STATUS with the missing suffix.
	 */
	public static boolean isInputValid(String token, String emailId, HttpServletRequest request){
		
		try{
			
			StringBuilder builder = new StringBuilder();
			
			if(!StringUtil.isValid(token)){
				builder.append("Token, ");
			}
			
			if(!StringUtil.isValid(emailId)){
				builder.append("Email Id, ");
			}
			
			String errText = builder.toString();
			
			if(StringUtil.isValid(errText)){
				// Drops the trailing comma and space left by the last appended field.
				errText = errText.substring(0, errText.length()-2);
				request.setAttribute(STATUS, errText + " " + MISSING);
				return Boolean.FALSE;
			}
			
		}catch(Exception ex){
			// An exception also yields false, but without setting STATUS.
			s_logger.error("Failed to validate the inputes " + ExceptionUtil.getDetails(ex));
			return Boolean.FALSE;
		}
		
		return Boolean.TRUE;
	}
	
	/**
	 * Creates a Stripe customer whose payment source is the card token. Stripe exceptions,
	 * including card declines, propagate to the caller's catch.
	 */
	public Customer createStripeCustomer(String stripeEmailId, String token) throws AuthenticationException, InvalidRequestException,
	APIConnectionException, CardException, APIException{
		
		//Creating customer
		Map<String, Object> customerParams = new HashMap<String, Object>();
		customerParams.put("email", stripeEmailId);
		customerParams.put("source", token);

		Customer customer = Customer.create(customerParams);
		
		return customer;
		
	}
	
	/**
	 * Builds a one-item subscription for the customer. If both flags are true, the FastThread plan
	 * overwrites the GC plan; if neither is set, the item has no plan.
	 */
	public Subscription createStripeSubscription(String customerId) throws AuthenticationException, InvalidRequestException, 
	APIConnectionException, CardException, APIException{
		
		//Creating Subscription		
		Map<String, Object> item = new HashMap<String, Object>();
		
		if(isGCeasy){
			item.put("plan", GC_SUBSCRIPTION_PLAN_ID);
		}
		if(isFastThread){
			item.put("plan", FT_SUBSCRIPTION_PLAN_ID);
		}

		Map<String, Object> items = new HashMap<String, Object>();
		// Keyed "0" so the nested map is encoded as the first element of the items list.
		items.put("0", item);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("customer", customerId);
		params.put("items", items);

		Subscription subscription = Subscription.create(params);
		
		return subscription;
		
	}
	
	/**
	 * Fetches the customer again to read the cardholder name from its first source, cast to Card,
	 * then stores display and id values in the session.
	 */
	public static Boolean setSessionValue(String customerId, Subscription subscription, HttpSession session) throws AuthenticationException, 
	InvalidRequestException, APIConnectionException, CardException, APIException{

		Customer customerData = Customer.retrieve(customerId);
		Card customerSourceData = (Card) customerData.getSources().getData().get(0);

		String customerName = customerSourceData.getName();
		
		// plan amount is in cents
		Integer subscriptionAmount = (int) (subscription.getSubscriptionItems().getData().get(0).getPlan().getAmount() / Math.pow(10, 2));

		// The name is lower-cased and then capitalized word by word, so an all-caps name becomes
		// title case; a blank name is stored as an empty string.
		session.setAttribute(CUSTOMER_NAME, (StringUtil.isValid(customerName)?WordUtils.capitalizeFully(customerName.toLowerCase()):""));
		session.setAttribute(PLAN_NAME, subscription.getSubscriptionItems().getData().get(0).getPlan().getName());
		session.setAttribute(SUBSCRIPTION_AMOUNT, subscriptionAmount);
		session.setAttribute(CUSTOMER_ID, customerId);
		session.setAttribute(SUBSCRIPTION_ID, subscription.getId());
		session.setAttribute(STATUS, Boolean.TRUE);
		session.setAttribute(MESSAGE, USER_SUBSCRIPTION_SUCCESS);
		
		return Boolean.TRUE;
		
	}
}
