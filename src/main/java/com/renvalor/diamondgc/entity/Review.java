/*
 * Holds one transaction review's stored fields and turns the reviewer's email into an HTML byline.
 * presentablName asks name and companyName for the two parts, escapes each, and joins them with
 * fixed markup. companyName drops any domain label found in a fixed list of mail providers. Any
 * exception while building the byline is logged and yields an empty string.
 */
package com.renvalor.diamondgc.entity;

import com.renvalor.diamondgc.ui.ViewRatingServlet;
import com.renvalor.util.StringUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A review of one transaction, whose author name and company are shown as derived from the email
 * address.
 */
public class Review {
	/**
	 * Messages from this class are logged under the ViewRatingServlet category.
	 */
	private final static Logger s_logger = LogManager
			.getLogger(ViewRatingServlet.class);
	private long id;
	private String txnId;
	private int starRating;
	private String filePath;
	private String email;
	private String comment;
	private Date timeStamp;
	private static List<String> ignoreEmailDomains = new ArrayList<String>();
	
	
	static {
		ignoreEmailDomains.add("gmail");
		ignoreEmailDomains.add("yahoo");
		ignoreEmailDomains.add("hotmail");
		ignoreEmailDomains.add("me");
		ignoreEmailDomains.add("icloud");
	}
	
	public String presentablName(){
		String name = null;
		String companyName = null;
		try {
			name = name();
			companyName = companyName();
			StringBuilder builder = new StringBuilder();
			if(StringUtil.isValid(name)){
				builder.append("By ").append(escapeHtml(name));
			}
			if(StringUtil.isValid(companyName)){
				builder.append(", <b>").append(escapeHtml(companyName)).append("</b>");
			}
			
			return builder.toString();
		} catch (Exception e) {
			s_logger.error("Failed to compute the presentableName: " + name + ", " + companyName);
		}
		// Reached only after an exception, so a failure shows no byline at all.
		return "";		
	}
	
	/**
	 * Escapes the five characters significant in HTML text and quoted attributes. The text must
	 * not be null.
	 */
	private static String escapeHtml(String text) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '&': out.append("&amp;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * The part before the first '@', or the whole text when it has no '@'.
	 */
	public String name(){
		if(!StringUtil.isValid(email)){
			return "";
		}
		int endIndex = email.indexOf("@");
		return endIndex < 0 ? email : email.substring(0, endIndex);
	}
	
	public String companyName(){
		if(!StringUtil.isValid(email)){
			return "";
		}
		int startIndex = email.indexOf("@");
		int endIndex = email.indexOf(".", startIndex);
		if(startIndex < 0 || endIndex < 0){
			return "";
		}
		String companyName = email.substring(startIndex + 1, endIndex);
		// The lookup is case-sensitive, so "GMAIL" is not dropped.
		if(ignoreEmailDomains.contains(companyName)){
			return "";
		}
		return companyName;
	}

	public Review() {

	}

	public Review(String email) {
		this.email = email;
	}

	public int getStarRating() {
		return starRating;
	}

	public void setStarRating(int starRating) {
		this.starRating = starRating;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getTxnId() {
		return txnId;
	}

	public void setTxnId(String txnId) {
		this.txnId = txnId;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setTimeStamp(Date date) {
		this.timeStamp = date;	
	}
	
	public Date getTimeStamp(){
		return timeStamp;
	}

}
