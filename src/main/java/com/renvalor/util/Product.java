/*
 * Groups request URIs by product feature and answers feature questions from them. These include
 * which URIs count as API calls, which features a trial covers, which are missing from a
 * configured list, and how a comma-separated name list parses into constants. The API check uses a
 * static map built on first use from the URIs of GC_API, FT_API and HH_API.
 */
package com.renvalor.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum Product {
	GC_WEB(new String[] {"/gc-index.jsp", "/gceasy-index.jsp", "/gceasy-s3-index1.jsp", "/diamondGCUpload", "/diamondGCProcess", "/diamondgc-report.jsp", "/gc-easy-progress.jsp", "/gc-easy-s3-progress.jsp"}), GC_API(new String[] {"/analyzeGC", "/std-format-api"}), GC_DASHBOARD(new String[] {"/gc-dashboard.jsp", "/gc-dashboard-api.jsp"}),
	FT_WEB(new String[] {"/ft-index.jsp", "/ft-s3-index.jsp", "/fastthreadUpload", "/fastthreadProcess", "/ft-thread-report.jsp", "/ft-thread-report-multi.jsp", "/fastthreadS3Process"}), FT_API(new String[] {"/threaddump-api"}),
	HH_WEB(new String[] {"/heap-index.jsp", "/heap-s3-index.jsp", "/heap-dump-upload", "/heap-dump-process", "/heap-dump-s3-process", "/heap-report.jsp"}), HH_API(new String[] {"/analyze-hd-api"}),
	YC(new String[] {"/ycrash-receiver", "/yc-receiver", "/yc-receiver-heap", "/yc-fin", "/yc-index.jsp", "/yc-dashboard-calendar.jsp", "/yc-dashboard-compare.jsp", "/yc-report.jsp"});

	private static final Logger s_logger = LogManager.getLogger(Product.class);
	private String[] URIs;
	public static String ALL = "ALL";
	public static Map<String, Boolean> apiURIs; 
	
	Product(String[] URIs) {
		this.URIs = URIs;
	}
	
	public String[] getURIs() {
		return URIs;
	}
	
	public static Product[] trialProducts() {
		Product[] products = Product.values();
		// The array is one smaller because exactly one constant, GC_DASHBOARD, is skipped, so the
		// 8 constants give 7 entries.
		Product[] trialProducts = new Product[products.length - 1];
		int counter = 0;
		for(Product product : products) {
			if(product == GC_DASHBOARD)	continue;
			trialProducts[counter++] = product;
		}
		return trialProducts;
	}
	
	public static boolean isAPIRequest(String requestURLLastPart) {
		try {
			// The key must match exactly and is case-sensitive: "/analyzeGC" counts as an API
			// request, but "analyzeGC" and "/analyzegc" do not.
			Boolean isAPI = getAPIURIs().get(requestURLLastPart);
			return (isAPI != null && isAPI) ? true : false;
		} catch (Exception e) {
			s_logger.error("Failed to handle isAPIRequest: "+ ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
	
	public static Map<String, Boolean> getAPIURIs(){
		if(apiURIs == null){
			apiURIs = buildAPIURIs();
		}
		return apiURIs;
	}

	/**
	 * Every value is TRUE, so the map acts as a set. A URI absent from all three lists gives null,
	 * which isAPIRequest treats as false.
	 */
	public static Map<String, Boolean> buildAPIURIs(){
		Map<String, Boolean> apiURIs = new HashMap<>();
		for(String apiURI : Product.GC_API.getURIs()){
			apiURIs.put(apiURI, Boolean.TRUE);
		}

		for(String apiURI : Product.FT_API.getURIs()){
			apiURIs.put(apiURI, Boolean.TRUE);
		}

		for(String apiURI : Product.HH_API.getURIs()){
			apiURIs.put(apiURI, Boolean.TRUE);
		}
		return apiURIs;
	}

	public static List<Product> findMissingProducts(List<Product> configuredFeatures) {
		List<Product> allFeatures = Arrays.asList(Product.values());

		// A null or empty configuration means every product is missing. The list returned then is
		// the fixed-size Arrays.asList view, so callers cannot add to it or remove from it.
		if(configuredFeatures == null || configuredFeatures.size() == 0)	return allFeatures;

		List<Product> missingFeatures = new ArrayList<Product>();
		for(Product aFeature : allFeatures) {
			if(!configuredFeatures.contains(aFeature)) {
				missingFeatures.add(aFeature);
			}
		}
		return missingFeatures;
	}

	public static List<Product> getProducts(String rawProductsString) {
		List<Product> features = new ArrayList<>();
		try {
			String[] featuresString = rawProductsString.split(",");
			for(String featureString : featuresString) {
				if(!StringUtil.isValid(featureString)) continue;
				// valueOf needs the exact constant name: " GC_API " trims to GC_API, but "gc_api"
				// throws. That exception ends the loop, so products parsed before it are kept and
				// the rest are dropped; null input fails the same way and returns an empty list.
				Product product = Product.valueOf(featureString.trim());
				if(product != null) features.add(product);
			}
		} catch (Exception e) {
			s_logger.error("Failed to read features set from license file: " + ExceptionUtil.getDetails(e));
		}
		return features;
	}
}
