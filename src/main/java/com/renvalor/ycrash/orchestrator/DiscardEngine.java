/*
 * Decides whether error statements may be shown, given a list of hide rules. A statement is hidden
 * when its visible text, with HTML tags removed, contains any rule's pattern as a plain substring.
 * An empty or missing rule list shows everything.
 */
package com.renvalor.ycrash.orchestrator;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.entity.DiscardRule;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jsoup.Jsoup;

public class DiscardEngine {

	private static final Logger s_logger = LogManager.getLogger(DiscardEngine.class);

	public static boolean canDisplayAtleastOneError(List<String> errorStatements, List<DiscardRule> hideErrorRules) {
		if (errorStatements == null || errorStatements.size() == 0) {
			return Boolean.FALSE;
		}

		boolean canDisplayAtleastOneError = Boolean.FALSE;
		for (String errorStatement : errorStatements) {
			// Short-circuits: once one statement is displayable, the remaining ones are not
			// checked.
			canDisplayAtleastOneError = canDisplayAtleastOneError || canDisplayError(errorStatement, hideErrorRules);
		}
		return canDisplayAtleastOneError;
	}

	public static boolean canDisplayError(String errorStatement, List<DiscardRule> hideErrorRules) {
		try {
			// Rules are checked before the statement, so with no rules even an invalid statement
			// counts as displayable.
			if (hideErrorRules == null || hideErrorRules.size() == 0) {
				return Boolean.TRUE;
			}

			if (!StringUtil.isValid(errorStatement)) {
				return Boolean.FALSE;
			}
			
			// Patterns match visible text only: "<b>Out</b> of memory" becomes "Out of memory".
			String errorStatementWithOutHTML = Jsoup.parse(errorStatement).text();
			
			for (DiscardRule hideErrorRule : hideErrorRules) {
				if (errorStatementWithOutHTML.contains(hideErrorRule.getPattern())) {
					return Boolean.FALSE;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to hideError: " + ExceptionUtil.getDetails(e));
		}
		// Also reached after an exception, so an error during matching leaves the statement shown.
		return Boolean.TRUE;
	}
}
