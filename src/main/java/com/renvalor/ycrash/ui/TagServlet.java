package com.renvalor.ycrash.ui;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.entity.notes.Notes;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.storage.StorageMan;
import com.renvalor.ycrash.storage.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.ListIterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *  TagServlet is responsible for
 *  1. Adding user's tags in to the notes file
 *  2. Parsing tags from the notes file and build HTML tags to display on browser
 */
public class TagServlet extends HttpServlet {

	private static final Logger s_logger = LogManager.getLogger(TagServlet.class);

	private static final String TAGS = "tags";
	
	public static final String DEFAULT_ERRORS = "gcError=0 \ntdError=0 \nheapError=0 \n";
	
	public static final String NO_TAGS = "none <a href=\"#\" class=\"btn g-bg-green g-color-white g-font-size-10\" data-toggle=\"modal\" data-target=\"#add_tags\">Add</a>";


	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		doProcess(request, response);
	}

	/**
	 * Handles both GET and POST. Any exception is logged and the client gets the failure
	 * message.
	 */
	public static void doProcess(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			String tags = request.getParameter(TAGS);
			String storagePath = ReportBuilder.computeDirPath(request);
			StorageMan storeMan = StorageUtil.getStorageMan();
			
			/* Write tags to notes file (YCrashDataType.NOTES) */
			boolean isTagsStored = writeTagsToNotes(tags, storagePath + File.separator + YCrashDataType.NOTES.fileName(), storeMan);  

			response.setContentType("application/text");
			if (isTagsStored) {
				/* Fetch all tags from notes file (YCrashDataType.NOTES) */ 
				Notes notes = StorageUtil.readNotes(storagePath);
			
				/* Build HTML from tags to display tags in browser */
				response.getWriter().write(buildHTMLTags(notes.getTags(), true));
			} else {
				response.getWriter().write("Failed to store tags");
			} 
		} catch (Exception e) {
			s_logger.error("Failed to add the tags to MetaData.txt: " + ExceptionUtil.getDetails(e));
			response.getWriter().write("Failed to store tags");
		}
	}
	
	/**
	 * This method writes all the tags entered on UI to the notes file 
	 * @param tags
	 * @param dirPath
	 * @param storeMan
	 * @return
	 * 
	 */
	public static boolean writeTagsToNotes(String tags, String dirPath, StorageMan storeMan) {
		// Blank input becomes an empty string, which is still stored as a "tags=" line.
		tags = formatTags(tags); //format all input tags String
		
		// If there is no notes file, it is created with zeroed error counts followed by the tags
		// line.
		if (FileUtil.exists(dirPath)) {
			List<String> notesFileContent = storeMan.read(dirPath);
			ListIterator<String> iterator = notesFileContent.listIterator(); 
			
			/* Add the tags line, or replace the existing one */
			if(!isNotesContainTags(notesFileContent)) {
				notesFileContent.add("tags=" + tags); 
			} else {
				while(iterator.hasNext()) {
					// This matches any line that contains "tags" anywhere, so every such line is
					// replaced, not only one starting with "tags=".
					if (iterator.next().contains(TAGS)) {
						// Removing and then adding through the iterator puts the new line where
						// the old one was, so the file order is kept.
						iterator.remove(); 
						iterator.add("tags=" + tags); 
					}
				}
			}
			// The whole file is rewritten with the edited lines.
			storeMan.create(dirPath, notesFileContent);
		} else {
			FileUtil.writeReport(dirPath, DEFAULT_ERRORS + "tags=" + tags);
		}
		return true;
	}
	
	/**
	 * Return true if notes file contains tags 
	 * @param notesFileContent
	 * @return
	 */
	public static boolean isNotesContainTags(List<String> notesFileContent) {
		// This is a case-sensitive substring test. It must agree with the test in
		// writeTagsToNotes, which decides which lines are replaced.
		for(String notes : notesFileContent) {
			if(notes.contains(TAGS)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * This method formats user defined tags into a single comma separated string
	 *  
	 * @param tags
	 * @return
	 */
	public static String formatTags(String tags) {
		
		// Splits on semicolons and commas and joins the parts with commas, e.g. "a;b,c" gives
		// "a,b,c" and "a;b" gives "a,b". Spaces around tags are kept, so "a; b" gives "a, b".
		if (StringUtil.isValid(tags)) {
			String[] allTags = null;
			StringBuilder tagsBuilder = new StringBuilder();
			
			if (tags.contains(";") && tags.contains(",")) {
				allTags = tags.split(";");
				for (String tag : allTags) {
		
					if (tag.contains(",")) {
						String [] tagss = tag.split(",");
						for( String i: tagss) {
							tagsBuilder.append(i+",");
						}
					} else {
						tagsBuilder.append(tag+",");
					}
				}
				// Drops the comma added after the last tag.
				return tagsBuilder.toString().substring(0, tagsBuilder.length()-1);
			}
			
			if (tags.contains(";")) {
				allTags = tags.split(";");
			}
			
			// Input with commas but no semicolons is returned as it is, e.g. "a,b".
			if (tags.contains(",")) {
				return tags;
			}
			
			if(null != allTags) {	
				for (String tag : allTags) {
					tagsBuilder.append(tag+",");
				}
				return tagsBuilder.toString().substring(0, tagsBuilder.length()-1);
			}
			return tags;
		}
		/* Blank tags are stored as an empty string */
		return ""; 
	}
	
	
	/**
	 * This method builds HTML tags from notes file (YCrashDataType.NOTES)
	 * @param tags
	 * @return
	 * 
	 */
	public static String buildHTMLTags(String tags, boolean isReportPage) {
		try {
			// The front page renders nothing for blank tags. The report page shows the Add button
			// instead.
			if(!isReportPage) {
				/* Front page shows nothing when there are no tags */
				if(!StringUtil.isValid(tags)) {
					return "";
				}
			} 
			StringBuilder builder = new StringBuilder();
			if(tags == null || tags.equals("")) {
				if(isReportPage) { //only for report page
					builder.append(NO_TAGS);
				}	
				return builder.toString();
			}
			// Each comma-separated tag becomes one list item. Tags are escaped because they come
			// from user input.
			String [] allTags = tags.split(",");
			String display = isReportPage? "dis-inline" : "";
			builder.append("<ul class=\"u-list-inline "+ display +"\"> \n");
			for(String tag:allTags) {
				builder.append("<li class=\"list-inline-item g-mb-10\"> \n")
				.append("<a class=\"u-tags-v1 g-color-main g-bg-gray-light-v2 g-bg-black--hover g-color-white--hover g-rounded-50 g-py-4 g-px-15 g-font-size-10\" href=\"#\">" + escapeHtml(tag) + "</a> \n")
				.append("</li> \n");	
			}
			//show only for report page		
			if(isReportPage) {
				// The Edit button passes the full comma-joined tag string to setTags through
				// data-report-id.
				builder.append("<li class=\"list-inline-item g-mb-10\"> \n")
				.append("<a href=\"#\" id=\"editTags\" class=\"btn g-bg-green g-color-white g-font-size-10\" data-toggle=\"modal\" data-target=\"#add_tags\" data-report-id='"+escapeHtml(tags)+"' onclick=\"setTags('editTags');\">Edit</a> \n")
				.append("</li> \n");
			}
			
			builder.append("</ul> \n");
			
			return builder.toString();
		} catch (Exception e) {
			return "";
		}
	}	
	
	/* User entered tags are escaped before being placed in HTML */
	private static String escapeHtml(String text) {
		// The ampersand must be replaced first. Otherwise the entities added by the later
		// replacements would be escaped again.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}
}
