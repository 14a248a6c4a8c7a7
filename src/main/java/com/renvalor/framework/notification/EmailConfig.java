/*
 * Resolves the support address from the supportEmail system property, falling back to TEAM_EMAIL
 * when the value fails StringUtil.isValid or reading it throws.
 */
package com.renvalor.framework.notification;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmailConfig {
	public static final String SUPPORT_EMAIL = "supportEmail";
	public static final String TEAM_EMAIL = "team@vendor.example";
	public static final Logger s_logger = LogManager.getLogger(EmailConfig.class);
	
	public static String supportEmail() {
		try {
			String emailId =  System.getProperty(SUPPORT_EMAIL);
			if (!StringUtil.isValid(emailId)) {
				return TEAM_EMAIL;
			}
			
			return emailId;
		} catch (Exception e) {
			s_logger.error("Failed to get support Email: " + ExceptionUtil.getDetails(e));
			return TEAM_EMAIL;
		}
	}
  
}
