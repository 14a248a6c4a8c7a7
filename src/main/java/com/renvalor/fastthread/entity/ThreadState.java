/*
 * Defines the thread states with the display attributes used for each: a panel class, an icon
 * class and two colour strings. fromString and strictFromString turn free text into a state by
 * substring checks in a fixed order. Both return null for text StringUtil rejects and
 * UNABLE_DETERMINE when nothing matches. isValidThreadState is built on fromString.
 */
package com.renvalor.fastthread.entity;

import com.renvalor.util.StringUtil;

public enum ThreadState {
    NEW("panel panel-acqua", "fa fa-clock-o ", "00FFFF", "#28bacb"),
    RUNNABLE("panel panel-green", "fa fa-gear ", "00A99D", "#00A99D"),
    BLOCKED("panel panel-red", "fa fa-lock ", "D9534F", "#d9534f"),
    WAITING("panel panel-yellow", "fa fa-pause ", "F0AD4E", "#E28E41"),
    TIMED_WAITING("panel panel-primary", "fa fa-clock-o ", "337AB7", "#3276b1"),
    TERMINATED("panel panel-darkblue", "fa fa-home ", "00008B", "#191970"),
    IN_NATIVE("panel panel-orange", "fa fa-envelope-o ", "FFA500", "#ff9900"),
    /**
     * Fallback returned by both parsers when no check matches. Its link colour value is the same
     * as BLOCKED's.
     */
    UNABLE_DETERMINE("panel panel-thale", "fa fa-file-o ", "D9534F", "#98ac00");

    private String panel;
    private String faIcon;
    private String linkColor;
    private String bgColor;
    /**
     * Matched against the whole text ignoring case. A substring check alone would miss it, because
     * its lower-case form contains "wait" but not "waiting".
     */
    public static final String OBJECT_WAIT = "IN OBJECT.WAIT()";

    ThreadState(String panel, String faIcon, String linkColor, String bgColor) {
        this.panel = panel;
        this.faIcon = faIcon;
        this.linkColor = linkColor;
        this.bgColor = bgColor;
    }

    /**
     * True for every fromString result except null and UNABLE_DETERMINE. For example, "R" maps to
     * RUNNABLE and gives true, while "xyz" maps to UNABLE_DETERMINE and gives false.
     */
    public static boolean isValidThreadState(String text) {
        boolean isValid = Boolean.FALSE;
        ThreadState threadState = ThreadState.fromString(text);
        if (threadState == ThreadState.NEW) {
            isValid = Boolean.TRUE;
        } else if (threadState == ThreadState.RUNNABLE) {
            isValid = Boolean.TRUE;
        } else if (threadState == ThreadState.BLOCKED) {
            isValid = Boolean.TRUE;
        } else if (threadState == ThreadState.WAITING) {
            isValid = Boolean.TRUE;
        } else if (threadState == ThreadState.TIMED_WAITING) {
            isValid = Boolean.TRUE;
        } else if (threadState == ThreadState.TERMINATED) {
            isValid = Boolean.TRUE;
        } else if (threadState == ThreadState.IN_NATIVE) {
            isValid = Boolean.TRUE;
        }
        return isValid;
    }

    /**
     * Lenient mapping that also accepts single-letter state codes (R, B, CW, P, S, Z).
     */
    public static ThreadState fromString(String text) {
        if (!StringUtil.isValid(text)) {
            return null;
        }
        // The lower-cased copy makes most checks case-blind. However, the NEW test and the
        // single-letter codes look at the original text. So "New" matches no rule and yields
        // UNABLE_DETERMINE, and "r" is not RUNNABLE. Any text containing "new" is classed NEW
        // before the other states are tried.
        String smallText = text.toLowerCase();
        if (text.contains("NEW") || text.contains("new")) {
            return ThreadState.NEW;
        } else if (smallText.contains("runnable") || text.equals("R")) {
            return ThreadState.RUNNABLE;
        } else if (smallText.contains("blocked") || text.equals("B")) {
            return ThreadState.BLOCKED;
        } else if (smallText.contains("timed_waiting")) {
            return ThreadState.TIMED_WAITING;
        } else if (smallText.contains("waiting") || OBJECT_WAIT.equalsIgnoreCase(text) || text.equals("CW") || text.equals("P") || text.equals("S")) {
            return ThreadState.WAITING;
        } else if (smallText.contains("terminated") || text.equals("Z")) {
            return ThreadState.TERMINATED;
        } else if (smallText.contains("in_native")) {
            return ThreadState.IN_NATIVE;
        }
        return ThreadState.UNABLE_DETERMINE;
    }

    /**
     * Accepts only fully upper-case or fully lower-case spellings. It has no single-letter codes,
     * no OBJECT_WAIT and no in_native. For example, "Runnable" gives UNABLE_DETERMINE here but
     * RUNNABLE from fromString.
     */
    public static ThreadState strictFromString(String text) {
        if (!StringUtil.isValid(text)) {
            return null;
        }
        if (text.contains("NEW") || text.contains("new")) {
            return ThreadState.NEW;
        } else if (text.contains("RUNNABLE") || text.contains("runnable")) {
            return ThreadState.RUNNABLE;
        } else if (text.contains("BLOCKED") || text.contains("blocked")) {
            return ThreadState.BLOCKED;
        } else if (text.contains("TIMED_WAITING") || text.contains("timed_waiting")) {
            return ThreadState.TIMED_WAITING;
        } else if (text.contains("WAITING") || text.contains("waiting")) {
            return ThreadState.WAITING;
        } else if (text.contains("TERMINATED") || text.contains("terminated")) {
            return ThreadState.TERMINATED;
        }
        return ThreadState.UNABLE_DETERMINE;
    }

    public String getPanel() {
        return panel;
    }

    public String getFaIcon() {
        return faIcon;
    }

    public String getLinkColor() {
        return linkColor;
    }

    public String getBgColor() {
        return bgColor;
    }
}
