/*
 * Creates and holds the full set of section builders for one heap report, along with the HTML
 * fragments and messages they share. The constructor creates one ReportGenerator from the stats
 * and flags and passes that generator and the same HeapStats to every section builder. Sections
 * therefore format figures consistently and can reach one another through these public fields. For
 * example, the duplicate-string builder reads statsHB and refChainHB, and the finalization builder
 * reads objectTreeHB. The constants are plain strings concatenated when the class is initialised,
 * ready to be inserted into report pages.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.heaphero.util.HDS3FormBuilder;

/**
 * Responsibility of this class is to take the {@link HeapStats}
 * and user flags to build the HTML
 */
public class HeapHTMLBuilders {
    /**
     * Shared by every builder created below; percentages and sizes in all sections go through its
     * formatter.
     */
    public ReportGenerator generator;
    /**
     * The same stats object given to each builder, so all sections describe one heap dump.
     */
    public HeapStats hs;
    public StatisticsHTMLBuilder statsHB;
    public LargeClassesHTMLBuilder largeClassesHB;
    public LargeObjectsHTMLBuilder largeObjectsHB;
    public ObjectHeaderHTMLBuilder objectHeaderHB;
    public DuplicateStringHTMLBuilder duplicateStringHB;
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

    public static final String NOT_AVAILABLE = "n/a";

    public static final String NONE = "None";
    public static final String NOT_REPORTED = "Not Report in the Heap dump.";
    /**
     * Three non-breaking spaces used as inline padding in HTML output.
     */
    public static final String WASTED_MEM_SPACE = "&nbsp;&nbsp;&nbsp;";
    /**
     * Page name followed by '#', so a section anchor can be appended to form an in-page link.
     */
    public static final String HEAP_JSP = "heap-report2_0.jsp#";
    public static final String LINK_ICON = "<i class=\"fa fa-external-link-alt\" style=\"color:#FB4D2A;\"></i>";
    public static final String CONTACT = "Please retry. If problem continues, please send email to team@vendor.example. We will take a look at it ASAP.";
    /**
     * Each error message ends with the shared CONTACT text, so changing CONTACT updates all of
     * them.
     */
    public static final String ERR_SESSION_EXPIRED = "Sorry, it looks like session has expired. " + CONTACT;
    public static final String ERR_PROBLEM_REQUEST = "Sorry, it looks like there is problem in the request. " + CONTACT;
    public static final String ERR_GENERIC = "Sorry! Failed to report. " + CONTACT;

    public static final String EE = "<a href=\"http://vendor.example/heap-pricing.jsp\" target=\"_blank\"><u style=\"color:#FB4D2A;\">Enterprise Edition.</u>";
    public static final String BUY_EE = "<p>To see this section, please purchase " + EE + "</p>";
    public static final String RE_BUY_EE = "<p>To see our recommendations, please purchase " + EE + "</p>";
    public static final String TRIAL_EE = "<a href=\"heap-trial-registration.jsp\" style=\"color:#FB4D2A;text-decoration:underline;\"><u>Enterprise Edition</u></a> ";
    /**
     * The size limit comes from HDS3FormBuilder and is read when this class is initialised; a
     * separate limit applies to compressed files.
     */
    public static final String LIMIT_EXCEED_MSG = "For files > " + HDS3FormBuilder.EDITION_LIMIT + " GB, download " + TRIAL_EE + " and run HeapHero on your machine.";
    public static final String LIMIT_EXCEED_MSG_COMPRESSED = "For compressed files > " + HDS3FormBuilder.EDITION_LIMIT_COMPRESSED + " GB, download " + TRIAL_EE + " and run HeapHero on your machine.";
    public static final String RE_FAILED = "Sorry! Failed to build recommendation. " + CONTACT;

    /**
     * Contains a %d placeholder inside the div id, so it must be passed through String.format with
     * a row-group number. It must be closed with TABLE_FOOTER.
     */
    public static final String N_ROW_TABLE_HEADER = "<div id=\"readMoreReadLess%d\"><div class=\"table-responsive\"><table class=\"table table-bordered\">" +
            "<tr><th>Object Tree</th><th>Percentage</th><th>size</th></tr>";
    public static final String TABLE_FOOTER = "</table></div>";

    public static final String ICON_TOP_CONTENTS = "<i class=\"far fa-lightbulb orange \"></i>";
    public static final String ICON_WHO_IS = "<i class=\"far fa-question-circle orange \"></i>";
    public static final String ICON_HOW_TO_FIX = "<i class=\"fas fa-wrench orange \"></i>";
    public static final String ICON_TYPES_CONTENTS = "<i class=\"fas fa-list orange \"></i>";
    public static final String ICON_THREAD_DUMP = "<i class=\"fas fa-code-branch orange fa-3x\"></i>";
    public static final String ICON_MEMORY_LEAK = "<i class=\"fas fa-bomb orange fa-3x\"></i>";
    /**
     * Same icon as ICON_MEMORY_LEAK with a trailing non-breaking space.
     */
    public static final String ICON_MEMORY_LEAK_SPACE = "<i class=\"fas fa-bomb orange fa-3x\"></i>&nbsp;";

    /**
     * Constructs HeapHTMLBuilders with the flags of the given stats, or with default
     * flags for version "2.0" when the stats carry none.
     */
    public HeapHTMLBuilders(HeapStats hs) {
        this.hs = hs;
        Flags flags = hs.flags != null ? hs.flags : new Flags("2.0", true);
        // The generator must exist before the section builders, since each constructor takes it.
        generator = new ReportGenerator(hs, flags);
        // The builders are independent at construction time, so their creation order does not
        // matter. Cross-references between them happen only later, through this object's fields.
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
}
