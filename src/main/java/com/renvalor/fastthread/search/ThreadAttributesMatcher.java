/*
 * Tests one thread attribute against a search word and, on a hit, records a Match of the matching
 * type on the thread. Each test returns true when both the thread and the word are null, and false
 * when only one is. On an exception it logs and returns false. isIdMatch tries several identifiers
 * in turn and records only the first hit.
 */
package com.renvalor.fastthread.search;

import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.Match;
import com.renvalor.fastthread.entity.MatchType;
import com.renvalor.fastthread.entity.StackTrace;
import com.renvalor.fastthread.entity.ThreadState;
import com.renvalor.util.ExceptionUtil;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThreadAttributesMatcher {
	protected static final Logger s_logger = LogManager.getLogger(ThreadAttributesMatcher.class);
	
	/**
	 * First compares the word with the state's text under matchCriteria. It then parses the word
	 * with ThreadState.fromString, so a form that parses to the thread's state also matches.
	 */
	public static boolean isStateMatch(FThread thread, final String searchWord, final MatchCriteria matchCriteria) {
		try {	
			if (thread == null && searchWord == null) {
				return Boolean.TRUE;
			} else if (thread == null || searchWord == null) {
				return Boolean.FALSE;
			} 
			
			if (MatchCriteria.isObjMatch(thread.getState(), searchWord, matchCriteria)) {
				thread.addMatch(new Match(searchWord, MatchType.STATE));
				return Boolean.TRUE;
			}
			
			ThreadState st = ThreadState.fromString(searchWord);
			if (st == ThreadState.UNABLE_DETERMINE) {
				return Boolean.FALSE;
			} else if (st == thread.getState()){
				thread.addMatch(new Match(searchWord, MatchType.STATE));
				return Boolean.TRUE;
			}
		} catch(Exception e) {
			s_logger.error("Failed in isStateMatch: " + ExceptionUtil.getBriefDetails(e));
		} 
		
		return Boolean.FALSE;
	}
	
	/**
	 * Uses an exact, case-sensitive comparison, and no MatchCriteria applies.
	 */
	public static boolean isPriorityMatch(FThread thread, String searchWord) {
		try {	
			if (thread == null && searchWord == null) {
				return Boolean.TRUE;
			} 
			
			if (thread == null || searchWord == null) {
				return Boolean.FALSE;
			}
			
			if (searchWord.equals(thread.getPriority())) {
				thread.addMatch(new Match(searchWord, MatchType.PRIORITY));
				return Boolean.TRUE;
			}
		} catch(Exception e) {
			s_logger.error("Failed in isPriorityMatch: " + ExceptionUtil.getBriefDetails(e));
		} 
		
		return Boolean.FALSE;
	}
	
	public static boolean isNameMatch(FThread thread, String searchWord, final MatchCriteria matchCriteria) {
		try {	
			if (thread == null && searchWord == null) {
				return Boolean.TRUE;
			} 

			if (thread == null || searchWord == null) {
				return Boolean.FALSE;
			}
			
			if (MatchCriteria.isMatch(thread.getName(), searchWord, matchCriteria)) {
				thread.addMatch(new Match(searchWord, MatchType.IDENTITY_NAME));
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed in isIdentityMatch: " + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Checks the address space, thread id, native id and decimal native id in that order, and the
	 * first hit decides which MatchType is recorded.
	 */
	public static boolean isIdMatch(FThread thread, String searchWord, final MatchCriteria matchCriteria) {
		try {	
			if (thread == null && searchWord == null) {
				return Boolean.TRUE;
			} 

			if (thread == null || searchWord == null) {
				return Boolean.FALSE;
			}
			
			if (MatchCriteria.isMatch(thread.getAddressSpace(), searchWord, matchCriteria)) {
				thread.addMatch(new Match(searchWord, MatchType.IDENTITY_ADDRESSSSPACE));
				return Boolean.TRUE;
			}
			
			// A decimal word is also tried in hex against the thread id; for example, "26" becomes
			// "1a". A non-numeric word gives null, and then only the raw word is tried.
			String searchID = convertToHex(searchWord);
			if (MatchCriteria.isMatch(thread.getThreadId(), searchWord, matchCriteria) ||
					(searchID != null && MatchCriteria.isMatch(thread.getThreadId(), searchID, matchCriteria))) {
				thread.addMatch(new Match(searchWord, MatchType.IDENTITY_ID));
				return Boolean.TRUE;
			}
			
			if (MatchCriteria.isMatch(thread.getNativeId(), searchWord, matchCriteria)) {
				thread.addMatch(new Match(searchWord, MatchType.IDENTITY_NATIVEID));
				return Boolean.TRUE;
			}
			
			if (MatchCriteria.isMatch(thread.getNativeIdDecimal(), searchWord, matchCriteria)) {
				thread.addMatch(new Match(searchWord, MatchType.IDENTITY_NATIVEID_DECIMAL));
				return Boolean.TRUE;
			}
		} catch (Exception e) {
			s_logger.error("Failed in isIdentityMatch: " + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
	
	/**
	 * Long.toHexString adds no "0x" prefix and renders negatives in two's complement, so "-1"
	 * gives "ffffffffffffffff". A parse failure is logged and yields null.
	 */
	private static String convertToHex(String searchWord) {
		try {
	        long search = Long.parseLong(searchWord);
	        return Long.toHexString(search);
		} catch (Exception e) {
			s_logger.error("Failed to convertToHex: " + ExceptionUtil.getBriefDetails(e));
		}
		return null;
	}
	
	public static boolean isStacktraceMatch(FThread thread, String searchWord, final MatchCriteria matchCriteria) {
		try {	
			if (thread == null && searchWord == null) {
				return Boolean.TRUE;
			} else if (thread == null || searchWord == null) {
				return Boolean.FALSE;
			}
	
			StackTrace st = thread.getStackTrace();
			
			if (st == null) {
				return Boolean.FALSE;
			}
			
			List<String> stacktraceTxt = st.getStackLines();
			
			if (stacktraceTxt == null || stacktraceTxt.size() == 0) {
				return Boolean.FALSE;
			}
			
			// A word that ThreadState.fromString resolves to a real state never matches stack
			// lines here.
			ThreadState state = ThreadState.fromString(searchWord);
			if (state != null && state != ThreadState.UNABLE_DETERMINE) {
				return Boolean.FALSE;
			}
			
			// Remove "()" from the text used for matching (e.g.: Thread.State())
			String searchText = searchWord.replaceAll("\\(\\)", "");
			
			// The first matching line records a single Match that carries the original word,
			// including any "()" removed for matching.
			for (String stack : stacktraceTxt) {
				if (MatchCriteria.isMatch(stack, searchText, matchCriteria)) {
					thread.addMatch(new Match(searchWord, MatchType.STACKTRACE));
					return Boolean.TRUE;
				}
			}
			
		} catch (Exception e) {
			s_logger.error("Failed in isIdentityMatch: " + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
}
