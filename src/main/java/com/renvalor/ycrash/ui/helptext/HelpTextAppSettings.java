/*
 * Holds fixed help strings for the app-settings screen, one per constant, each read through
 * getHelpText. Several strings embed HTML anchor markup with escaped quotes, so they show as links
 * only when output unescaped. The three *_GLOBAL percentage constants build their text from the
 * matching *_APP text plus DEFAULT_PERCENTAGE. That relies on Java initializing enum constants in
 * declaration order, so those sources must stay declared above the constants that read them.
 */
package com.renvalor.ycrash.ui.helptext;

public enum HelpTextAppSettings {

	APP_SETTINGS("Customize your application's observability behavior with ease"),

	MASK_SENSITIVE("Lets you set a numerical value to hide sensitive information in the heap report. This helps protect confidential data. The masked data will still be included in the report, but will be replaced with the symbol *. "),

	HEAD_lINE("The 'Headline Feature' is a quick and easy way to communicate important information with your team. For example, you could use this feature to announce a critical system update, alert team members to an urgent issue, or share important news or milestones. Simply type your message into the designated field and it will be displayed prominently on the dashboard for all team members to see.\""),

	DOWNLOAD_DUMPS("The 'Download Dumps' feature enables the download of dumps from the 'Summary' page in the incident report. Enabling this feature allows your team members to download the dumps and analyze them in their own environment. Note that this feature should only be enabled for trusted parties, as it may contain sensitive information."),
	
	/**
	 * getHelpText returns an empty string for this constant.
	 */
	KEY_REGISTRY(""),

	DELETE_REPORT("The 'Delete report access' feature allows an admin to grant a team member the ability to delete a report from the 'Summary' page in the incident report. However, granting this access should be done with caution, as it could result in the accidental deletion of important information."),

	/**
	 * The default of 5 seconds exists only in this wording; nothing in this enum applies it.
	 */
	GC_MAX_PAUSE_GLOBAL("Maximum garbage collection pause time defined in seconds.If pause time goes above this value, then a warning message will be reported. Default value is 5 seconds. "
			+ "Learn more \"<a href=\"https://blog.gceasy.io/2016/10/01/garbage-collection-kpi/\" class=\"hyperlink underline\" target=\"_blank\"> Click here </a>\""),

	GC_THROUGHPUT_GLOBAL("If the total amount of time an application spends in Garbage collection drops below this percentage, then a warning message will be reported. Default value is 90 %. "
			+ "Learn more \"<a href=\"https://blog.gceasy.io/2016/10/01/garbage-collection-kpi/\" class=\"hyperlink underline\" target=\"_blank\"> Click here </a>\""),

	MEMORY_PERCENTAGE_APP("If application memory utilization goes beyond this percentage, then a warning message will be reported."),
	CPU_PERCENTAGE_APP("If application CPU utilization goes beyond this percentage, then a warning message will be reported."),
	DISK_PERCENTAGE_APP("If overall host (or container) disk utilization goes beyond this percentage on any one file mount, then a warning message will be reported."),



	/**
	 * A sentence fragment that is appended to the three *_APP texts to form the *_GLOBAL texts,
	 * rather than shown on its own.
	 */
	DEFAULT_PERCENTAGE("Default value is 80%."),

	GC_MAX_PAUSE_APP("Maximum garbage collection pause time defined in seconds."
			+ "If pause time goes above this value, then a warning message will be reported. "
			+ "Learn more  \"<a href=\"https://blog.gceasy.io/2016/10/01/garbage-collection-kpi/\" class=\"hyperlink underline\" target=\"_blank\"> Click here </a>\""),

	GC_THROUGHPUT_APP("If the total amount of time an application spends in Garbage collection drops below this percentage, then a warning message will be reported. "
			+ "Learn more \"<a href=\"https://blog.gceasy.io/2016/10/01/garbage-collection-kpi/\" class=\"hyperlink underline\" target=\"_blank\"> Click here </a>\""),


	/**
	 * Concatenated with no separator, so the result is the app sentence ending "reported."
	 * followed directly by "Default value is 80%.". Moving this constant above
	 * MEMORY_PERCENTAGE_APP or DEFAULT_PERCENTAGE would be an illegal forward reference and would
	 * not compile.
	 */
	MEMORY_PERCENTAGE_GLOBAL(MEMORY_PERCENTAGE_APP.getHelpText() + DEFAULT_PERCENTAGE.getHelpText()),

	CPU_PERCENTAGE_GLOBAL(CPU_PERCENTAGE_APP.getHelpText() + DEFAULT_PERCENTAGE.getHelpText()),

	DISK_PERCENTAGE_GLOBAL(DISK_PERCENTAGE_APP.getHelpText() + DEFAULT_PERCENTAGE.getHelpText()),



	;

	/**
	 * Set once by the constructor and never reassigned in this enum.
	 */
	private String helpText;

	private HelpTextAppSettings(String helpText) {
		this.helpText = helpText;
	}

	public String getHelpText() {
		return helpText;
	}
}
