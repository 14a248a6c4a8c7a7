package io.cyrizo.search;

/** How a token is compared with a text: NONE ignores case, CASE_SENSITIVE does not. */
public enum MatchCriteria {
	CASE_SENSITIVE, NONE;

	/** The whole text must equal the token; no trimming. */
	public static boolean isMatch(String token, String text, MatchCriteria matchCriteria) {
		if (token == null || text == null) {
			return false;
		}
		return matchCriteria == CASE_SENSITIVE ? token.equals(text) : token.equalsIgnoreCase(text);
	}
}
