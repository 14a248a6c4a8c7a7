package io.cyrizo.entity;

import io.cyrizo.search.MatchCriteria;

/**
 * Holds a token and a MatchCriteria, both fixed at construction, with no null checks.
 */
public class TokenMatch {
	private final String token;
	private final MatchCriteria matchCriteria;

	public TokenMatch(String token, MatchCriteria matchCriteria) {
		this.token = token;
		this.matchCriteria = matchCriteria;
	}

	public String getToken() {
		return token;
	}

	public MatchCriteria getMatchCriteria() {
		return matchCriteria;
	}
}
