/*
 * Supplies the single help string for the notification-settings screen, including an inline HTML
 * help link, through getHelpText.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextConfigureNotifications {
	
	
	CONFIGURE_NOTIFICATION("Use this feature to send notification emails when new incidents are reported."
			+ "<a href=\"https://docs.ycrash.io/ycrash-server/administration/email-notification.html\" class=\"hyperlink underline\" target=\"_blank\">'help?\"</a>"),
	
	
	;

	/**
	 * Assigned only by the constructor, so each constant's text is fixed.
	 */
	private String helpText;
	
	private HelpTextConfigureNotifications(String helpText) {
		this.helpText = helpText;
	}

	public String getHelpText() {
		return helpText;
	}

}
