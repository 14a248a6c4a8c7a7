/*
 * Splits a search query into terms. REGEX and WHOLE_WORD queries stay whole. Otherwise a quoted
 * phrase is kept as one term, the rest is split into words, and "a" and "at" are dropped.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class NLPEngine {
	public static final String DOUBLE_QUOTE = "\"";
	public static final int DOUBLE_QUOTE_LEN = DOUBLE_QUOTE.length();
	
	public static List<String> process(String queryString, MatchCriteria option) {
		if (!StringUtil.isValid(queryString)) {
			return null;
		}
		
		List<String> queries = new ArrayList<String>();
		
		if (option == MatchCriteria.REGEX || option == MatchCriteria.WHOLE_WORD) {
			queries.add(queryString);
			return queries;
		}
		
		// Get double quoted string 
		String start = ParserUtil.plough(queryString, DOUBLE_QUOTE, DOUBLE_QUOTE_LEN);

		// If matching double quoted string present
		if (start != null) {
			String qstr = ParserUtil.ploughBeforeLastIndex(start, DOUBLE_QUOTE, DOUBLE_QUOTE_LEN);
			if (qstr != null) {
				queries.add(qstr);
				// A query length equal to the phrase length plus two means the quotes enclosed the
				// whole query, so there are no other terms. For example, "\"wait lock\"" has 11
				// characters and the phrase "wait lock" has 9.
				if (queryString.length() == (qstr.length() + 2)) {
					return queries;
				}
				// Removing the phrase leaves its quote characters behind, and the tokenizer below
				// treats them as delimiters.
				queryString = queryString.replace(qstr, "");
			}
		}
		
		StringTokenizer st = new StringTokenizer(queryString, " \t\n\r\f,;?!" + DOUBLE_QUOTE);
		String nextToken = null;
		String nextTokenLC = null;
		while (st.hasMoreTokens()) {
			nextToken = st.nextToken();
			nextTokenLC = nextToken.toLowerCase();
			if (nextTokenLC.equals("a") || nextTokenLC.equals("at")) {
				continue;
			}
			queries.add(nextToken);
		}

		// Returns null rather than an empty list when every token was dropped.
		return (queries.size() > 0) ? queries : null;
	}
}
