/*
 * Serves the detail view of one reference chain from a stored report. isRequestValid picks a
 * ReferenceChain out of the WebResponse's summariesMap, using the request's problem type and id,
 * and keeps it in an instance field. The other instance methods render that chain as a title, a
 * two-column data table and a nested object tree, so they depend on an earlier isRequestValid call
 * that returned null. Rendering errors are logged and replaced with a fixed apology message or an
 * empty string. The static tree builders draw a chain's referenceTree as nested lists, and add a
 * disclaimer and child chains when objects are unreachable.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.ReferenceChain;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TypeRefResponseExtractor {

    protected static final Logger s_logger = LogManager.getLogger(TypeRefResponseExtractor.class);
    /**
     * Set only by isRequestValid, so one instance holds the chain of one request at a time.
     */
    private ReferenceChain referenceChain; //Buffered value for this request

    /**
     * Contains HTML tags and is appended as is, without escaping, ahead of the unreachable trees.
     */
    public static final String UNREACHABLE_DISCLAIMER = "<b>DISCLAIMER: </b>Unreachable (garbage) objects are the ones which don't have active reference from any GC roots." +
            " They are just 'free-floating' objects and not attached to anything. Thus it's hard to determine exact object tree of them." +
            " Thus HeapHero uses special intelligence to figure out object tree. Thus 'Unreachable (garbage) objects' tree painted here is the best estimate and need not be accurate reflection.";

    //Constants
    public static final String TYPE = "type";


    /**
     * Returns null when the request names a stored chain; otherwise it returns a message to show
     * the user. The id and type parameters must both pass StringUtil.isValid before any lookup.
     */
    public String isRequestValid(HttpServletRequest request) {
        try {

            String idString = request.getParameter("id");
            String problemTypeString = request.getParameter(TYPE);
            if(!StringUtil.isValid(idString) || (!StringUtil.isValid(problemTypeString))){
                return "Sorry, it looks like session has expired. Please retry. If problem continues, please send email to team@support.example. We will take a look at it ASAP.";
            }


            ProblemType problemType = null;
            try {

                // requestId is a list index, not a key: id 2 selects the third chain in that
                // type's list. An unknown type (null list) or an out-of-range id throws, and the
                // inner catch turns that into the failure message without logging.
                Integer requestId = ResponseExtractor.getRequestId(request);
                problemType =  ProblemType.fromText(problemTypeString);

                WebResponse webResponse = ResponseExtractor.getWebResponse(request);

                //Overall types
                Map<ProblemType, List<ReferenceChain>> problemSummaries = webResponse.summariesMap;

                //Req types
                List<ReferenceChain> summaries = problemSummaries.get(problemType);
                referenceChain = summaries.get(requestId);

                // A null entry stored in the list also fails the request.
                if(referenceChain == null){
                    return "Sorry! Failed to report. Please retry. If problem continues, please send email to team@support.example. We will take a look at it ASAP.";
                }


            } catch (Exception e) {
                return "Sorry! Failed to report. Please retry. If problem continues, please send email to team@support.example. We will take a look at it ASAP.";
            }

        }catch (Exception e){
            s_logger.error("Failed to isClassRefRequestValid(): "  + ExceptionUtil.getDetails(e));
            return "Sorry! Failed to report. Please retry. If problem continues, please send email to team@support.example. We will take a look at it ASAP.";
        }

        return null;
    }

    /**
     * Produces the escaped type, the size and the percentage in parentheses; only the type is
     * escaped. A null referenceChain throws, and the apology text is returned instead.
     */
    public String buildObjTitle(){
        try {
            return escapeHtml(referenceChain.objectType) + " " +  referenceChain.size + " (" + InefficientTypeHelper.displayWithPercent(referenceChain.percentage) + ")";
        } catch (Exception e) {
            s_logger.error("Failed to buildObjTitle(): "  + ExceptionUtil.getDetails(e));
        }
        return "Sorry! Failed to report. Please retry. If problem continues, please send email to team@support.example. We will take a look at it ASAP.";
    }

    /*
        Actual objects
     */
    public boolean isActualDataPresent(){
        // There is no try block here, so calling this before a successful isRequestValid throws to
        // the caller.
        return (referenceChain.actualData != null);
    }
    public String buildActualData() {
        try {
            StringBuilder builder = new StringBuilder();

            List<String[]> rows = referenceChain.actualData;
            // Starts at index 1, so the first row of actualData is never rendered. Each row shows
            // element 1 in the first column and element 0 in the second; a one-element row gets an
            // empty second cell.
            for(int counter=1;counter<rows.size();counter++){
                String[] elements = rows.get(counter);

                builder.append("<tr>");
                if(elements.length >= 2){
                    builder.append("<td>").append(escapeHtml(elements[1])).append("</td>")
                            .append("<td>").append(escapeHtml(elements[0])).append("</td>");
                }else {
                    builder.append("<td>").append(escapeHtml(elements[0])).append("</td>")
                            .append("<td>").append("</td>");
                }
                builder.append("</tr>");

            }
            // An empty or null row throws, and the catch then discards every row built so far and
            // returns an empty string.
            return builder.toString();
        }catch (Exception e){
            s_logger.error("Failed to build actual Data: "  + ExceptionUtil.getDetails(e));
        }
        return "";
    }

    /*
         Section - Object Tree
    */
    public String buildObjTree(){
        try {
            // Chooses among three layouts. An unreachable root shows the disclaimer and only the
            // child chains' trees. An unreachable child shows the chain's own tree followed by its
            // children. Otherwise only the chain's own tree is shown.
            if (referenceChain.isRootUnreachable) {
                return new StringBuilder()
                        .append(UNREACHABLE_DISCLAIMER).append("<br/>")
                        .append(buildUnreachableObjTreeHTML(referenceChain.childRefChains))
                        .toString();
            }else if(referenceChain.isChildUnreachable){
                return buildObjTreeHTML(referenceChain.referenceTree) + "<br/>" + buildUnreachableObjTreeHTML(referenceChain.childRefChains);
            }else{
                return buildObjTreeHTML(referenceChain.referenceTree);
            }
        } catch (Exception e) {
            s_logger.error("Failed to buildObjTree(): "  + ExceptionUtil.getDetails(e));
        }
        return "Sorry! Failed to report. Please retry. If problem continues, please send email to team@support.example. We will take a look at it ASAP.";
    }

    /**
     * Each child tree is preceded by a line break, and an empty list yields an empty string. There
     * is no try block here, so a null list or child throws to the caller; buildObjTree catches it.
     */
    public static String buildUnreachableObjTreeHTML(List<ReferenceChain> refChains){
        StringBuilder childBuilder = new StringBuilder();
        for (ReferenceChain refChain : refChains) {
            childBuilder.append("<br/>").append(TypeRefResponseExtractor.buildObjTreeHTML(refChain.referenceTree));
        }

        return childBuilder.toString();
    }

    public static String buildObjTreeHTML(List<String> elements){
        try {
            StringBuilder childBuilder = new StringBuilder();
            childBuilder.append("<div class=\"tree\">");

            // Walks from the last element to the first, opening a nested list item for each one.
            // The last element therefore becomes the outermost node and the first the deepest: for
            // [a, b, c] the output is c containing b containing a.
            for(int counter=elements.size()-1;counter >= 0;counter--){
                childBuilder.append("<ul>");
                childBuilder.append("<li>");
                childBuilder.append("<span class=\"span-tree\"><i class='fa fa-lg fa-cog' style='color:#FB4D2A;'></i>");
                childBuilder.append(" " +  escapeHtml(elements.get(counter)) + "</span>");
            }
            // Closes exactly as many li/ul pairs as were opened, which keeps the nesting balanced.
            // An empty list leaves just the empty tree div.
            for(int counter=elements.size()-1;counter >= 0;counter--) {
                childBuilder.append("</li>").append("</ul>");
            }

            childBuilder.append("</div>");

            return childBuilder.toString();
        } catch (Exception e) {
            s_logger.error("Failed to build Object Tree HTML: "  + ExceptionUtil.getDetails(e));
        }
        return "Sorry! Failed to report. Please retry. If problem continues, please send email to team@support.example. We will take a look at it ASAP.";
    }

    /**
     * Replaces each of & < > " ' with its entity and copies every other character unchanged; null
     * stays null.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
