/*
 * Models a stored user review, with its rating, file path, transaction id, email, comment and
 * timestamp, and derives an HTML display line from the email alone. presentablName calls name and
 * companyName, passes each non-empty part through escapeHtml, and joins them. The static ignore
 * list decides which domain labels count as no company. Any exception while building the line is
 * logged and the caller gets an empty string.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.fastthread.ui.FTViewRatingServlet;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A user review, shown with a display name and company taken from the email address.
 */
public class FTReview {
    
    private static final Logger s_logger = LogManager.getLogger(FTViewRatingServlet.class);
    
    private long id;
    private String txnId;
    private int starRating;
    private String filePath;
    
    private String email;
    
    private String comment;
    
    private Date timeStamp;
    
    /**
     * Compared by exact, case-sensitive String equality against the single label after "@", so an
     * upper-case form of a listed label is not ignored.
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
        
        // Declared outside the try so the log line can show whichever of the two values was
        // reached before a failure.
        String name = null;
        String companyName = null;
        
        try {
            name = name();
            
            companyName = companyName();
            
            // Only escaped text reaches the builder, while the "<b>" tags are appended raw so they
            // render as bold. For example, name "ann" and company "acme" give "By ann,
            // <b>acme</b>".
            StringBuilder sb = new StringBuilder();
            if (StringUtil.isValid(name)) {
                sb.append("By ").append(escapeHtml(name));
            }
            if (StringUtil.isValid(companyName)) {
                sb.append(", <b>").append(escapeHtml(companyName)).append("</b>");
            }
            
            return sb.toString();
            
        } catch (Exception e) {
            s_logger.error("Failed to compute the presentableName: " + name + ", " + companyName + ", " + ExceptionUtil.getDetails(e));
        }
        
        return "";
    }
    
    /**
     * Escapes the five characters that matter in HTML text and attributes, and copies the rest
     * unchanged. The text must not be null, since its length is read first.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns "" when the email fails StringUtil.isValid. Otherwise returns everything before the
     * first "@", or the whole text when it has no "@".
     */
    public String name() {
        if (!StringUtil.isValid(email)) {
            return "";
        }
        
        int at = email.indexOf("@");
        return at < 0 ? email : email.substring(0, at);
        
    }
    
    /**
     * Returns "" for an email that fails StringUtil.isValid, has no "@" or no "." after it, or
     * whose domain label is listed in ignoreEmailDomains.
     */
    public String companyName() {
        if (!StringUtil.isValid(email)) {
            return "";
        }
        
        int at = email.indexOf("@");
        // The dot is searched from the "@" onward, so the label is the text between "@" and the
        // first dot after it; a domain part a.b.c gives "a".
        int dot = email.indexOf(".", at);
        // Both checks are needed: with no "@", at is -1 and indexOf treats that start as 0, so a
        // dot could still be found.
        if (at < 0 || dot < 0) {
            return "";
        }
        
        String companyName = email.substring(at + 1, dot);
        
        if (ignoreEmailDomains.contains(companyName)) {
            return "";
        }
        
        return companyName;
    }
    
    /**
     * Leaves every field at its Java default, including a null email.
     */
    public FTReview() {
        
    }
    
    /**
     * Sets only the email, which is the one field name, companyName and presentablName read.
     */
    public FTReview(String email) {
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

    public void setTimeStamp(Date created) {
        this.timeStamp = created;
    }
    
    public Date getTimeStamp() {
        return this.timeStamp;
    }
    
}
