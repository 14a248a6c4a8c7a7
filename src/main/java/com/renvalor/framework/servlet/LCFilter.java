/*
 * Enforces the license on each request and holds the license state that other code reads through
 * static accessors. init appends the uploadDir directory to the system class loader's search path,
 * then loads the license and builds a map of URL last segments that belong to products the license
 * does not cover; any Throwable there marks init as failed. doFilter records this server's host
 * and port, routes to an error page when uploadDir is missing or init failed, then checks license
 * validity, the blocked-URL map and the per-request limits. API requests get an error body in the
 * requested format and other requests get an error page.
 */
package com.renvalor.framework.servlet;

import com.renvalor.diamondgc.api.APIResponseBuilder;
import com.renvalor.framework.api.AcceptType;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.license.APILicenseLimit;
import com.renvalor.framework.license.UserLicenseLimit;
import com.renvalor.framework.text.TextBuilder;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.HttpResponseUtil;
import com.renvalor.util.Product;
import com.renvalor.util.StringUtil;
import com.renvalor.util.UserErrorUtil;
import com.websina.license.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LCFilter implements Filter{

	private static final Logger s_logger = initLogger();

	/**
	 * If the logger cannot be created, the details go to stdout and the upload-dir check runs;
	 * null is returned, so s_logger is then null.
	 */
	public static Logger initLogger(){
		try {
			return LogManager.getLogger(LCFilter.class);
		} catch (Throwable e) {
			System.out.println("Failed to initialize filter: "+ExceptionUtil.getDetails(e));
			LCFilter.validateUploadDirSet();
		}
		return null;
	}

	/**
	 * This method only ever lowers isUploadDirSet to false and never sets it back to true, so once
	 * the property has been missing, later calls keep returning false.
	 */
	public static boolean validateUploadDirSet(){
		String uploadDirectory = System.getProperty("uploadDir");
		if(!StringUtil.isValid(uploadDirectory)){
			isUploadDirSet = Boolean.FALSE;
		}
		return isUploadDirSet;
	}

	/**
	 * Set by buildProhibitedURLs; doFilter and isFTLicense read it.
	 */
	private static LicenseManager manager = null;
	private static int ALERT_DAYS=60;

	/**
	 * Keys are URL last segments with their leading slash, such as "/analyze", and a present key
	 * means the URL is blocked; an empty map blocks nothing.
	 */
	private static Map<String, Boolean> s_prohibitedURLs;

	public static boolean isInitSuccessful = Boolean.TRUE;

	public static boolean isUploadDirSet = Boolean.TRUE;

	/**
	 * Stays null when the license grants Product.ALL, because buildProhibitedURLs returns before
	 * assigning it.
	 */
	private static List<Product> configuredProducts;

	private static String hostPort;

	/**
	 * @{location} is filled in by licenseMissingErrorMsg through TextBuilder.
	 */
	public static final String INIT_FAILED = "Sorry, unable to find license file.<br/><br/>Place " +
			"'license.lic' file in the folder @{location} & restart the application. If you still " +
					"continue to have problem reach to team@vendor.example for assistance.";

	/**
	 * Replaces the shared map on every call and throws IllegalStateException when no license file
	 * is found, which init catches.
	 */
	public static Map<String, Boolean> buildProhibitedURLs() {
		s_prohibitedURLs = new HashMap<>();
		manager = LicenseManager.getInstance();

		if(!manager.isLicenseFileFound()){
			throw new IllegalStateException("Failed to load license.lic");
		}

		String rawProductsString = manager.getFeature(AppOffering.FEATURE_2);

		// A feature value equal to Product.ALL, in any letter case, leaves the map empty so every
		// URL is allowed.
		if(StringUtil.isValid(rawProductsString) && rawProductsString.equalsIgnoreCase(Product.ALL)){
			return s_prohibitedURLs;
		}

		//get Product Configured
		configuredProducts = Product.getProducts(rawProductsString);

		//Product not opted
		List<Product> missingProducts = Product.findMissingProducts(configuredProducts);

		if(missingProducts == null || missingProducts.size() == 0){
			return s_prohibitedURLs;
		}

		// Every URI of every product the license lacks is marked as blocked.
		for(Product missingProduct: missingProducts){
			for(String URL : missingProduct.getURIs()){
				s_prohibitedURLs.put(URL, Boolean.TRUE);
			}
		}
		return s_prohibitedURLs;
	}

	/**
	 * Validity is checked with FileUtil.getUploadDir(), but the location shown to the user is the
	 * canonical path of the uploadDir property.
	 */
	public static String licenseMissingErrorMsg() {
		if(StringUtil.isValid(FileUtil.getUploadDir())) {
			String licenseLocation = "where you installed app";
			try {
				// If resolving the canonical path fails, the exception is swallowed and the plain
				// fallback text stays in the message.
				licenseLocation = 
						new File(System.getProperty("uploadDir")).getCanonicalPath();
				licenseLocation = "<b>"+licenseLocation+"</b>";
			} catch (Exception e) { } 
			
			Map<String, Object> inputMap = new HashMap<>();
			inputMap.put("location", licenseLocation);
			return TextBuilder.buildText(INIT_FAILED, inputMap);
		} else {
			return UPLOAD_DIR_NOT_SET;
		}
	}
	
	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain filterChain) throws IOException, ServletException {
		
		// Set once, from the first request; for example, a local name "localhost" and port 8080
		// give "localhost-8080".
		if(hostPort == null){
			hostPort = request.getLocalName() + "-" + request.getLocalPort();
		}
		
		// The upload-dir check comes first, so a missing property is reported instead of the
		// license message that depends on it.
		if(!isUploadDirSet){
			
			UserErrorUtil.routeToErrorPage(UPLOAD_DIR_NOT_SET, 
					request.getServletContext(), 
					(HttpServletRequest) request, 
					(HttpServletResponse) response,
					App.NO_APP);
			return;
		}
		
		if(!isInitSuccessful){
			UserErrorUtil.routeToErrorPage(licenseMissingErrorMsg(), 
					request.getServletContext(), 
					(HttpServletRequest) request, 
					(HttpServletResponse) response,
					App.NO_APP);
			return;
		}

		String requestURLLastPart = null;
		try {

			//validate license
			String requestedURL = ((HttpServletRequest) request).getRequestURL().toString();

			int startIndex = requestedURL.lastIndexOf('/');

			requestURLLastPart= requestedURL.substring(startIndex);

			if(!manager.isValid()){

				handleLicenseError(LICENSE_ERROR_MSG, request, response, requestURLLastPart);
				return;
			}

			if(s_prohibitedURLs.get(requestURLLastPart) != null){

				handleLicenseError(PROHIBITED_MSG, request, response, requestURLLastPart);
				return;
			}

			// API paths are counted against the API limit and all other paths against the user
			// limit.
			boolean isAccepted = Product.isAPIRequest(requestURLLastPart) ? 
					APILicenseLimit.accept((HttpServletRequest) request):
						UserLicenseLimit.accept((HttpServletRequest) request);

		}catch(IllegalAccessException ia){
			// An IllegalAccessException raised inside the try block carries the message that is
			// shown to the user.
			handleLicenseError(ia.getMessage(), request, response, requestURLLastPart);
			return;
		} 
		catch (Exception e){
			// Other failures are only logged, and the request still goes on down the chain.
			s_logger.error("Error in validating license:" + ExceptionUtil.getDetails(e));
		}

		filterChain.doFilter(request, response);
	}


	public static final String RENEW_MSG = "Please renew at team@vendor.example";
	public static final String LICENSE_ERROR_MSG = "License has expired. "+RENEW_MSG;
	public static final String PROHIBITED_MSG = "Your are trying to use a product "
			+"which is not covered under the current license. "
			+"Please reach to team@vendor.example to get license.";

	/**
	 * API requests receive an error body in the client's accept type, written straight to the
	 * response; all others are sent to the error page.
	 */
	public void handleLicenseError(String errorMessage, ServletRequest request,
			ServletResponse response, String requestURLLastPart) throws IOException, ServletException {

		s_logger.error("License error: "+errorMessage);

		if(Product.isAPIRequest(requestURLLastPart)){
			AcceptType acceptType = BaseAPIServlet.acceptType((HttpServletRequest) request);

			String json = (String) APIResponseBuilder.buildErrorResponse(errorMessage, 
					acceptType, "gceasyResponse");

			HttpResponseUtil.writeResponse((HttpServletResponse) response, 
					json, acceptType);
			return;
		}

		UserErrorUtil.routeToTestFriendlyErrorPage(errorMessage, (HttpServletRequest) request, 
				(HttpServletResponse) response,
				App.NO_APP);
	}

	@Override
	public void destroy() {

	}


	public static final String UPLOAD_DIR_NOT_SET = "It looks like system property '-DuploadDir'"
			+" is not set properly. Application will not start.";

	/**
	 * The cast works only when the system class loader is a URLClassLoader; otherwise the
	 * exception is caught below and only a message is printed.
	 */
	public void addUploadDirToClasspath(){
		try{
			System.out.println("adding uploadDirectory to classpath");
			if(validateUploadDirSet()){
				String uploadDirectory = System.getProperty("uploadDir");

				File uploadDirFile = new File(uploadDirectory);

				URL uploadDirUrl = uploadDirFile.toURL();          // file to url

				// reflectively append the directory to the system class loader's search path
				URLClassLoader urlClassLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
				Class urlClass = URLClassLoader.class;

				Method method = urlClass.getDeclaredMethod("addURL", URL.class);

				// addURL is protected on URLClassLoader, so it must be made accessible before it
				// can be invoked.
				method.setAccessible(true);

				method.invoke(urlClassLoader, uploadDirUrl);

				System.out.println(uploadDirectory+" added to classpath");
			}else{
				System.out.println("uploadDir not configured");
			}

		}
		catch(Exception e) {
			System.out.println("Failed to add upload dir to classpath");
		}
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		try{
			// The upload directory is added to the search path before the license is loaded.
			addUploadDirToClasspath();
			buildProhibitedURLs();
			
		}catch(Throwable e){
			// Catching Throwable means errors as well as exceptions leave the flag false, and
			// doFilter then serves the license-missing page.
			isInitSuccessful = Boolean.FALSE;
			s_logger.error("Failed to initialize: "+ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Loads the license on first use, so this can throw IllegalStateException when no license file
	 * exists.
	 */
	public static List<Product> getConfiguredProducts(){

		if(configuredProducts == null){
			buildProhibitedURLs();
		}
		return configuredProducts;
	}

	/**
	 * The next getConfiguredProducts call reloads the license and rebuilds the blocked-URL map.
	 */
	public static void resetConfiguredProducts(){
		configuredProducts = null;
	}

	// This server's "<host>-<port>", known from the first request on.
	public static String getHostPort(){
		return hostPort;
	}

	/**
	 * True only when init succeeded, the license is valid and the first URI of FT_WEB is not in
	 * the blocked map.
	 */
	public static boolean isFTLicense(){
		return isInitSuccessful && manager != null && manager.isValid() && s_prohibitedURLs != null
				&& s_prohibitedURLs.get(Product.FT_WEB.getURIs()[0]) == null;
	}
}
