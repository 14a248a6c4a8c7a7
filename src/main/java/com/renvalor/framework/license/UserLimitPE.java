/*
 * Enforces monthly upload limits on new reports for the free offering. accept either lets a
 * request through or refuses it with an IllegalAccessException that carries a limit message. It
 * finds the user from the session or, for API reports, from the apiKey, then gets the count from
 * getUsageCount. It compares that count with the user's own per-app cloud limit for paid plans or
 * with BASIC_UPLOAD_LIMIT for free ones. getUsageCount reads the tracker row through a free-plan
 * or billing-cycle query, and totalUsageCount takes the counter that matches the report kind. A
 * count already set in TContext skips the database in both counting methods.
 */
package com.renvalor.framework.license;

import com.renvalor.common.dao.ReportUploadTrackerDAO;
import com.renvalor.common.dao.StripeSubscriptionStatusTrailDAO;
import com.renvalor.common.entity.APIAccessData;
import com.renvalor.common.entity.ReportUploadTrackerData;
import com.renvalor.common.servlet.UpdatePersonnelDetailsServlet;
import com.renvalor.common.dao.UserDAO;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.PaymentStatus;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.common.entity.User;
import com.renvalor.common.entity.UserType;
import com.renvalor.fastthread.dao.FTReportDAO;
import com.renvalor.framework.cache.CacheAPIAccess;
import com.renvalor.lang.util.ChinaUtil;
import com.renvalor.util.App;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;
import com.renvalor.util.ErrorTitle;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.ReportSaver;
import com.renvalor.util.TContext;
import com.renvalor.framework.text.TextBuilder;
import com.renvalor.heaphero.superpower.util.Pair;
import com.renvalor.util.URLBuilder;
import com.renvalor.ycrash.api.YCReceiverServlet;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserLimitPE {

	/** Class Logger **/
	private static final Logger s_logger = LogManager.getLogger(UserLimitPE.class);

	/**
	 * accept enforces this free-plan ceiling directly; PRO_UPLOAD_LIMIT and PRO_PP_UPLOAD_LIMIT
	 * appear only in message text here, because paid users are checked against the limit stored on
	 * their User record.
	 */
	public static final int BASIC_UPLOAD_LIMIT = 5;
	public static final int PRO_UPLOAD_LIMIT = 10;
	public static final int PRO_PP_UPLOAD_LIMIT = 50;

	/**
	 * TextBuilder.buildText replaces the @{PRICE_URL} placeholder using this key, which
	 * errorMsgWeb and errorMsgAPI put into their input maps.
	 */
	public static final String PRICE_URL_STRING = "PRICE_URL";
	public static final String PRICE_URL = "@{" + PRICE_URL_STRING + "}";

	/**
	 * Web messages join the error title and body with _@_ and carry HTML links, while the _API
	 * variants use a plain ' - ' separator and print the pricing URL.
	 */
	public static final String BASIC_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_"
			+ "You have reached your monthly limit on the Free plan (i.e, <b>" + BASIC_UPLOAD_LIMIT
			+ " files/month</b>). Please <a href='" + PRICE_URL
			+ "'><u>upgrade to PRO or PRO++ plan</u></a> for additional analyses.";

	public static final String BASIC_LIMIT_MSG_API = ErrorTitle.LIMIT_EXCEEDED.title()
			+ " - You have reached your monthly limit on the Free plan (i.e, <b>" + BASIC_UPLOAD_LIMIT
			+ " files/month</b>). Please visit " + PRICE_URL + " to upgrade to PRO or PRO++ plan for additional analyses.";

	public static final String PRO_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_"
			+ "You have reached your monthly limit on the PRO plan (i.e, <b>" + PRO_UPLOAD_LIMIT
			+ " files/month</b>).  Please <a href='" + PRICE_URL
			+ "'><u>upgrade to PRO++ plan</u></a> for additional analyses.";

	public static final String PRO_LIMIT_MSG_API = ErrorTitle.LIMIT_EXCEEDED.title()
			+ " - You have reached your monthly limit on the PRO plan (i.e, <b>" + PRO_UPLOAD_LIMIT
			+ " files/month</b>). Please visit " + PRICE_URL + " to upgrade to PRO++ plan for additional analyses.";

	/**
	 * PRO++ messages contain no placeholder, so both error builders return them unchanged.
	 */
	public static final String PRO_PP_LIMIT_MSG = ErrorTitle.LIMIT_EXCEEDED.title() + "_@_"
			+ "You have reached your monthly limit on the PRO++ plan (i.e, <b>" + PRO_PP_UPLOAD_LIMIT
			+ " files/month</b>). For additional usage please reach to <a href=\"mailto:support@vendor.example\"><u>support@vendor.example.</u></a>";

	public static final String PRO_PP_LIMIT_MSG_API = ErrorTitle.LIMIT_EXCEEDED.title()
			+ " - You have reached your monthly limit on the PRO++ plan (i.e, <b>" + PRO_PP_UPLOAD_LIMIT
			+ " files/month</b>). For additional usage please reach to <a href=\"mailto:support@vendor.example\"><u>support@vendor.example.</u></a>.";

	/**
	 * Returns true when the upload may go ahead and throws IllegalAccessException when the limit
	 * is reached or the apiKey is unknown; any other exception is logged and the upload is
	 * accepted.
	 */
	public static boolean accept(final HttpServletRequest request, final App app, final ReportType reportType,
			final Boolean isNewReport) throws IllegalAccessException {
		boolean isAPIRequest = Boolean.FALSE;
		try {
			if (ChinaUtil.isChinese()) {
				return Boolean.TRUE;
			}

			// A null isNewReport counts as false, so only new reports are checked against the
			// limit.
			if (isNewReport == null || isNewReport == false) {
				return Boolean.TRUE;
			}

			// Limits apply only on the free offering and outside dashboard and receiver instances.
			if (!AppOffering.isFree() || CloudUtil.isDashboardInstance() || CloudUtil.isReceiverInstance()) {
				return Boolean.TRUE;
			}

			User user = UpdatePersonnelDetailsServlet.getUserFromSession(request);
			// Anonymous web uploads pass because there is no user to count against; other report
			// kinds go on to the checks below.
			if (user == null) {
				if (ReportType.WEB == reportType) {
					return Boolean.TRUE;
				}
			}

			// API reports identify the user by apiKey, which an ou@key value overrides; an unknown
			// key, or a key whose user row cannot be found, is refused.
			if (ReportType.API == reportType) {
				isAPIRequest = Boolean.TRUE;
				String apiKey = request.getParameter("apiKey");
				Pair<String, String> ouKey = YCReceiverServlet.extractOUKey(request);
				if (ouKey != null) { // ou@key: the key part
					apiKey = ouKey.el1;
				}
				APIAccessData apiData = CacheAPIAccess.getAPIAccessByAPIKey(apiKey);
				if (apiData == null) {
					throw new IllegalAccessException("Invalid apiKey");
				}
				user = new UserDAO().select(apiData.getUserId());
				if (user == null) {
					throw new IllegalAccessException("Invalid apiKey");
				}
			}

			int usageCount = getUsageCount(user, app, reportType);

			boolean isProUser = Boolean.FALSE;
			boolean isProPPUser = Boolean.FALSE;
			// Web requests read the plan from the request, while API requests read it from the
			// user's type for this app, because the API user comes from the key rather than the
			// session.
			if (!isAPIRequest) {
				isProUser = AppOffering.isPro(request);
				isProPPUser = AppOffering.isProPlusPlus(request);
			} else {
				isProUser = AppOffering.getUserType(app, user) == UserType.PREMIUM ? Boolean.TRUE : Boolean.FALSE;
				isProPPUser = AppOffering.getUserType(app, user) == UserType.PREMIUM_PP ? Boolean.TRUE : Boolean.FALSE;
			}

			// Paid users are held to the limit on their own record: the GC limit for GC_EASY and
			// the FT limit for any other app. For example, a PRO user with gcCloudLimit 20 and 20
			// counted GC uploads is refused, and with 19 the upload goes through.
			int uploadMaxLimit = app.equals(App.GC_EASY) ? user.getGcCloudLimit() : user.getFtCloudLimit();
			if ((isProUser || isProPPUser) && usageCount >= uploadMaxLimit) {
				String message;
				if (isAPIRequest) {
					message = errorMsgAPI(app, isProUser, isProPPUser, Boolean.FALSE, request);
				} else {
					message = errorMsgWeb(app, isProUser, isProPPUser, Boolean.FALSE);
				}
				throw new IllegalAccessException(message);
			} else if (!(isProUser || isProPPUser) && usageCount >= BASIC_UPLOAD_LIMIT) {
				String message;
				if (isAPIRequest) {
					message = errorMsgAPI(app, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, request);
				} else {
					message = errorMsgWeb(app, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE);
				}
				throw new IllegalAccessException(message);
			}

		} catch (IllegalAccessException e) {
			// Limit and key refusals are rethrown here; otherwise the generic catch below would
			// swallow them and the upload would be accepted.
			throw e;
		} catch (Exception e) {
			// Any other failure, such as a DAO error, is only logged, and control falls through to
			// returning true.
			s_logger.error("Failed in accept():" + ExceptionUtil.getDetails(e));
		}
		return Boolean.TRUE;
	}

	/**
	 * PRO++ takes priority over the other flags; otherwise isBasic is checked before isProUser,
	 * and the app's relative pricing page fills the placeholder.
	 */
	private static String errorMsgWeb(App app, boolean isProUser, boolean isProPPUser, boolean isBasic) {
		if (isProPPUser) {
			return PRO_PP_LIMIT_MSG;
		}
		Map<String, Object> inputMap = new HashMap<>();
		inputMap.put(PRICE_URL_STRING, app.pricingPage());
		String message = null;
		if (isBasic) {
			message = BASIC_LIMIT_MSG;
		} else if (isProUser) {
			message = PRO_LIMIT_MSG;
		}
		return TextBuilder.buildText(message, inputMap);
	}

	/**
	 * Chooses the message the same way as errorMsgWeb, but the link is an absolute URL built from
	 * URLBuilder.urlPrefix(request), a slash and the app's pricing page.
	 */
	private static String errorMsgAPI(App app, boolean isProUser, boolean isProPPUser, boolean isBasic,
			HttpServletRequest request) {
		if (isProPPUser) {
			return PRO_PP_LIMIT_MSG_API;
		}
		Map<String, Object> inputMap = new HashMap<>();
		String url = URLBuilder.urlPrefix(request) + "/" + app.pricingPage();
		inputMap.put(PRICE_URL_STRING, url);
		String message = null;
		if (isBasic) {
			message = BASIC_LIMIT_MSG_API;
		} else if (isProUser) {
			message = PRO_LIMIT_MSG_API;
		}
		return TextBuilder.buildText(message, inputMap);
	}

	/**
	 * Returns the counted uploads of this report kind for the current period. It returns 0 when no
	 * tracker row matches the period or when any step throws.
	 */
	public static int getUsageCount(User user, App app, ReportType reportType) {
		int usageCount = 0;
		try {

			// A value already set in TContext under fileUploadcount is returned without querying
			// the database.
			if (TContext.isUsageCount()) {
				return (int) TContext.getTContext().get("fileUploadcount");
			}

			boolean isGCWebReport = ReportSaver.getGcWebReportType(app, reportType);
			boolean isGCApiReport = ReportSaver.getGcApiReportType(app, reportType);
			boolean isFtWebReport = ReportSaver.getFtWebReportType(app, reportType);
			boolean isFtApiReport = ReportSaver.getFtApiReportType(app, reportType);
			String selectQuery = null;
			// Free users get ReportSaver's query; every other user type gets the billing-cycle
			// query built in this class.
			if (UserType.BASIC == AppOffering.getUserType(app, user)) {
				selectQuery = ReportSaver.buildSelectQuery(isGCWebReport, isGCApiReport, isFtWebReport,
						isFtApiReport);
			} else {
				selectQuery = buildSelectQueryForPaidUser(app, isGCWebReport, isGCApiReport, isFtWebReport,
						isFtApiReport);
			}

			// The user id is passed along with the query for its placeholder, and a null result
			// means no uploads fall inside the window.
			ReportUploadTrackerData reportTrackerData = new ReportUploadTrackerDAO()
					.selectReportsByLastUpdatedDate(selectQuery, user.getUserId());
			if (reportTrackerData == null) {
				return usageCount;
			}
			usageCount = totalUsageCount(reportTrackerData, isGCWebReport, isGCApiReport, isFtWebReport, isFtApiReport,
					usageCount);
		} catch (Exception e) {
			s_logger.error("Failed in get UsageCount:" + ExceptionUtil.getDetails(e));
		}
		return usageCount;
	}

	/**
	 * Picks the counter that matches the set flag. If several flags are set, the last one checked
	 * wins: FT API over FT web over GC API over GC web. With no flag set, the passed usageCount
	 * comes back unchanged. For example, isGCApiReport alone returns getGcAPIUploadCount().
	 */
	public static int totalUsageCount(ReportUploadTrackerData reportTrackerData, boolean isGCWebReport,
			boolean isGCApiReport, boolean isFtWebReport, boolean isFtApiReport, int usageCount) {
		if (isGCWebReport) {
			usageCount = reportTrackerData.getGcWebUploadCount();
		}
		if (isGCApiReport) {
			usageCount = reportTrackerData.getGcAPIUploadCount();
		}
		if (isFtWebReport) {
			usageCount = reportTrackerData.getFtWebUploadCount();
		}
		if (isFtApiReport) {
			usageCount = reportTrackerData.getFtAPIUploadCount();
		}
		return usageCount;
	}

	/**
	 * Builds SQL that reads the upload counter for one report kind from report_upload_tracker,
	 * joined to the user's latest PAID bill for this product. It keeps the row only when that
	 * counter's last-updated time lies within one month after the bill date. For example, with a
	 * bill on the 10th, a last update on the 25th returns the count, while one on the next month's
	 * 11th returns no row and getUsageCount yields 0.
	 */
	public static String buildSelectQueryForPaidUser(App app, boolean isGCWebReport, boolean isGCApiReport,
			boolean isFtWebReport, boolean isFtApiReport) {
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT ");
		if (isGCWebReport) {
			builder.append("gc_web_upload_count");
		}
		if (isGCApiReport) {
			builder.append("gc_api_upload_count");
		}
		if (isFtWebReport) {
			builder.append("ft_web_upload_count");
		}
		if (isFtApiReport) {
			builder.append("ft_api_upload_count");
		}
		// The single ? stands for the user id, while status and product are written straight into
		// the text from PaymentStatus.PAID and app.toString().
		builder.append(" FROM report_upload_tracker r ").append("JOIN ").append("( ").append("SELECT user_id, ")
				.append("MAX(billing_date) AS max_billing_date ").append("FROM bill ").append("WHERE user_id = ? AND ")
				.append("STATUS = ").append("'").append(PaymentStatus.PAID.toString()).append("'").append(" AND ")
				.append("product = ").append("'").append(app.toString()).append("'").append(" ")
				.append("GROUP BY user_id ").append(") b ").append("ON r.user_id = b.user_id ").append("WHERE ");
		if (isGCWebReport) {
			builder.append("r.gc_web_last_updated ");
		}
		if (isGCApiReport) {
			builder.append("r.gc_api_last_updated ");
		}
		if (isFtWebReport) {
			builder.append("r.ft_web_last_updated ");
		}
		if (isFtApiReport) {
			builder.append("r.ft_api_last_updated ");
		}
		// The same column bounds both sides, which gives a half-open window from the bill date up
		// to, but not including, the same date a month later.
		builder.append(">= b.max_billing_date AND ");
		if (isGCWebReport) {
			builder.append("r.gc_web_last_updated ");
		}
		if (isGCApiReport) {
			builder.append("r.gc_api_last_updated ");
		}
		if (isFtWebReport) {
			builder.append("r.ft_web_last_updated ");
		}
		if (isFtApiReport) {
			builder.append("r.ft_api_last_updated ");
		}
		builder.append("< DATE_ADD(b.max_billing_date, INTERVAL 1 MONTH); ");

		return builder.toString();
	}

	/**
	 * Counts reports directly from the GC or FT report DAOs rather than from the tracker. Free
	 * users are counted for the current month, and others by billing date with PAID status and the
	 * app name. Any app other than GC_EASY and FAST_THREAD yields 0.
	 */
	public static int getUsage(User user, App app, ReportType reportType) {
		int usageCount = 0;

		if (TContext.isUsageCount()) {
			return (int) TContext.getTContext().get("fileUploadcount");
		}

		if (App.GC_EASY == app) {
			// GC reads getUserType and FT reads getFtUserType, so a user can be counted as free on
			// one app and as paid on the other.
			usageCount = UserType.BASIC == user.getUserType()
					? new GCReportDAO().getCurrentMonthReportCountByUserId(user.getUserId(), reportType)
					: new GCReportDAO().getReportCountByBillingDate(user.getUserId(), reportType,
							PaymentStatus.PAID.toString(), app.toString());
		} else if (App.FAST_THREAD == app) {
			usageCount = UserType.BASIC == user.getFtUserType()
					? new FTReportDAO().getCurrentMonthReportCountByUserId(user.getUserId(), reportType)
					: new FTReportDAO().getReportCountByBillingDate(user.getUserId(), reportType,
							PaymentStatus.PAID.toString(), app.toString());
		}
		return usageCount;
	}
	
	/**
	 * Returns the subscription date the trail DAO gives for this user type, user and product; if
	 * the lookup throws, the error is logged and null is returned.
	 */
	public static Date getLatestSubscriptionDate(User user, App product, String userType) {
	    Date date = null;
	    try {
	        date = new StripeSubscriptionStatusTrailDAO().selectUserSubscriptionDate(userType, user.getUserId(), product.toString());
	    } catch (Exception e) {
	        s_logger.error(
	                "Failed to get the subscription data of user - " + user.getUserId() + ", due to " + ExceptionUtil.getDetails(e));
	    }
	    return date;
	}

}
