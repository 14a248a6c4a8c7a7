/*
 * Enumerates the web applications served by this code base, each with a display name and a fixed
 * set of page, fragment and asset paths exposed through plain accessors. The current app is
 * resolved per request from an encoded request parameter or attribute, falling back to the App
 * stored in the session. It can also be resolved per JVM from the "app" system property. Both
 * paths return NO_APP when nothing matches. lineantValueOf maps a display name, not a constant
 * name, back to a constant, and toString returns that display name.
 */
package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum App {
	/**
	 * Each constant passes 31 strings in the constructor's field order: the display name, then the
	 * pages. Null marks a page the app does not have, and its accessor then returns null. Path
	 * prefixes are stored as given and differ between entries, such as "./gc-index.jsp" against
	 * "ft-index.jsp".
	 */
	GC_EASY("GCeasy", "./gc-index.jsp", "./gc-error.jsp", "/gc-quote-confirmation.jsp", "/gc-reset-password.jsp", "/gc-registration-confirmed.jsp", "/gc-trial-registration-confirmed.jsp", "gc-payment-history.jsp", "./gc-subscription-cancellation-confirmation.jsp", "RECAPTCHA_SECRET_KEY_PLACEHOLDER", "gc-personnel-confirmation.jsp", "./gc-thankyou.html", "gc-user-review.jsp", "assets/new-gc/img/gc-favicon.ico", "gc-header.jsp", "gc-menu.jsp", "gc-footer.jsp", "gc-trial-registration.jsp", "gc-demo-request.jsp", "gc-dashboard.jsp", "pricing.jsp", "how-to-analyze-garbage-collection-log.jsp", "gc-my-profile.jsp", "gc-payment-history.jsp", "gc-alert-setting.jsp", "gc-signin-modal.jsp", "gc-signup-modal.jsp", "gc-signup.jsp", "gc-subscription.jsp", "gc-forgot-password.jsp", "gc-quote.jsp"),
	FAST_THREAD("fastThread", "ft-index.jsp", "./ft-error.jsp", "/ft-quote-confirmation.jsp", "/ft-reset-password.jsp", "/ft-registration-confirmed.jsp", "/ft-trial-registration-confirmed.jsp", "./ft-card-update-confirmation.jsp", "./ft-subscription-cancellation-confirmation.jsp", "RECAPTCHA_SECRET_KEY_PLACEHOLDER", "ft-personnel-details-confirmation.jsp", "./ft-thankyou.html", "ft-user-review.jsp", "assets/images/ft-favicon.ico", "ft-header.jsp", "ft-menu.jsp", "ft-footer.jsp", "ft-trial-registration.jsp", "ft-demo-request.jsp", "ft-dashboard.jsp", "ft-pricing.jsp", "how-to-analyze-thread-dump-faq.jsp", "ft-my-profile.jsp","ft-payment-history.jsp", null, "ft-signin-modal.jsp", "ft-signup-modal.jsp", "ft-signup.jsp", "ft-subscription.jsp", "ft-forgot-password.jsp", "ft-quote.jsp"),
	HEAP_HERO("heapHero", "./heap-index.jsp", "./heap-error.jsp", "/heap-quote-confirmation.jsp", "/heap-reset-password.jsp", "/heap-registration-confirmed.jsp", "/heap-trial-registration-confirmed.jsp", "./heap-card-update-confirmation.jsp", "./heap-subscription-cancellation-confirmation.jsp", "RECAPTCHA_SECRET_KEY_PLACEHOLDER", null, "./heap-thankyou.html", "/heap-user-review.jsp", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, "heap-quote.jsp"),
	RUN_METRICS("runMetrics", "./run-index.jsp", "./run-error.jsp", null, null, "/run-registration-confirmed.jsp", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null),
	/**
	 * YC and YCC pass the same pages and differ only in display name, so lookups by name are what
	 * tell them apart.
	 */
	YC("yCrash", "./yc-dashboard-calendar.jsp", "./yc-error.jsp", null, null, null, "yc-trial-registration-confirmed.jsp", null, null, "RECAPTCHA_SECRET_KEY_PLACEHOLDER", null, "./yc-thankyou.jsp", null, "assets/yc-images/favicon/favicon.ico", null, "yc-gc-menu.jsp", "yc-gc-footer.jsp", null, null, null, null, null, null, null, null, null, null, null, null, null, null),
	ACADEMY("academy", "./index.jsp", "./error.jsp", null, null, null, null, null, null, null, null, "./error.jsp", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null),
	YCC("ycc", "./yc-dashboard-calendar.jsp", "./yc-error.jsp", null, null, null, "yc-trial-registration-confirmed.jsp", null, null, "RECAPTCHA_SECRET_KEY_PLACEHOLDER", null, "./yc-thankyou.jsp", null, "assets/yc-images/favicon/favicon.ico", null, "yc-gc-menu.jsp", "yc-gc-footer.jsp", null, null, null, null, null, null, null, null, null, null, null, null, null, null),
	/**
	 * Fallback result of both getApp methods. lineantValueOf never returns it and throws for
	 * "noApp" instead.
	 */
	NO_APP("noApp", "/index.jsp", "/error.jsp", null, null, null, null, null, null, null, null, "/error.jsp", null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);

	/**
	 * Name of the request parameter, or request attribute, that carries the encoded app display
	 * name decoded by getApp(request).
	 */
	public static final String APP_HTTP_PARAMETER = "a";

	/**
	 * Session attribute key holding an App instance, read by getApp(request), isGCEasyApp and
	 * isFastThreadApp.
	 */
	public static final String APP = "application";
	public static final String APP_SYSTEM_PROPERTY = "app";
	private static final Logger s_logger = LogManager.getLogger(App.class);
	/**
	 * Display name returned by toString and matched, ignoring case, by lineantValueOf and
	 * getApp().
	 */
	private String appName;
	private String indexPage;
	private String errorPage;
	private String quoteConfirmationPage;
	private String resetPasswordPage;
	private String registrationConfirmationPage;
	private String trialRegistrationConfirmationPage;
	private String cardUpdateConfirmationPage;
	private String subscriptionCancelationConfirmationPage;
	/**
	 * Set from the tenth constructor argument and exposed by getSecretKey; null for RUN_METRICS,
	 * ACADEMY and NO_APP.
	 */
	private String secretKey;
	private String personnelDetailsConfirmationPage;
	private String thankyouPage;
	private String userReviewPage;
	private String favIcn;
	private String header;
	private String menu;
	private String footer;
	private String trialRegistration;
	private String demoRequest;
	private String dashboard;
	private String pricing;
	private String faq;
	private String myProfile;
	private String paymentHistory;
	private String alertSettings;
	private String signInModal;
	private String signUpModal;
	private String signUpPage;
	private String subscriptionPage;
	private String forgotPwd;
	private String quotePage;

	/**
	 * Every argument is a String, so swapping two arguments in a constant still compiles and
	 * silently exchanges the pages. Keep argument order identical to the assignments below.
	 */
	App(String appName, String indexPage, String errorPage, String quoteConfirmationPage, String resetPasswordPage, String registrationConfirmationPage, String trialRegistrationConfirmationPage, String cardUpdateConfirmationPage, String subscriptionCancelationConfirmationPage, String secretKey, String personnelDetailsConfirmationPage, String thankyouPage, String userReviewPage, String favIcn, String header, String menu, String footer, String trialRegistration, String demoRequest, String dashboard, String pricing, String faq, String myProfile, String paymentHistory, String alertSettings, String signInModal, String signUpModal, String signUpPage, String subscriptionPage, String forgotPwd, String quotePage) {
		this.appName = appName;
		this.indexPage = indexPage;
		this.errorPage = errorPage;
		this.quoteConfirmationPage = quoteConfirmationPage;
		this.resetPasswordPage = resetPasswordPage;
		this.registrationConfirmationPage = registrationConfirmationPage;
		this.trialRegistrationConfirmationPage = trialRegistrationConfirmationPage;
		this.cardUpdateConfirmationPage = cardUpdateConfirmationPage;
		this.subscriptionCancelationConfirmationPage = subscriptionCancelationConfirmationPage;
		this.secretKey = secretKey;
		this.personnelDetailsConfirmationPage = personnelDetailsConfirmationPage;
		this.thankyouPage = thankyouPage;
		this.userReviewPage = userReviewPage;
		this.favIcn = favIcn;
		this.header = header;
		this.menu = menu;
		this.footer = footer;
		this.trialRegistration = trialRegistration;
		this.demoRequest = demoRequest;
		this.dashboard = dashboard;
		this.pricing = pricing;
		this.faq = faq;
		this.myProfile = myProfile;
		this.paymentHistory = paymentHistory;
		this.alertSettings = alertSettings;
		this.signInModal = signInModal;
		this.signUpModal = signUpModal;
		this.signUpPage = signUpPage;
		this.subscriptionPage = subscriptionPage;
		this.forgotPwd = forgotPwd;
		this.quotePage = quotePage;

	}

	/**
	 * Never returns null: every failure path ends at NO_APP.
	 */
	public static App getApp(HttpServletRequest request) {
		try {
			// get application name from http parameter
			String encodedAppName = request.getParameter(APP_HTTP_PARAMETER);
			// The parameter wins; the request attribute is consulted only when StringUtil.isValid
			// rejects the parameter.
			encodedAppName = !StringUtil.isValid(encodedAppName) ? (String) request.getAttribute(APP_HTTP_PARAMETER) : encodedAppName;

			if (StringUtil.isValid(encodedAppName)) {
				try {
					// A value that fails to decode or names no known app is logged here and falls
					// through to the session lookup instead of returning.
					String decodedAppName = CodecUtil.base64Decode(encodedAppName);
					return lineantValueOf(decodedAppName);
				} catch (Exception e) {
					s_logger.error("Failed to decode AppName: " + ExceptionUtil.getDetails(e));
				}
			}

			// appname not found in http parameter; try to get by session
			HttpSession session = request.getSession(Boolean.FALSE.booleanValue());
			if (session != null) {
				App app = (App) session.getAttribute(APP);
				if (app != null) {
					return app;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to getAppname: " + ExceptionUtil.getDetails(e));
		}

		// no application could be determined
		return NO_APP;
	}

	/**
	 * The app this installation runs as, from the system property "app" (constant name or appName,
	 * ignoring case); NO_APP when it is not set or unknown.
	 */
	public static App getApp() {
		String appProperty = System.getProperty(APP_SYSTEM_PROPERTY);
		for (App app : values()) {
			// Checked in declaration order, with both comparisons ignoring case, so "heap_hero"
			// and "HEAPHERO" both give HEAP_HERO. A null property matches nothing, because
			// equalsIgnoreCase(null) is false.
			if (app.name().equalsIgnoreCase(appProperty) || app.appName.equalsIgnoreCase(appProperty)) {
				return app;
			}
		}
		return NO_APP;
	}

	public static boolean isGCEasyApp(HttpSession session) {
		// Enum constants are singletons, so == on the attribute is enough. A missing attribute or
		// another app gives false.
		return session != null && GC_EASY == session.getAttribute(APP);
	}

	public static boolean isFastThreadApp(HttpSession session) {
		return session != null && FAST_THREAD == session.getAttribute(APP);
	}

	public static App lineantValueOf(String productTypeString) {
		// Matches the display name from toString, not the constant name: "gceasy" gives GC_EASY
		// while "GC_EASY" throws. Null, or text rejected by StringUtil.isValid, throws the same
		// exception as an unknown name.
		if (!StringUtil.isValid(productTypeString)) {
			throw new IllegalArgumentException("Invalid Product Type: " + productTypeString);
		}

		if (productTypeString.equalsIgnoreCase(GC_EASY.toString())) {
			return GC_EASY;
		}

		if (productTypeString.equalsIgnoreCase(FAST_THREAD.toString())) {
			return FAST_THREAD;
		}

		if (productTypeString.equalsIgnoreCase(HEAP_HERO.toString())) {
			return HEAP_HERO;
		}
				
		if (productTypeString.equalsIgnoreCase(YC.toString())) {
			return YC;
		}	
		
		if (productTypeString.equalsIgnoreCase(RUN_METRICS.toString())) {
			return RUN_METRICS;
		}

		if (productTypeString.equalsIgnoreCase(ACADEMY.toString())) {
			return ACADEMY;
		}

		if (productTypeString.equalsIgnoreCase(YCC.toString())) {
			return YCC;
		}

		// no application; throw invalid exception
		throw new IllegalArgumentException("Invalid Product Type: " + productTypeString);
	}

	/**
	 * Overrides the enum default, so toString differs from name(). Enum.valueOf still expects
	 * constant names such as HEAP_HERO.
	 */
	public String toString() {
		return appName;
	}

	/**
	 * Each accessor returns the constructor value unchanged, so callers must handle null for apps
	 * lacking that page. For example, HEAP_HERO.dashboardPage() and
	 * RUN_METRICS.quoteConfirmationPage() both return null.
	 */
	public String indexPage() {
		return this.indexPage;
	}

	public String thankyouPage() {
		return this.thankyouPage;
	}

	public String errorPage() {
		return this.errorPage;
	}

	public String quoteConfirmationPage() {
		return this.quoteConfirmationPage;
	}

	public String resetPasswordPage() {
		return this.resetPasswordPage;
	}

	public String registrationConfirmationPage() {
		return this.registrationConfirmationPage;
	}

	public String trialRegistrationConfirmationPage() {
		return this.trialRegistrationConfirmationPage;
	}

	public String cardUpdateConfirmationPage() {
		return this.cardUpdateConfirmationPage;
	}

	public String subscriptionCancelationConfirmationPage() {
		return this.subscriptionCancelationConfirmationPage;
	}

	public String getSecretKey() {
		return this.secretKey;
	}

	public String personnelDetailsConfirmationPage() {
		return this.personnelDetailsConfirmationPage;
	}

	public String userReviewPage() {
		return this.userReviewPage;
	}

	public String getFavIcn() {
		return favIcn;
	}

	public String getHeader() {
		return header;
	}

	public String getMenu() {
		return menu;
	}

	public String getFooter() {
		return footer;
	}

	public String trialRegistrationPage() {
		return trialRegistration;
	}

	public String demoRequestPage() {
		return demoRequest;
	}

	public String dashboardPage() {
		return dashboard;
	}

	public String pricingPage() {
		return pricing;
	}

	public String faqPage() {
		return faq;
	}

	public String myProfilePage() {
		return myProfile;
	}

	public String paymentHistoryPage() {
		return paymentHistory;
	}

	public String alertSettingsPage() {
		return alertSettings;
	}

	public String signInModal() {
		return signInModal;
	}

	public String signUpModal() {
		return signUpModal;
	}

	public String signUpPage() {
		return signUpPage;
	}

	public String subscriptionPage() {
		return subscriptionPage;
	}

	public String forgotPwdPage() {
		return forgotPwd;
	}

	public String quotePage() {
		return quotePage;
	}

	/**
	 * Shared defaults independent of any constant. "./error.jsp" equals ACADEMY's error page,
	 * while NO_APP's is "/error.jsp".
	 */
	public static final String DEFAULT_ERROR_PAGE = "./error.jsp";
	public static final String DEFAULT_INDEX_PAGE = "./index.jsp";
}
