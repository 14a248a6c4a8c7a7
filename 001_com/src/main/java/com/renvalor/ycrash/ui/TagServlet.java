/*
 * Stores user-supplied tags in a report's notes file and returns HTML for them. A GET or POST goes
 * to doProcess, which first rejects the request if the tags fail the input check or the CSRF
 * check, then resolves the notes file under the RCA storage directory. Without the uploads flag,
 * formatTags normalises the input, writeTagsToNotes replaces the stored tags line, and
 * buildHTMLTags renders the saved tags back. With the flag set, writeUploadsTagsToNotes appends to
 * the existing tags and nothing is written to the response. Tags are kept as a single
 * comma-separated "tags=" line.
 */
package com.renvalor.ycrash.ui;

import com.renvalor.util.CloudUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.SecurityUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.storage.StoreMan;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TagServlet extends HttpServlet {
    private static final Logger s_logger = LogManager.getLogger(TagServlet.class);
    private static final String TAGS = "tags";

    /**
     * Written ahead of the tags line when a notes file is created from scratch; it is one string
     * with embedded line breaks, stored as a single list entry.
     */
    public static final String DEFAULT_ERRORS = "gcError=0 \ntdError=0 \nheapError=0 \n";
    public static final String NO_TAGS = "<h3>none</h3> <a href=\"#add-tags\" class=\"btn btn-green m-l-10\" rel=\"modal:open\">Add</a>";

    /**
     * Any value for this parameter that StringUtil.isValid accepts switches doProcess into append
     * mode.
     */
    public static final String UPLOADS_CALL = "isUploadsCall";

    public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        doProcess(request, response);
    }

    //add/update tags to Notes.txt file
    public static void doProcess(final HttpServletRequest request, final HttpServletResponse response) throws IOException, ServletException {
        // Any exception is logged and swallowed, so the client then gets no body beyond what was
        // already written.
        try {
            String tags = request.getParameter(TAGS);
            StoreMan storeMan = new StoreMan(CloudUtil.getOrg(request));
            //check isSecureParams() and isCSRFRequest()
            if (!isSecureParams(tags, response) || !isCSRFRequest(request)) return;

            // The storage path is computed only after both checks pass; a rejected request gets
            // the isSecureParams message or, for a failed CSRF check, nothing.
            String storagePath = storeMan.computeStorageDir(request, Workflow.RCA).toString();
            String notesFilePath = storeMan.buildFilePath(storagePath, YCrashDataType.NOTES.fileName());

            //check isUploadsCall -> if upload call, we need to append the tags and write other data as is
            if (!StringUtil.isValid(request.getParameter(UPLOADS_CALL))) {
                boolean isTagsStored = writeTagsToNotes(storeMan, tags, notesFilePath);
                response.setContentType("application/text");

                // The reply is built by reading the notes back through StoreMan.readNotes, so the
                // HTML shows what was saved after formatting rather than the raw parameter.
                if (isTagsStored) {
                    // reading the file and creating the tags
                    Notes notes = storeMan.readNotes(storagePath);
                    response.getWriter().write(buildHTMLTags(notes.getTags(), true));
                } else {
                    response.getWriter().write("Failed to store tags");
                }
            } else {
                //if the Upload Tag is selected with the old tags existing for the upload, we will append
                writeUploadsTagsToNotes(storeMan, tags, notesFilePath);
            }
        } catch (Exception e) {
            s_logger.error("Failed to add the tags to MetaData.txt: " + ExceptionUtil.getDetails(e));
        }
    }

    //performing the write operation to the Notes.txt - existing tags are replaced
    public static boolean writeTagsToNotes(StoreMan storeMan, String tags, String notesFilePath) {
        // Normalised first so the stored line is comma-separated; e.g. "a;b" becomes "a,b".
        tags = formatTags(tags);
        if (storeMan.doesFileExist(notesFilePath)) {// if the file exists
            //reading the file data
            List<String> notesFileContent = storeMan.read(notesFilePath);
            ListIterator<String> iterator = notesFileContent.listIterator();

            //if the tag key/value exists
            if (!isNotesContainTags(notesFileContent)) {
                // No existing tags line, so the new one goes after the current content.
                notesFileContent.add("tags=" + tags);
            } else {
                while (iterator.hasNext()) {
                    String bootTimestamp = iterator.next();
                    // Every line containing the substring "tags" anywhere is replaced by the new
                    // tags line, not only lines that start with it.
                    if (bootTimestamp.contains("tags")) {
                        iterator.remove();
                        iterator.add("tags=" + tags);
                    }
                }
            }
            //updating the tag value
            storeMan.create(notesFilePath, notesFileContent);
        } else {
            // For a new file, a single entry holds the default error counters followed by the tags
            // line.
            storeMan.create(notesFilePath, Arrays.asList(DEFAULT_ERRORS + "tags=" + tags));
        }
        // Returns true on every path that completes; failures surface only as exceptions, which
        // doProcess catches.
        return true;
    }

    //performing the write operation to the Notes.txt - new tags are appended to the existing ones
    public static boolean writeUploadsTagsToNotes(StoreMan storeMan, String tags, String notesFilePath) {
        tags = formatTags(tags);//format the tags based on the , and ;
        if (storeMan.doesFileExist(notesFilePath)) {// if the file exists
            List<String> notesFileContent = storeMan.read(notesFilePath);
            ListIterator<String> iterator = notesFileContent.listIterator();

            //if the tag key/value exists
            if (!isNotesContainTags(notesFileContent)) {
                notesFileContent.add("tags=" + tags);
            } else {
                while (iterator.hasNext()) {
                    String bootTimestamp = iterator.next();
                    if (bootTimestamp.contains("tags")) {
                        // Keeps everything after the first '=', so values containing '=' survive.
                        // E.g. "tags=a,b" with new input "c" becomes "tags=a,b,c", and an empty
                        // "tags=" becomes "tags=c".
                        String existedTags = bootTimestamp.split("=", 2)[1];
                        iterator.remove();
                        iterator.add("tags=" + (existedTags.isEmpty() ? "" : existedTags + ",") + tags);

                    }
                }
            }
            storeMan.create(notesFilePath, notesFileContent);
        } else {
            storeMan.create(notesFilePath, Arrays.asList(DEFAULT_ERRORS + "tags=" + tags));
        }
        return true;
    }

    //checking if the tag key/value exists
    public static boolean isNotesContainTags(List<String> notesFileContent) {
        // Substring match, so any line mentioning "tags" counts; this is the same test the
        // replacement loops use.
        for (String notes : notesFileContent) {
            if (notes.contains("tags"))
                return true;
        }
        return false;
    }

    //to format the tags which are separated by comma and semicolon
    public static String formatTags(String tags) {
        // Input that StringUtil.isValid rejects yields an empty string, which is then stored as an
        // empty "tags=" line.
        if (StringUtil.isValid(tags)) {
            String[] allTags = null;
            StringBuilder tagsBuilder = new StringBuilder();

            // With mixed separators the input is split on ';' and then on ',', joined with commas,
            // and the final trailing comma is dropped; e.g. "a;b,c" gives "a,b,c".
            if (tags.contains(";") && tags.contains(",")) {
                allTags = tags.split(";");
                for (String tag : allTags) {
                    if (tag.contains(",")) {
                        String[] tagss = tag.split(",");
                        for (String finalTag : tagss) {
                            tagsBuilder.append(finalTag + ",");
                        }
                    } else {
                        tagsBuilder.append(tag + ",");
                    }
                }
                return tagsBuilder.toString().substring(0, tagsBuilder.length() - 1);
            }

            if (tags.contains(";")) {
                allTags = tags.split(";");
            }
            // A comma-only list is already in storage form and is returned unchanged.
            if (tags.contains(",")) {
                return tags;
            }

            // Semicolon-only input is joined with commas, e.g. "a;b" becomes "a,b". Input with
            // neither separator falls through and is returned as is.
            if (allTags != null) {
                for (String tag : allTags) {
                    tagsBuilder.append(tag + ",");
                }
                return tagsBuilder.toString().substring(0, tagsBuilder.length() - 1);
            }
        } else {
            return "";
        }
        return tags;
    }

    //building the HTML tags
    public static String buildHTMLTags(String tags, boolean isReportPage) {
        // Any exception while building is swallowed and an empty string is returned.
        try {
            // Outside the report page, an empty tag list renders nothing; on the report page it
            // still renders the edit link.
            if (!isReportPage && !StringUtil.isValid(tags))
                return "";

            StringBuilder builder = new StringBuilder();
            int counter = 0;

            if (StringUtil.isValid(tags)) {//valid tags
                String[] allTags = tags.split(",");

                for (String tag : allTags) {
                    // Each tag is HTML-escaped before it goes into both the visible text and its
                    // tooltip.
                    tag = SecurityUtil.forHtmlContent(tag);
                    builder.append("<li class=\"tag\"><p class=\"tag-text has-overflow-tooltip\">" + tag + "</p><p class=\"tooltip\" data-p=\"bottom\" data-o-s=\"0\" data-o-d=\"7\">" + tag + "</p></li> \n");

                    //after the first two tags, the remaining ones go into a "more" tooltip
                    if (counter > 0) {
                        // With exactly two tags, both are shown and no "more" entry is added.
                        if ((allTags.length - 2) == 0)
                            break;

                        // The loop always stops at the second tag. E.g. with five tags, tags one
                        // and two are shown and a "3 more" tooltip lists allTags[2] to allTags[4].
                        builder.append("<li class=\"tag has-tooltip\">")
                                .append("<p class=\"tag-text tooltip-trigger\">" + (allTags.length - 2) + " more</p>")
                                .append("<div class=\"tooltip tooltip-type2\" data-p=\"bottom\" data-o-s=\"0\" data-o-d=\"7\">")
                                .append("<ul class=\"tooltip-content\">");
                        int count = counter + 1;
                        while (count < allTags.length) {
                            builder.append("<li>")
                                    .append("<p class=\"tag-text\">" + SecurityUtil.forHtmlContent(allTags[count]) + "</p>")
                                    .append("</li>");
                            count++;
                        }
                        builder.append("</ul>")
                                .append("</div>")
                                .append("</li>");
                        break;
                    }
                    counter++;
                }

                // The edit link carries the full stored tag string in a single-quoted attribute,
                // so encodeAttribute escapes both kinds of quote.
                if (isReportPage)
                    builder.append("<li class=\"li-edit\">")
                            .append("<a id=\"editTags\" class=\"btn-edit-tags\" href=\"#modal-tags\" rel=\"modal:open\" data-report-id='" + encodeAttribute(tags) + "'></a>")
                            .append("</li>");
            } else {//No tags Condition
                if (isReportPage)
                    builder.append("<li class=\"li-edit no-tags\">")
                            .append("<a id=\"editTags\" class=\"btn-edit-tags\" href=\"#modal-tags\" rel=\"modal:open\" data-report-id=''></a>")
                            .append("</li>");
            }
            return builder.toString();
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Escapes the five characters that matter inside HTML attribute values; e.g. "a'b" becomes
     * "a&#39;b".
     */
    private static String encodeAttribute(String value) {
        StringBuilder encoded = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '&': encoded.append("&amp;"); break;
                case '<': encoded.append("&lt;"); break;
                case '>': encoded.append("&gt;"); break;
                case '"': encoded.append("&#34;"); break;
                case '\'': encoded.append("&#39;"); break;
                default: encoded.append(c);
            }
        }
        return encoded.toString();
    }

    /**
     * Empty tags pass. Non-empty tags must satisfy SecurityUtil.isSecureInput; otherwise an error
     * icon and message are written to the response and false is returned.
     */
    private static boolean isSecureParams(String tags, HttpServletResponse response) throws IOException {
        StringBuilder builder = new StringBuilder();
        if (StringUtil.isValid(tags) && !SecurityUtil.isSecureInput(tags)) builder.append("Tag(s) are not valid");
        if (builder.length() > 0) {
            response.getWriter().write("<i class=\"fa fa-times\" aria-hidden=\"true\"></i> " + builder.toString());
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Accepts the request when SecurityUtil's check passes; otherwise it accepts only when the
     * yc-csrf-token request attribute equals the parameter of the same name.
     */
    private static boolean isCSRFRequest(HttpServletRequest request) {
        if (SecurityUtil.isCSRFRequest(request, request.getParameter("yc-csrf-token"))) return true;
        Object attribute = request.getAttribute("yc-csrf-token");
        if (attribute.equals(request.getParameter("yc-csrf-token"))) return true;
        return false;
    }

}
