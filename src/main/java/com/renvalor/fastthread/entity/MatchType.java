package com.renvalor.fastthread.entity;

import java.util.List;

/** Which attribute of a thread a search word matched. */
public enum MatchType {
	IDENTITY_NAME, PRIORITY, IDENTITY_ID, IDENTITY_NATIVEID, IDENTITY_NATIVEID_DECIMAL, IDENTITY_ADDRESSSSPACE, STATE, STACKTRACE;

	public boolean isPresent(List<Match> matches) {
		if (matches == null) {
			return false;
		}
		for (Match match : matches) {
			if (match.getMatchType() == this) {
				return true;
			}
		}
		return false;
	}
}
