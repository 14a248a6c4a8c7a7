/*
 * Decides whether a text contains a search term under one of four modes, and returns false for any
 * null or invalid input.
 */
package com.renvalor.fastthread.search;

import com.renvalor.util.StringUtil;

public enum MatchCriteria {

	NONE,
	CASE_SENSITIVE,
	REGEX,
	WHOLE_WORD;
	
	/**
	 * Wrapping a term in these lets String.matches, which tests the whole string, find the term as
	 * a separate word anywhere. For example, "lock" matches "wait on lock now" but not "unlocked".
	 */
	public final static String WORD_BOUNDARY_START = ".*\\b";
	public final static String WORD_BOUNDARY_END = "\\b.*";
	
	public static boolean isObjMatch(Object obj, String text, MatchCriteria matchCriteria) {
		if (obj == null) {
			return Boolean.FALSE;
		}
		
		return isMatch(obj.toString(), text, matchCriteria);
	}
	
	public static boolean isMatch(String source, String target, MatchCriteria matchCriteria) {
		if (!StringUtil.isValid(source) || !StringUtil.isValid(target) || matchCriteria == null) { 
			return Boolean.FALSE; 
		}
	
		switch (matchCriteria) {
			case REGEX:
				// The pattern has to match the entire source, not just part of it.
				return source.matches(target); 
			case WHOLE_WORD:
				return source.matches(WORD_BOUNDARY_START + target + WORD_BOUNDARY_END);
			case CASE_SENSITIVE:
				return source.contains(target);
			default:
				// NONE compares both sides lower-cased.
				return source.toLowerCase().contains(target.toLowerCase());
		}
	}
}
