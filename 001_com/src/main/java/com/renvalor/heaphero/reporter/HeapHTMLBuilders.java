/*
 * Builds one ReportGenerator from the given HeapStats and hands that same stats object and
 * generator to every report-section builder, so all sections render from shared data. It also
 * holds static HTML and text snippets for the report: error messages, edition and upgrade links,
 * upload tips, table wrappers and icon markup. The generator is created before any builder because
 * each builder's constructor receives it.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.framework.notification.EmailConfig;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.util.AppOffering;
import com.renvalor.util.CloudUtil;

/**
 * Keeps the heap statistics, the shared generator and one builder per report section; all are
 * public fields that callers reach directly.
 */
public class HeapHTMLBuilders {

	/**
	 * Created once in the constructor and passed to every builder, so section output comes from
	 * one generator instance.
	 */
	public ReportGenerator generator;
	public HeapStats hs;

	/**
	 * Each builder below receives the same hs and generator references in the constructor, so none
	 * of them holds its own copy of the stats.
	 */
	public StatisticsHTMLBuilder statsHB;
	public LargeClassesHTMLBuilder largeClassesHB;
	public LargeObjectsHTMLBuilder largeObjectsHB;
	public ObjectHeaderHTMLBuilder objectHeaderHB;
	public DuplicateStringHTMLBuilder  duplicateStringHB;
	public ICollectionsHTMLBuilder iCollectionHTMLBuilder;
	public IObjectArrayHTMLBuilder iObjectArrayHTMLBuilder;
	public IPrimitiveArrayHTMLBuilder iPrimitiveArrayHTMLBuilder;
	public DuplicateObjectsHTMLBuilder duplicateObjectsHTMLBuilder;
	public DuplicatePrimitiveArrayHTMLbuilder duplicatePrimitiveArrayHTMLbuilder;
	public BoxedHTMLBuilder boxedHTMLBuilder;
	public FinalizationHTMLBuilder finalizationHTMLBuilder;
	public OthersSectionHTMLBuilder othersSectionHTMLBuilder;
	public ObjectTreeHTMLBuilder objectTreeHB;
	public OnewayReferenceChainHTMLBuilder refChainHB;
	
	/**
	 * hs must be non-null, because hs.flags is read at once and a null argument throws a
	 * NullPointerException before anything is built.
	 */
	public HeapHTMLBuilders (HeapStats hs) {

		this.hs = hs;
		// When the stats carry no flags, a default Flags built from fixed arguments is used
		// instead, so the generator never gets null flags.
		Flags flags = hs.flags != null ? hs.flags : new Flags("2.0", true);
		generator = new ReportGenerator(hs, flags);

		statsHB = new StatisticsHTMLBuilder(hs, generator);
		largeClassesHB = new LargeClassesHTMLBuilder(hs, generator);
		largeObjectsHB = new LargeObjectsHTMLBuilder(hs, generator);
		objectHeaderHB = new ObjectHeaderHTMLBuilder(hs, generator);
		duplicateStringHB = new DuplicateStringHTMLBuilder(hs, generator);
		iCollectionHTMLBuilder = new ICollectionsHTMLBuilder(hs, generator);
		iObjectArrayHTMLBuilder = new IObjectArrayHTMLBuilder(hs, generator);
		iPrimitiveArrayHTMLBuilder = new IPrimitiveArrayHTMLBuilder(hs, generator);
		duplicateObjectsHTMLBuilder = new DuplicateObjectsHTMLBuilder(hs, generator);
		duplicatePrimitiveArrayHTMLbuilder = new DuplicatePrimitiveArrayHTMLbuilder(hs, generator);
		boxedHTMLBuilder = new BoxedHTMLBuilder(hs, generator);
		finalizationHTMLBuilder = new FinalizationHTMLBuilder(hs, generator);
		othersSectionHTMLBuilder = new OthersSectionHTMLBuilder(hs, generator);
		objectTreeHB = new ObjectTreeHTMLBuilder(hs, generator);
		refChainHB = new OnewayReferenceChainHTMLBuilder(hs, generator);
	}
	
	/**
	 * Ends with '#', so callers append a section anchor to jump to one part of the report page.
	 */
	public static final String HEAP_JSP = "heap-report2_0.jsp#";
	public static final String LINK_ICON = "<i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i>";
	/**
	 * Calls EmailConfig.supportEmail() once, at class initialisation; the three ERR_ messages and
	 * RE_FAILED embed this text.
	 */
	public static final String CONTACT = "Please retry. If problem continues, please send email to " + EmailConfig.supportEmail() + ". We will take a look at it ASAP.";
	public static final String ERR_SESSION_EXPIRED = "Sorry, it looks like session has expired. " + CONTACT;
	public static final String ERR_PROBLEM_REQUEST = "Sorry, it looks like there is problem in the request. " + CONTACT;
	public static final String ERR_GENERIC = "Sorry! Failed to report. " + CONTACT;
	public static final String EE = "<a href=\"http://pricing-site.example/heap-pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a>";
	public static final String BUY_EE = "<p>To see this section, please purchase <a href=\"http://pricing-site.example/heap-pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a></p>";
	public static final String RE_BUY_EE = "<p>To see our recommendations, please purchase <a href=\"http://pricing-site.example/heap-pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u></a></p>";
	public static final String TRIAL_EE = "<a href=\"https://trial-site.example/yc-trial.jsp\" class=\"text-hh-theme text-decoration-underline\"><u>Enterprise Edition</u></a> ";
	public static final String EE_PRICING = "<a href=\"./heap-pricing.jsp\" target=\"_blank\" class=\"text-hh-theme text-decoration-underline\"><strong>Enterprise Edition</strong></a>";
	/**
	 * Both limit messages read the HDS3FormBuilder edition limits when this class is initialised
	 * and link to the trial download through TRIAL_EE.
	 */
	public static final String LIMIT_EXCEED_MSG = "For files > " + HDS3FormBuilder.EDITION_LIMIT+" GB, download " + TRIAL_EE+" and run HeapHero on your machine.";
	public static final String LIMIT_EXCEED_MSG_COMPRESSED = "For compressed files > " + HDS3FormBuilder.EDITION_LIMIT_COMPRESSED +" GB, download " + TRIAL_EE+" and run HeapHero on your machine.";
	public static final String RE_FAILED = "Sorry! Failed to build recommendation. " + CONTACT;
	/**
	 * Holds a %d placeholder and must go through String.format with an integer, which makes the
	 * readMoreReadLess div id unique per table; it opens two divs and a table, and TABLE_FOOTER
	 * closes the table and one div.
	 */
	public static final String N_ROW_TABLE_HEADER = "<div id=\"readMoreReadLess%d\"><div class=\"table-responsive\"><table class=\"table table-bordered\"><tr><th>Object Tree</th><th>Percentage</th><th>size</th></tr>";
	public static final String TABLE_FOOTER = "</table></div>";
	public static final String DOWNLOAD_TRIAL = "download <a href=\"heap-trial-registration.jsp\" target=\"_blank\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>Enterprise Edition</u></a> and run tool locally.";
	/**
	 * The choice is made once, at class load. Enterprise, enterprise-hosted and dashboard
	 * instances get a single compression tip. Every other instance gets a two-item list whose
	 * second item embeds DOWNLOAD_TRIAL.
	 */
	public static final String UPLOAD_TIP = (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted() || CloudUtil.isDashboardInstance())
												? "<span style=\"color:#F17028;\"><i class=\"far fa-lightbulb fa-bulb-1x\" aria-hidden=\"true\"></i></span>  <span style=\"font-size:13px;\">For better performance compress to .zip, .gz formats and then upload</span>"
												: ("<span style=\"color:#F17028;\"><i class=\"far fa-lightbulb fa-bulb-1x\" aria-hidden=\"true\"></i></span>  <b style=\"font-size:20px;\">Tips for fast uploads:</b> <br/>"
														+ "<span style=\"font-size:13px;\">"
														+ "1. Compress to .zip, .gz format and then upload.<br/>"
														+ "2. For large files, " + DOWNLOAD_TRIAL
														+ "</span>");
	/**
	 * Placeholder texts shown in the report where a value is absent or was not recorded in the
	 * dump.
	 */
	public static final String NOT_AVAILABLE = "n/a";
	public static final String NONE = "None";
	public static final String NOT_REPORTED = "Not reported in the heap dump.";
	public static final String WASTED_MEM_SPACE = "&nbsp;&nbsp;&nbsp;";
	
	/**
	 * Icon markup for section headings; the thread-dump and memory-leak icons are drawn at triple
	 * size.
	 */
	public static final String ICON_TOP_CONTENTS = "<i class=\"far fa-lightbulb orange \"></i>";
	public static final String ICON_WHO_IS = "<i class=\"far fa-question-circle orange \"></i>";
	public static final String ICON_HOW_TO_FIX = "<i class=\"fas fa-wrench orange \"></i>";
	public static final String ICON_TYPES_CONTENTS = "<i class=\"fas fa-list orange \"></i>";
	public static final String ICON_THREAD_DUMP = "<i class=\"fas fa-code-branch orange fa-3x\"></i>";
	public static final String ICON_MEMORY_LEAK = "<i class=\"fas fa-bomb orange fa-3x\"></i>";
	/**
	 * Same markup as ICON_MEMORY_LEAK followed by one non-breaking space.
	 */
	public static final String ICON_MEMORY_LEAK_SPACE = "<i class=\"fas fa-bomb orange fa-3x\"></i>&nbsp;"; 
}
