/*
 * Chooses banner text: headline() picks a license-expiry message from the days left and the
 * offering type, or else the headLine system property. displayHeadline shows it only when the text
 * is valid and the session has not marked it dismissed. daysLeft comes from LicenseManager unless
 * a value was injected through setDaysLeft.
 */
package com.renvalor.framework.headline;

import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.websina.license.LicenseManager;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class HeadlineManager {
	public static final Logger s_logger = LogManager.getLogger(HeadlineManager.class);
	public static final String HEAD_LINE = "headLine";
	public static final String USER_CANCELLED_HEADLINE = "userCanceledHeadline";
	
	public static final int DAYS_3 = 3;
	public static final int DAYS_30 = 30;
	public static final int DAYS_0 = 0;
	
	private static Integer s_daysLeft;
	
	public static boolean displayHeadline(HttpServletRequest request) {
		try {
			String headline = HeadlineManager.headline();
			if (!StringUtil.isValid(headline)) {
				return Boolean.FALSE;
			}
		
			HttpSession session = request.getSession();
			
			// A missing attribute counts as not dismissed; only an explicit true hides the
			// headline.
			Boolean userCanceledHeadline = (Boolean)session.getAttribute(USER_CANCELLED_HEADLINE);
			if (userCanceledHeadline != null && userCanceledHeadline) {
				return Boolean.FALSE;
			}
		
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to display headLine: " +  ExceptionUtil.getDetails(e));
			return Boolean.FALSE;
		}
	}

	public static String headline() {
		int daysLeft = daysLeft();

		if (daysLeft == DAYS_0) {
			return "License is going to expire today." + LCFilter.RENEW_MSG;
		} else if (daysLeft <= DAYS_3 && AppOffering.isTrial()) {
			return  "License is going to expire in " + daysLeft + " day(s)." + LCFilter.RENEW_MSG;
		} else if (daysLeft <= DAYS_30 && !AppOffering.isTrial() && (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted())) {
			return  "License is going to expire in " + daysLeft + " day(s)." + LCFilter.RENEW_MSG;
		} else {
			return System.getProperty(HEAD_LINE);
		}
	}

	public static String headline(HttpServletRequest request) {
		return headline();
	}

	public static Integer daysLeft() {
		// A value set through setDaysLeft takes precedence; setting null restores the license
		// lookup.
		if (s_daysLeft != null) {
			return s_daysLeft;
		} else {
			try {
				return LicenseManager.getInstance().daysLeft();
			} catch (Exception e) {
				return Integer.MAX_VALUE;
			}
		}
	}

	protected static void setDaysLeft(Integer daysLeft) {
		s_daysLeft = daysLeft;
	}
}
