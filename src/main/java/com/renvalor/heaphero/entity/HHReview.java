/*
 * Holds one stored rating (id, transaction id, stars, file path, email, comment, date) and builds
 * a display line from the email: name() takes the part before '@', companyName() takes the first
 * domain label unless it is a listed provider, and presentablName() joins the two, HTML-escaped,
 * as "By name, <b>company</b>".
 */
package com.renvalor.heaphero.entity;

import com.renvalor.heaphero.ui.HHViewRatingServlet;
import com.renvalor.util.StringUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A user's star rating and optional comment on an analysed file. The display helpers take the name
 * and company from the email address.
 */
public class HHReview {

	private static final Logger s_logger = LogManager.getLogger(HHViewRatingServlet.class);

	private long id;
	private String txnId;

	private int starRating;

	private String filePath;

	private String email;
	private String comment;

	private Date timeStamp;

	/**
	 * Providers whose domain is never shown as a company. The match is exact and case-sensitive
	 * against the text between '@' and the next '.'.
	 */
	private static List<String> ignoreEmailDomains = new ArrayList<>();

	static {
		ignoreEmailDomains.add("gmail");
		ignoreEmailDomains.add("yahoo");
		ignoreEmailDomains.add("hotmail");
		ignoreEmailDomains.add("me");
		ignoreEmailDomains.add("icloud");
	}

	public String presentablName() {
		String name = null;
		String companyName = null;
		try {

			name = name();
			companyName = companyName();

			StringBuilder b = new StringBuilder();
			if (StringUtil.isValid(name)) {
				b.append("By ").append(escapeHtml(name));// part of the email before '@'
			}
			if (StringUtil.isValid(companyName)) {
				b.append(", <b>").append(escapeHtml(companyName)).append("</b>");
			}
			return b.toString();

		} catch (Exception e) {
			s_logger.error("Failed to compute the presentableName: " + name + ", " + companyName);
			return "";
		}

	}

	/**
	 * Replaces the five characters that HTML treats specially and keeps every other character as
	 * it is. Callers pass only strings that StringUtil.isValid accepted.
	 */
	private static String escapeHtml(String s) {
		StringBuilder out = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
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

	public String name() {
		if (!StringUtil.isValid(this.email)) {
			return "";
		}
		// An email without '@' is returned whole.
		int endIndex = this.email.indexOf("@");
		return endIndex < 0 ? this.email : this.email.substring(0, endIndex);
	}

	/**
	 * Returns the presentable company name, if any
	 */
	public String companyName() {

		if (!StringUtil.isValid(this.email)) {
			return "";
		}

		int startIndex = this.email.indexOf("@");
		int endIndex = this.email.indexOf(".", startIndex);
		if (startIndex < 0 || endIndex < 0) {
			return "";
		}
		String companyName = this.email.substring(startIndex + 1, endIndex);
		if (ignoreEmailDomains.contains(companyName)) {
			return "";
		}
		return companyName;
	}

	public HHReview() {
	}

	public HHReview(String email) {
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

	public Date getTimeStamp() {
		return timeStamp;
	}

}
