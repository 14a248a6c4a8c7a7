/*
 * Collects findings for an HTML analysis report, gives each a sequence number, and renders HTML
 * buttons, header summaries and links for them. A caller first builds a ProblemCountDescription
 * with one of the buildProblemCountDescription overloads, which take the next number from a shared
 * counter. It then passes that description to addProblemCount, which files it by severity and
 * scope into one of four maps keyed by effect and returns its inline button. After findings are
 * registered, buildHeader, the summary builders and buildIntroduction read those maps to produce
 * the report's top section, and getProblemDescription finds a finding again by its number. The
 * verbose flag decides whether detailed markup is produced.
 */
package com.renvalor.fastthread.util;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemScope;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.framework.entity.Severity;
import com.renvalor.util.ExceptionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An instance holds the state for one set of findings: the counter and the four maps start empty,
 * and no method here removes entries from them.
 */
public class ProblemPrinter  {

    private static final Logger s_logger = LogManager.getLogger(ProblemPrinter.class);

    /**
     * Application-scope findings: DANGER and FATAL go to appProblemCountMap and WARNING to
     * appWarningCountMap. Each list keeps registration order under the finding's effect.
     */
    private Map<Pattern.Effect,List<ProblemCountDescription>> appProblemCountMap = new HashMap<>();
    private Map<Pattern.Effect,List<ProblemCountDescription>> appWarningCountMap = new HashMap<>();
    /**
     * Device-scope counterparts, filled only when addProblemCount is given ProblemScope.DEVICE.
     * buildHeader and buildIntroduction ignore them; the device and RCA summaries read them.
     */
    private Map<Pattern.Effect,List<ProblemCountDescription>> deviceProblemCountMap = new HashMap<>();
    private Map<Pattern.Effect,List<ProblemCountDescription>> deviceWarningCountMap = new HashMap<>();

    //need to be atomic
    private AtomicInteger problemCounter = new AtomicInteger(0);

    /**
     * When false, addProblemCount still files findings but returns no button, and buildHeader
     * renders the subscription prompt instead of the problem lists.
     */
    private boolean isVerbose = Boolean.TRUE;

    public static final String PREFIX_TEXT = FastThreadHTMLReporter.danger() + "<span class=\"badge\" style=\"background-color:#ff0000;\">";

    public static final String CIRCLE = "<i class='fa fa-question-circle' style='color: #FF0000;'></i>";
    public static final String SUFFIX_TEXT = "</span>";
    public static final String NO_PROBLEM = "<i class='fa fa-check-square-o fa-2x' style='color: #222222; padding-bottom: 10px;'>&nbsp;</i>";
    public static final String NO_DATA = "<img src=\"assets/yc-images/fastthread-no-data.svg\"></img>&nbsp;";

    /**
     * Query parameter name used by pcParam, as in '&pc=4'.
     */
    public static final String PROBLEM_COUNTER = "pc";

    /**
     * Placeholder replaced with the finding's counter inside the button templates. This gives each
     * button div an id that the '#'+counter links built in toString can target.
     */
    public static final String REF_TOKEN = "REF_TOKEN";
    public static final String WARNING_REF_TOKEN = "WARNING_REF_TOKEN";
    public static final String HEADER_REF_TOKEN = "headerRefToken";
    public static final String WARNING_HEADER_REF_TOKEN = "warningHeaderRefToken";
    /**
     * Placeholder replaced with the finding's inline description in each button template.
     */
    public static final String PROBLEM_TEXT = "PROBLEM_TEXT";
    public static final String PROBLEM_TEXT_HEADER = "Look for 'Problem' button in this report & click on it.";
    public static final String WARNING_TEXT_HEADER = "Look for 'Warning' button in this report & click on it.";

    /**
     * The DANGER, WARNING, FATAL and default templates share one shape: a div whose id is
     * REF_TOKEN, wrapping a paragraph with an icon followed by PROBLEM_TEXT. addProblemCount picks
     * one of them by severity.
     */
    public static final String BRILLIANCE_BUTTON_PREFIX = "<div id=\"" + REF_TOKEN + "\"><p class=\"bg-danger p-10\">"
        +'<'+ "img src=\"assets/globally-shared/images/icon-error.svg\" title=\"Serious problem discovered\" alt=\"danger\">";
    public static final String BRILLIANCE_BUTTON_SUFFIX = " " + PROBLEM_TEXT + "</p></div>";
    public static final String BRILLIANCE_BUTTON = BRILLIANCE_BUTTON_PREFIX + BRILLIANCE_BUTTON_SUFFIX;
    /**
     * The header icons refer to the same id through data-target. Once REF_TOKEN is replaced by a
     * counter, the icon points at the button div that carries that id.
     */
    public static final String BRILLIANCE_BUTTON_HEADER = "<i class=\"fa fa-times-circle fa-2x\" style=\"color:red\" data-target=\"#"+REF_TOKEN+"\"></i>";

    public static final String WARNING_ICON = "<i class=\"fa fa-exclamation-triangle\"></i>";
    public static final String WARNING_ICON_YELLOW = "<i class=\"fa fa-exclamation-triangle fa-3x\" style=\"color:yellow\"></i>";
    public static final String WARNING_ICON_RED = "<img src=\"assets/globally-shared/images/icon-error.svg\" title=\"Serious problem discovered\" alt=\"danger\">";
    public static final String WARNING_BUTTON_PREFIX = "<div id=\"" + REF_TOKEN + "\">" + "<p class=\"bg-warning\">"
    +'<'+"img src=\"assets/globally-shared/images/icon-warning.svg\" title=\"Serious problem discovered\" alt=\"warning\" >";
    public static final String WARNING_BUTTON_SUFFIX = " " + PROBLEM_TEXT + "</p></div>";
    public static final String WARNING_BUTTON = WARNING_BUTTON_PREFIX + WARNING_BUTTON_SUFFIX;
    public static final String WARNING_BUTTON_HEADER = "<i class=\"fa fa-exclamation-triangle fa-2x\" style=\"color:#EEA236\" data-target=\"#"+REF_TOKEN+"\"></i>";

    public static final String NONE_BUTTON_PREFIX = "<div id=\"" + REF_TOKEN + "\"><p class=\"bg-none\">";
    public static final String NONE_BUTTON_SUFFIX = " " + PROBLEM_TEXT + "</p></div>";
    public static final String NONE_BUTTON = NONE_BUTTON_PREFIX + NONE_BUTTON_SUFFIX;

    public static final String FATAL_BUTTON_PREFIX = "<div id=\"" + REF_TOKEN + "\"><p class=\"bg-danger p-10\">"+'<'+"img src=\"assets/globally-shared/images/fatal-bomb.svg\" title=\"Serious problem discovered\" alt=\"fatal\" >";
    public static final String FATAL_BUTTON_SUFFIX = " " + PROBLEM_TEXT + "</p></div>";
    public static final String FATAL_BUTTON = FATAL_BUTTON_PREFIX + FATAL_BUTTON_SUFFIX;

    public static final String ERROR_ICON = "<img src=\"assets/globally-shared/images/icon-error.svg\" title=\"Serious problem discovered\" alt=\"danger\">";

    /**
     * CSS classes that buildSummary chooses per list item from the finding's severity.
     */
    public static final String ISSUE_WARNING = "issue-warning";
    public static final String ISSUE_ERROR = "issue-error";
    public static final String ISSUE_FATAL = "issue-fatal";

    public static final String SMILE_FACE = "<i class=\"fa fa-smile-o fa-4x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";
    public static final String FROWN_FACE = "<i class=\"fa fa-frown-o fa-5x\" data-toggle=\"tooltip\" data-placement=\"bottom\"></i>";

    /**
     * Phrases that buildIntroduction inserts for the CPU, MEMORY and UNRESPONSIVE effects.
     */
    public static final String CPU_PROBLEM = "high CPU consumption";
    public static final String MEMORY_PROBLEM = "memory problems";
    public static final String RESPONSE_TIME_PROBLEM = "application unresponsiveness";

    public static final String HR_TAG = "<hr/>";


    public ProblemPrinter(boolean isVerbose) {
        this.isVerbose = isVerbose;
    }

    //builds the problem counter query parameter
    public static String pcParam(Integer problemCount){
        // Example: 3 gives '&pc=3' and null gives an empty string, so the result can always be
        // appended to a URL.
        try {
            return problemCount !=null ? "&"+PROBLEM_COUNTER+"=" + problemCount : "";
        }catch(Exception e){
            s_logger.error("Failed to compute pcParam: "+ExceptionUtil.getDetails(e));
            return "";
        }
    }

    //convenience method
    public static String pcParam(String problemCountString){
        Integer value = null;
        // A null or non-numeric string makes Integer.valueOf throw. The exception is swallowed and
        // value stays null, so '12' yields '&pc=12' while 'abc' yields ''.
        try {value =Integer.valueOf(problemCountString) ;}catch(Exception e){}
        return pcParam(value);
    }

    /**
     * Linear search by counter through app problems, app warnings, device problems and then device
     * warnings, returning the first match. Findings with NONE or null severity are never filed, so
     * they cannot be found here. Returns null when nothing matches or when a lookup throws, for
     * example on a null list in a map supplied through setProblemCountMap.
     */
    public ProblemCountDescription getProblemDescription(int counter){
        try {
            Iterator<Pattern.Effect> iterator = appProblemCountMap.keySet().iterator();
            while (iterator.hasNext()) {
                Pattern.Effect effect = iterator.next();
                List<ProblemCountDescription> probleCountDescriptions = appProblemCountMap.get(effect);
                for (ProblemCountDescription problemCountDescription : probleCountDescriptions) {
                    if (problemCountDescription.getCounter()==counter){
                        return problemCountDescription;
                    }
                }
            }
            iterator = appWarningCountMap.keySet().iterator();
            while (iterator.hasNext()) {
                Pattern.Effect effect = iterator.next();
                List<ProblemCountDescription> problemCountDescriptions = appWarningCountMap.get(effect);
                for (ProblemCountDescription problemCountDescription : problemCountDescriptions) {
                    if (problemCountDescription.getCounter()==counter){
                        return problemCountDescription;
                    }
                }
            }
            iterator = deviceProblemCountMap.keySet().iterator();
            while (iterator.hasNext()) {
                Pattern.Effect effect = iterator.next();
                List<ProblemCountDescription> probleCountDescriptions = deviceProblemCountMap.get(effect);
                for (ProblemCountDescription problemCountDescription : probleCountDescriptions) {
                    if (problemCountDescription.getCounter()==counter){
                        return problemCountDescription;
                    }
                }
            }
            iterator = deviceWarningCountMap.keySet().iterator();
            while (iterator.hasNext()) {
                Pattern.Effect effect = iterator.next();
                List<ProblemCountDescription> problemCountDescriptions = deviceWarningCountMap.get(effect);
                for (ProblemCountDescription problemCountDescription : problemCountDescriptions) {
                    if (problemCountDescription.getCounter()==counter){
                        return problemCountDescription;
                    }
                }
            }
        }catch(Exception e){
            s_logger.error("Failed to get problemDescription: "+ExceptionUtil.getDetails(e));
        }

        return null;
    }

    /**
     * Each call advances the shared counter, so numbers start at 1 and never repeat within this
     * instance. This holds even for descriptions that are never registered.
     */
    public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern) {
        //increment counter
        Integer count = problemCounter.incrementAndGet();
        return new ProblemCountDescription(severity,pattern,count);
    }

    /**
     * Only the header text is set. addProblemCount will file the finding for the summaries but
     * return no inline button, because the inline description stays null.
     */
    public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern, String headerText) {
        return buildProblemCountDescription(severity, pattern, null,headerText,null);
    }

    public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern, String inlineText,String headerText, String detailedText) {
        // Goes through the two-argument overload so the counter is incremented exactly once per
        // description.
        ProblemCountDescription pcDescription = buildProblemCountDescription(severity,pattern);
        pcDescription.setDescription(inlineText);
        pcDescription.setHeaderDescription(headerText);
        pcDescription.setDetailedDescription(detailedText);
        return pcDescription;
    }

    /**
     * Works like the five-argument overload once the heap-problem severity has been mapped to this
     * framework's Severity.
     */
    public ProblemCountDescription buildNewHeapProblemCountDescription(com.eat.model.heapproblem.Severity severity, Pattern pattern, String inlineText,String headerText, String detailedText) {
        Severity sever = getSeverity(severity);
        ProblemCountDescription pcDescription = buildProblemCountDescription(sever,pattern);
        pcDescription.setDescription(inlineText);
        pcDescription.setHeaderDescription(headerText);
        pcDescription.setDetailedDescription(detailedText);
        return pcDescription;
    }

    /**
     * DANGER and WARNING map to their namesakes and INFO maps to NONE, so INFO findings are
     * numbered but never filed in a count map. Any other constant yields null, and a null argument
     * makes the switch throw.
     */
    private Severity getSeverity(com.eat.model.heapproblem.Severity severity) {
        switch(severity){
            case DANGER: return Severity.DANGER;
            case INFO: return Severity.NONE;
            case WARNING: return Severity.WARNING;
        }
        return null;
    }


    /**
     * Adds the API text, and the text passed to setYCHeaderDescription, on top of what the
     * five-argument form sets.
     */
    public ProblemCountDescription buildProblemCountDescription(Severity severity, Pattern pattern, String inlineText,String headerText, String detailedText, String apiText, String ycText) {
        ProblemCountDescription pcDescription = buildProblemCountDescription(severity,pattern);
        pcDescription.setDescription(inlineText);
        pcDescription.setHeaderDescription(headerText);
        pcDescription.setDetailedDescription(detailedText);
        pcDescription.setApiDescription(apiText);
        pcDescription.setYCHeaderDescription(ycText);
        return pcDescription;
    }

    public String addProblemCount(ProblemCountDescription pcDescription) {
        // Files the finding in application scope.
        return addProblemCount(pcDescription,ProblemScope.APP);
    }

    /**
     *
     * @param pcDescription problem description to register
     * @param problemScope - device or application
     * @return button html for the problem, or an empty string
     */
    public String addProblemCount(ProblemCountDescription pcDescription,ProblemScope problemScope) {
        // Null input files nothing and renders nothing.
        if (pcDescription == null) return "";

        Pattern pattern = pcDescription.getPattern();

        // Only DANGER, FATAL and WARNING are filed. NONE or a null severity leaves countMap null,
        // so such a finding still gets a button but is absent from the summaries and from
        // getProblemDescription.
        Map<Pattern.Effect, List<ProblemCountDescription>> countMap = null;
        //update problem count map
        if (pcDescription.getSeverity() == Severity.DANGER
                || pcDescription.getSeverity() == Severity.FATAL) {
            countMap = problemScope == ProblemScope.DEVICE ? deviceProblemCountMap :  appProblemCountMap;
        } else if (pcDescription.getSeverity() == Severity.WARNING) {
            countMap = problemScope == ProblemScope.DEVICE ?  deviceWarningCountMap : appWarningCountMap;
        }

        if(countMap!=null) {
            // A list is created the first time an effect is seen, so this path never leaves an
            // empty list in a map; appending keeps registration order within each effect.
            List<ProblemCountDescription> problemsCountDescription = countMap.get(pattern.getEffect());
            if (problemsCountDescription == null) {
                problemsCountDescription = new ArrayList<>();
                countMap.put(pattern.getEffect(), problemsCountDescription);
            }
            problemsCountDescription.add(pcDescription);
        }

        // Filing happens before this check, so non-verbose reports still count problems for the
        // header.
        if (! isVerbose) return ""; //no detailed build required for non-verbose

        //build button with problem
        if (pcDescription.getDescription() == null) return "";
        String brillianceButton = null;
        if (pcDescription.getSeverity() == Severity.DANGER){
            // The counter holds only digits, so it is inserted literally as the replaceAll
            // replacement; counter 5 turns id="REF_TOKEN" into id="5".
            brillianceButton = BRILLIANCE_BUTTON.replaceAll(REF_TOKEN,String.valueOf(pcDescription.getCounter()));
        }else if (pcDescription.getSeverity() == Severity.WARNING){
            brillianceButton = WARNING_BUTTON.replaceAll(REF_TOKEN,String.valueOf(pcDescription.getCounter()));
        }else if (pcDescription.getSeverity() == Severity.FATAL){
            brillianceButton = FATAL_BUTTON.replaceAll(REF_TOKEN,String.valueOf(pcDescription.getCounter()));
        }else {
            //default
            brillianceButton = NONE_BUTTON.replaceAll(REF_TOKEN,String.valueOf(pcDescription.getCounter()));
        }
        // Uses replace rather than replaceAll, so characters such as $ or \ in the description are
        // inserted as they are.
        brillianceButton = brillianceButton.replace(PROBLEM_TEXT, pcDescription.getDescription());
        return brillianceButton;
    }

    /**
     * Returns the last number handed out, which equals how many descriptions have been built,
     * whether registered or not.
     */
    public int getProblemCounter() {
        return problemCounter.get();
    }

    public String buildHeader(MultiDumpAnalysisResult multiDumpAnalysisResult) {
        return buildHeader(multiDumpAnalysisResult, null);
    }

    public String buildHeader(MultiDumpAnalysisResult multiDumpAnalysisResult, AnalysisResult result) {
        try {
            StringBuilder builder = new StringBuilder();
            // With neither result there is nothing to describe, so the header is empty.
            if (multiDumpAnalysisResult == null && result == null) {
                return builder.toString();
            }

            // With no application problem or warning the header is empty. Each branch below
            // returns the same empty string, whatever the checks decide.
            if (appProblemCountMap.size() == 0 && appWarningCountMap.size() == 0) {
                //skip when the comparative and child reports have errors
                if (multiDumpAnalysisResult != null && multiDumpAnalysisResult.isErrorInComparativeAndChildReports() != null
                        && multiDumpAnalysisResult.isErrorInComparativeAndChildReports() == Boolean.TRUE) {
                    return builder.toString();
                }
                if (ThreadUtil.isForcedDump(multiDumpAnalysisResult,result)) {
                    return builder.toString();
                }
                if (!ThreadUtil.isResultCorrect(multiDumpAnalysisResult,result)) {
                    return builder.toString();
                }
                return builder.toString();
            }

            // The adjective is 'can' when at least one application problem exists and 'may' when
            // only warnings exist. For example, two warnings and no problems give 'which may
            // cause'.
            String adjective = "can";
            if (appProblemCountMap.size() == 0 && appWarningCountMap.size() > 0) {
                adjective = "may";
            }

            // Non-verbose output replaces the lists with a subscription prompt that still names
            // the effects through buildIntroduction.
            if(!isVerbose){
                builder.append("<div class=\"row ft-bg ft-color-white ft-pa-30\">")
                        .append("<div class=\"col-md-12\" style=\"margin-bottom:15px\">")
                        .append("<h3 class=\"font-26 g-color-white\">Problems Detected</h3>")
                        .append("</div>")
                        .append("<div class=\"col-lg-1 col-md-2 col-sm-2\">")
                        .append("<strong> " + FROWN_FACE + "</strong>")
                        .append("</div>")
                        .append("<div class=\"col-lg-9 col-md-7 col-sm-7 align-self-center\">")
                        .append("<p class=\"mt-4\">" + buildIntroduction(adjective))
                        .append(". To see the identified problems and recommended solutions, please <a class=\"hyperlink-color\" target=\"_blank\" href=\"ft-pricing.jsp\"><u>subscribe to our plan</u></a>."+"</p>")
                        .append("</div>")
                        .append("<div class=\"col-lg-2 col-md-3 col-sm-3 align-self-center text-md-right\">")
                        .append("<a class=\"unify-btn btn-mid u-btn-outline-white ft-brd-2 rounded-0\" target=\"_blank\" href=\"ft-pricing.jsp\">")
                        .append("Select Plan")
                        .append("</a>")
                        .append("</div>")
                        .append("</div>");
            }else{
                builder.append(buildIntroduction(adjective) + ". Below are the problems detected by our ML algorithms: ");
                builder.append("<br/>");
                // A null summary, which comes from an empty map, omits its <ol>. A map whose
                // entries all lack header text still yields an empty <ol></ol>.
                StringBuilder problemContent = buildAppProblemSummary();
                if(problemContent!=null)
                    builder.append("<ol>").append(problemContent).append("</ol>");
                StringBuilder warningContent = buildAppWarningSummary();
                if(warningContent!=null)
                    builder.append("<ol>").append(warningContent).append("</ol>");
            }

            return builder.toString();
        } catch (Exception e) {
            // Any failure yields an empty header instead of propagating into report generation.
            s_logger.error("Failed to buildHeader: " + ExceptionUtil.getDetails(e));
            return new String();
        }
    }

    public StringBuilder buildAppProblemSummary(){
        return buildSummary(appProblemCountMap);
    }

    public StringBuilder buildAppWarningSummary(){
        return buildSummary(appWarningCountMap);
    }

    public StringBuilder buildDeviceProblemSummary(){
        return buildSummary(deviceProblemCountMap);
    }

    public StringBuilder buildDeviceWarningSummary(){
        return buildSummary(deviceWarningCountMap);
    }

    /**
     * The RCA lists read only the device-scope maps.
     */
    public List<String> buildRCAProblemSummary(){
        return buildRCASummary(deviceProblemCountMap,Severity.DANGER);
    }

    public List<String> buildRCAWarningSummary(){
        return buildRCASummary(deviceWarningCountMap,Severity.WARNING);
    }



    /**
     * Renders one <li> for each finding that has header text, in HashMap key order across effects
     * and registration order within each effect. DANGER gets issue-error and WARNING gets
     * issue-warning; every other severity gets issue-fatal, which for entries filed by
     * addProblemCount means FATAL. Returns null for a null or empty map so callers can skip the
     * wrapper.
     */
    private StringBuilder buildSummary(Map<Pattern.Effect, List<ProblemCountDescription>> problemCountMap){
        if (problemCountMap==null || problemCountMap.size()==0) return null;
        StringBuilder summary = new StringBuilder();
        Iterator<Pattern.Effect> iterator = problemCountMap.keySet().iterator();
        while (iterator.hasNext()) {
            Pattern.Effect effect = iterator.next();
            List<ProblemCountDescription> probleCountDescriptions = problemCountMap.get(effect);
            for (ProblemCountDescription problemCountDescription : probleCountDescriptions) {
                if (problemCountDescription.getHeaderDescription() != null) {
                    Severity severity = problemCountDescription.getSeverity();
                    String severityClass=null;
                    if(severity==Severity.DANGER)
                        severityClass=ISSUE_ERROR;
                    else if(severity==Severity.WARNING)
                        severityClass=ISSUE_WARNING;
                    else
                        severityClass=ISSUE_FATAL;
                    summary.append("<li class=\"item "+severityClass+"\"> " + "<p>" + problemCountDescription.getHeaderDescription() + "</p>" + "</li>");
                }
            }
        }
        return summary;
    }

    /**
     * Collects the header text of every finding in the map, nulls included. Returns null for a
     * null or empty map.
     */
    private List<String> buildRCASummary(Map<Pattern.Effect, List<ProblemCountDescription>> problemCountMap, Severity severity){
        if (problemCountMap==null || problemCountMap.size()==0) return null;
        List<String> summary = new ArrayList<>();
        Iterator<Pattern.Effect> iterator = problemCountMap.keySet().iterator();
        while (iterator.hasNext()) {
            Pattern.Effect effect = iterator.next();
            List<ProblemCountDescription> probleCountDescriptions = problemCountMap.get(effect);
            for (ProblemCountDescription problemCountDescription : probleCountDescriptions) {
                summary.add(problemCountDescription.getHeaderDescription());
            }
        }
        return summary;
    }

    /**
     * Requires a non-null list whose descriptions are non-null. Each entry starts with a line
     * break and the danger marker. For example, counter 4 with description 'Deadlock' gives
     * 'Deadlock. To see the problem <a href='#4'><u>click here</u></a>', which links to the button
     * div that addProblemCount gave the id 4.
     */
    public static StringBuilder toString(List<ProblemCountDescription> problemCounList) {
        StringBuilder builder = new StringBuilder();

        for (ProblemCountDescription problemCountDescription : problemCounList) {
            //an <A> placeholder in the description becomes the anchor, otherwise a "click here" link is appended
            builder.append("<br/>").append( FastThreadHTMLReporter.danger() + " - ");
            String description ="";
            if(problemCountDescription.getDescription().contains("<A>")) {
                // Every occurrence is replaced. For example, 'See <A>details</a>' with counter 4
                // becomes 'See <a href='#4'>details</a>'.
                description = problemCountDescription.getDescription().replace("<A>", "<a href='#" + problemCountDescription.getCounter() + "'>");
            }else{
                description = problemCountDescription.getDescription()+". To see the problem "+"<a href='#" + problemCountDescription.getCounter() + "'><u>click here</u></a>";
            }
            builder.append(description);
        }
        return builder;
    }

    public void setVerbose(boolean isVerbose) {
        this.isVerbose = isVerbose;
    }

    /**
     * Names each distinct effect from the application problem and warning maps once, in TreeSet
     * natural order, which for enum keys is declaration order. For example, if CPU is declared
     * before MEMORY, having both keys gives 'high CPU consumption, memory problems'. The device
     * maps are not consulted.
     */
    public StringBuilder buildIntroduction(String adjective) {
        StringBuilder builder = new StringBuilder();

        builder.append(" Our <b>machine learning (ML)</b> algorithms have detected problems in your application "
                +"which "+adjective+" cause ");

        builder.append("<b>"); /* start bolding problems */
        Set<Pattern.Effect> effects = new TreeSet<Pattern.Effect>();
        effects.addAll(appProblemCountMap.keySet());
        effects.addAll(appWarningCountMap.keySet());
        boolean insertComma = Boolean.FALSE;

        Iterator<Pattern.Effect> iterator = effects.iterator();

        while (iterator.hasNext()) {
            Pattern.Effect effect = iterator.next();
            if(effect==null) continue;
            // The separator is decided before the switch, so the first effect gets no leading
            // comma and each later one does.
            if(insertComma){builder.append(", ");} else { insertComma = Boolean.TRUE;}
            switch(effect){
                case CPU:builder.append(CPU_PROBLEM); continue;
                case MEMORY: builder.append(MEMORY_PROBLEM); continue;
                case UNRESPONSIVE: builder.append(RESPONSE_TIME_PROBLEM); continue;
                default: continue;
            }
        }
        builder.append("</b>"); /* end bolding problems */

        return builder;
    }

    /**
     * The getters return the field maps themselves, so changes made by callers alter what later
     * lookups and summaries see.
     */
    public Map<Pattern.Effect, List<ProblemCountDescription>> getProblemCountMap() {
        return appProblemCountMap;
    }
    /**
     * Replaces the application problem map. Later registrations, lookups, the header and the
     * introduction then use the supplied map.
     */
    public void setProblemCountMap(Map<Pattern.Effect, List<ProblemCountDescription>> problemCountMap) {
        this.appProblemCountMap = problemCountMap;
    }
    public Map<Pattern.Effect, List<ProblemCountDescription>> getWarningCountMap() { return appWarningCountMap;}

    public Map<Pattern.Effect,List<ProblemCountDescription>> getDeviceProblemCountMap(){
        return deviceProblemCountMap;
    }

    public Map<Pattern.Effect,List<ProblemCountDescription>> getDeviceWarningCountMap(){
        return deviceWarningCountMap;
    }


}
