/*
 * Posts the token, the secret key and the client address as a URL-encoded form to the verification
 * URL, then reads the success flag from the JSON reply. Every failure path ends in false, from a
 * blank token to a network or parse error, so callers only ever see accept or reject.
 */
package com.renvalor.util;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Checks a reCAPTCHA token with the verification service. captcha.xml (an XML properties file on
 * the classpath) may set "verifyURL" and "secretKey"; otherwise the public service and the app's
 * secret key are used.
 */
public class CaptchaVerifier {

	private static final Logger s_logger = LogManager.getLogger(CaptchaVerifier.class);

	public static final String CAPTCHA_PROPERTIES_LOCATION = "captcha.xml";
	public static final String PROP_VERIFY_URL = "verifyURL";
	public static final String PROP_SECRET_KEY = "secretKey";
	public static final String DEFAULT_VERIFY_URL = "https://www.google.com/recaptcha/api/siteverify";

	public static boolean verify(String gRecaptchaResponse, HttpServletRequest request) {
		if (!StringUtil.isValid(gRecaptchaResponse)) {
			// A blank token is rejected without any network call.
			return Boolean.FALSE;
		}
		try {
			Properties properties = FileUtil.loadProperties(CAPTCHA_PROPERTIES_LOCATION);
			// The null checks let a missing properties object fall back to the default URL and to
			// the app's key.
			String verifyURL = properties != null ? properties.getProperty(PROP_VERIFY_URL, DEFAULT_VERIFY_URL) : DEFAULT_VERIFY_URL;
			String secretKey = properties != null ? properties.getProperty(PROP_SECRET_KEY) : null;
			if (!StringUtil.isValid(secretKey)) {
				secretKey = App.getApp(request).getSecretKey();
			}
			// String.valueOf turns a null key or address into the text "null", instead of letting
			// URLEncoder.encode throw.
			String body = "secret=" + URLEncoder.encode(String.valueOf(secretKey), "UTF-8")
					+ "&response=" + URLEncoder.encode(gRecaptchaResponse, "UTF-8")
					+ "&remoteip=" + URLEncoder.encode(String.valueOf(request.getRemoteAddr()), "UTF-8");

			HttpURLConnection connection = (HttpURLConnection) new URL(verifyURL).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(Boolean.TRUE);
			// Both timeouts are 30 seconds, so a silent service fails the check rather than
			// blocking the request thread indefinitely.
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(30 * 1000);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream os = connection.getOutputStream()) {
				os.write(body.getBytes(StandardCharsets.UTF_8));
			}
			// getInputStream throws for an HTTP error status; the catch below then turns that into
			// false.
			try (InputStream is = connection.getInputStream()) {
				JSONObject result = new JSONObject(IOUtils.toString(is, StandardCharsets.UTF_8));
				// A reply without a "success" field counts as a failure.
				return result.optBoolean("success", Boolean.FALSE);
			}
		} catch (Exception e) {
			s_logger.error("Failed to verify captcha: " + ExceptionUtil.getDetails(e));
		}
		return Boolean.FALSE;
	}
}
