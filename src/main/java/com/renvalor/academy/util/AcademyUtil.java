/*
 * Supports the training pages with regional discounts, course access checks and a learner counter.
 * getParityResponse resolves a discount JSON object for the visitor, caches it in the HTTP
 * session, calls the external discount API only on a cache miss, and returns values from TContext
 * in test mode; the getters then extract coupon, percentage and country from that object for
 * pricing and banner HTML. isPaidUser and getLearnerCount query AcademyPaymentDAO and fall back to
 * false or the fixed initial count when the lookup fails.
 */
package com.renvalor.academy.util;

import com.renvalor.academy.dao.AcademyPaymentDAO;
import com.renvalor.academy.entity.AcademyPaymentData;
import com.renvalor.common.entity.User;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TContext;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class AcademyUtil {

	private static final Logger s_logger = LogManager.getLogger(AcademyUtil.class);
	
	// The service base (priceServiceURL) comes from academy.xml.
	private static final String ACADEMY_PROPERTIES_LOCATION = "academy.xml";
	private static final String PRICE_SERVICE_URL = "priceServiceURL";
	private static final String API_URL = "/api/v1/deals/discount?pd_identifier=";
	private static final String IP_ADDRESS = "&ip_address=";
	public static final String IP_ADDRESS_PARAM = "ipAddr";
	private static final String IDENTIFIER = "YOUR_PARITYDEALS_IDENTIFIER";
	private static final String PARITYDEAL_RESPONSE = "parityDealsResponse";
	
	
	public static final String ACADEMY_HOMEPAGE_PATH = "/java-performance-training.jsp";
	public static final String ACADEMY_COURSEPAGE_PATH = "/ac-course-java-performance.jsp";
	public static final String UNAUTHORIZED_ACCESS = "Access Denied! It looks like you haven't purchased this course.";
	
	//Number of learners counted before the database count began. It is always added to the db count.
	public static final int LEARNERS_INITIAL_COUNT = 1684;
	
	/**
	 * Returns null when the ipAddr parameter is blank, when the API call fails or on any
	 * exception, so callers must handle null.
	 */
	public static JSONObject getParityResponse(HttpServletRequest request) {
		try {
			
			HttpSession session = request.getSession(Boolean.TRUE);
			
			JSONObject parityDealsResponse = (JSONObject) session.getAttribute(PARITYDEAL_RESPONSE);
			if(parityDealsResponse != null) {
				return parityDealsResponse;
			}
			
			// Test responses are built fresh on each call and never stored in the session.
			if(TContext.isTest()) {
				JSONObject dummyObject = new JSONObject();
				String coupon = TContext.getTestCoupon();
				String discountPercentage = TContext.getTestDiscount();
				dummyObject.put("couponCode", coupon);
				dummyObject.put("discountPercentage", discountPercentage);
				return dummyObject;
			}
			
			String ip = request.getParameter(IP_ADDRESS_PARAM);
	        if (!StringUtil.isValid(ip)) {
	        	return null;
	        }
	        // The ipAddr parameter arrives Base64-encoded and is decoded before it is sent to the
	        // API.
	        ip = CodecUtil.base64Decode(ip);
	        
			parityDealsResponse = invokeParityDealsAPI(ip);
			// Under the Servlet API a null value removes the attribute, so a failed lookup is
			// attempted again on the next request.
			session.setAttribute(PARITYDEAL_RESPONSE, parityDealsResponse);
			return parityDealsResponse;
		} catch (Exception e) {
			s_logger.error("Failed to get coupon code - "+ExceptionUtil.getDetails(e));
		}
		return null;
	}
	
	
	/**
	 * Returns the parsed response, or null for an empty body or any error, which is logged.
	 */
	private static JSONObject invokeParityDealsAPI(String ip) {
		try {
			
			StringBuilder apiURLBuilder = new StringBuilder();
			// The URL joins the configured base from academy.xml, the discount path, the
			// identifier and the URL-encoded IP; the properties file is loaded again on every
			// call.
			apiURLBuilder.append(FileUtil.loadProperties(ACADEMY_PROPERTIES_LOCATION).getProperty(PRICE_SERVICE_URL)).append(API_URL).append(IDENTIFIER).append(IP_ADDRESS).append(URLEncoder.encode(ip, "UTF-8"));
			
			String responseStr = null;
			try (CloseableHttpClient client = HttpClients.createDefault();){
				HttpGet req = new HttpGet(apiURLBuilder.toString());
			    HttpResponse response = client.execute(req);
			    
			    StringBuilder sb = new StringBuilder();
			    byte[] buff = new byte[4096];
			    int n=0;
			    // Reads the body in 4096-byte chunks until read returns -1.
			    try(InputStream is = response.getEntity().getContent();){
				    while((n = is.read(buff)) != -1) {
				    	sb.append(new String(buff, 0, n));
				    }
			    }
			    responseStr = sb.toString();
			    s_logger.info("ParityDeals API Response - "+responseStr);
			}
			
			if(!StringUtil.isValid(responseStr)) {
				return null;
			}
			
			JSONObject responseObj = new JSONObject(responseStr);
			
			return responseObj;
		} catch (Exception e) {
			s_logger.error("Failed to invoke ParityDeals API - "+ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	
	/**
	 * Applies an integer percentage to a base price of 300 using integer division. Example: 40
	 * gives 300*40/100 = 120 off, so 180; 33 gives 9900/100 = 99 off, so 201. Zero or negative
	 * percentages return the full 300.
	 */
	public static int getDiscountedPrice(int discountPercentage) {
		try {
			if(discountPercentage <= 0) {
				return 300;
			}
			
			int discountAmt = (300 * discountPercentage)/100;
			int finalDiscountPrice = 300 - discountAmt;
			return finalDiscountPrice;
		} catch (Exception e) {
			s_logger.error("Failed to calculate discounted price - "+ExceptionUtil.getDetails(e));
		}
		
		return 0;
	}
	
	
	public static String getCouponCode(JSONObject parityDealsResponse) {
		if(parityDealsResponse != null && parityDealsResponse.has("couponCode")) {
			return parityDealsResponse.getString("couponCode");
		}
		return null;
	}
	
	/**
	 * The percentage is read as a string and rounded to the nearest int, so "39.6" becomes 40; a
	 * missing key or null response gives 0.
	 */
	public static int getDiscountedPercentage(JSONObject parityDealsResponse) {
		if(parityDealsResponse != null && parityDealsResponse.has("discountPercentage")) {
			String percentageStr = parityDealsResponse.getString("discountPercentage");
			if(!StringUtil.isValid(percentageStr)) {
				return 0;
			}
			double percentageStrDouble = Double.valueOf(percentageStr);
			int percentage = (int) Math.round(percentageStrDouble);
			return percentage;
		}
		return 0;
	}
	
	
	/**
	 * An empty string, not null, means that no country is known.
	 */
	public static String getCountry(JSONObject parityDealsResponse) {
		if(parityDealsResponse != null && parityDealsResponse.has("country")) {
			return parityDealsResponse.getString("country");
		}
		return "";
	}
	
	/*
	 * It looks like you're from Canada, get 40% off
	 * */
	public static String getCourseTopBtnDiscountText(JSONObject parityDealsResponse, int percentage) {
		// When StringUtil.isValid rejects the country, no banner is built and the caller receives
		// null.
		String country = AcademyUtil.getCountry(parityDealsResponse);
		if(!StringUtil.isValid(country)) {
			return null;
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("<span class=\"super\" id=\"top_discount_text\">")
		.append("It looks like you're from ")
		.append(country)
		.append(", get ")
		.append(percentage).append("% off")
		.append("</span>");
		return builder.toString();
	}

	/*
	 * It looks like you're from Canada, get 40% off on **$250** course
	 * */
	public static String getCourseDownBtnDiscountText(JSONObject parityDealsResponse, int percentage) {
		// Uses the same country check as the top banner; the struck-through $250 in this paragraph
		// is fixed text and does not come from getDiscountedPrice.
		String country = AcademyUtil.getCountry(parityDealsResponse);
		if(!StringUtil.isValid(country)) {
			return null;
		}
		
		StringBuilder builder = new StringBuilder();
		builder.append("<p class=\"discount-text\" id=\"bottom_discount_text\">")
		.append("It looks like you're from ")
		.append(country)
		.append(", get ")
		.append(percentage).append("% off")
		.append(" on <span class=\"strikethrough yellow\">$250</span> course ")
		.append("</p>");
		return builder.toString();
	}
	
	/**
	 * Only the first payment row from selectByUserId decides access; no session user, no rows or
	 * an exception all count as not paid.
	 */
	public static boolean isPaidUser(HttpServletRequest request) {
		try {
			User user = (User) request.getSession().getAttribute("user");
			if(user == null) {
				return Boolean.FALSE;
			}
			
			AcademyPaymentDAO academyPaymentDAO = new AcademyPaymentDAO();
			List<AcademyPaymentData> paymentData = academyPaymentDAO.selectByUserId(user.getUserId());
			if(paymentData == null || paymentData.size() == 0) {
				return Boolean.FALSE;
			}
			
			return paymentData.get(0).isActive();
			
		} catch (Exception e) {
			s_logger.error("Failed to check if the logged user has paid for the course - "+ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public static int getLearnerCount() {
		try {
			AcademyPaymentDAO academyPaymentDAO = new AcademyPaymentDAO();
			// If the count query throws, the method falls back to the initial count alone.
			int dbLearnersCount = academyPaymentDAO.totalLearnersCount();
			return dbLearnersCount + LEARNERS_INITIAL_COUNT;
		} catch (Exception e) {
			s_logger.error("Failed to calculate learnersCount - "+ExceptionUtil.getDetails(e));
		}
		return LEARNERS_INITIAL_COUNT;
	}
}
