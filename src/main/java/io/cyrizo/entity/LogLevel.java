/*
 * Maps level tokens found in log lines to a level. The constructor splits each constant's tokens
 * into single-character and longer lists. getLevel checks only the list that fits the input's
 * length, scanning constants in declaration order and returning the first match. isHighlight
 * compares trimmed text against the longer tokens of FATAL, ERROR, SEVERE and WARN, which are
 * gathered once into a static list.
 */
package io.cyrizo.entity;

import com.renvalor.util.StringUtil;

import io.cyrizo.search.MatchCriteria;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum LogLevel {

    ASSERT(new TokenMatch("A", MatchCriteria.CASE_SENSITIVE)),
    VERBOSE(new TokenMatch("V", MatchCriteria.CASE_SENSITIVE)),
    NOTICE(new TokenMatch("notice", MatchCriteria.NONE)),
    INFO(new TokenMatch("info", MatchCriteria.NONE), new TokenMatch("INF", MatchCriteria.CASE_SENSITIVE), new TokenMatch("I", MatchCriteria.CASE_SENSITIVE)),
    DEBUG(new TokenMatch("debug", MatchCriteria.NONE), new TokenMatch("DBG", MatchCriteria.CASE_SENSITIVE), new TokenMatch("D", MatchCriteria.CASE_SENSITIVE)),
    TRACE(new TokenMatch("trace", MatchCriteria.NONE)),
    ALL(new TokenMatch("all", MatchCriteria.NONE)),
    FATAL(new TokenMatch("fatal", MatchCriteria.NONE)),
    ERROR(new TokenMatch("error", MatchCriteria.NONE), new TokenMatch("ERR", MatchCriteria.CASE_SENSITIVE), new TokenMatch("E", MatchCriteria.CASE_SENSITIVE)),
    SEVERE(new TokenMatch("severe", MatchCriteria.NONE)),
    WARN(new TokenMatch("warn", MatchCriteria.NONE), new TokenMatch("WRN", MatchCriteria.CASE_SENSITIVE), new TokenMatch("warning", MatchCriteria.NONE), new TokenMatch("W", MatchCriteria.CASE_SENSITIVE));



    private static final Logger s_logger = LogManager.getLogger(LogLevel.class);

    /**
     * Enum constants are built before this static field, so their token lists are already filled.
     * The list holds fatal, error, ERR, severe, warn, WRN and warning; the one-letter E and W are
     * left out.
     */
    private static List<String> HIGHLIGHT_TOKENS = initHighlightTokens();

    private List<TokenMatch> matchTokens;

    // Single-character tokens, only checked against single-character input
    private List<TokenMatch> singleMatchTokens;

    /**
     * Example: INFO puts "info" and "INF" into matchTokens and "I" into singleMatchTokens.
     */
    LogLevel(TokenMatch... matchTokens) {
        this.matchTokens = new ArrayList<>(matchTokens.length);
        this.singleMatchTokens = new ArrayList<>(1);
        for (TokenMatch matchToken : matchTokens) {
            if (matchToken.getToken().length() == 1) {
                this.singleMatchTokens.add(matchToken);
            } else {
                this.matchTokens.add(matchToken);
            }
        }
    }

    private static List<String> initHighlightTokens() {
        List<String> highlightTokens = new ArrayList<>();
        for (TokenMatch tokenMatch : FATAL.matchTokens) {
            highlightTokens.add(tokenMatch.getToken());
        }
        for (TokenMatch tokenMatch : ERROR.matchTokens) {
            highlightTokens.add(tokenMatch.getToken());
        }
        for (TokenMatch tokenMatch : SEVERE.matchTokens) {
            highlightTokens.add(tokenMatch.getToken());
        }
        for (TokenMatch tokenMatch : WARN.matchTokens) {
            highlightTokens.add(tokenMatch.getToken());
        }
        return highlightTokens;
    }

    /**
     * Requires an exact match after trimming, so "error:" or "errors" is not highlighted. The
     * lowercase tokens match in any case; the case-sensitive "ERR" and "WRN" match only as written.
     * Invalid input returns false.
     */
    public static boolean isHighlight(String text) {
        if (!StringUtil.isValid(text)) {
            return Boolean.FALSE;
        }

        text = text.trim();

        for (String token : HIGHLIGHT_TOKENS) {
            // Example: " Warning " trims and lowercases to "warning" and matches. "err" lowercases
            // to "err", which is not "ERR", so it does not match.
            if (text.toLowerCase().equals(token) || text.equals(token)) {
                return Boolean.TRUE;
            }
        }

        return Boolean.FALSE;
    }

    /**
     * Returns null for invalid or unmatched text. The text is not trimmed, so " E" has length 2
     * and is checked only against longer tokens.
     */
    public static LogLevel getLevel(String text) {
        if (!StringUtil.isValid(text)) {
            return null;
        }

        int textLength = text.length();

        for (LogLevel logLevel : LogLevel.values()) {
            // One-character text such as "E" is checked only against single-character tokens,
            // never against "error". Whether it matches then depends on each token's
            // MatchCriteria.
            if (textLength == 1) {
                for (TokenMatch matchToken : logLevel.singleMatchTokens) {
                    if (MatchCriteria.isMatch(matchToken.getToken(), text, matchToken.getMatchCriteria())) {
                        return logLevel;
                    }
                }
            } else {
                for (TokenMatch matchToken : logLevel.matchTokens) {
                    if (MatchCriteria.isMatch(matchToken.getToken(), text, matchToken.getMatchCriteria())) {
                        return logLevel;
                    }
                }
            }
        }

        return null;
    }
}
