/*
 * Produces Recommendation objects for the GC report. Two builders fill @{...} templates with
 * TextBuilder.buildText from a map of named inputs, and a set of static constants hold fixed
 * advice text with no separate solution. The GC-cause builder pairs a filled problem statement
 * with the cause type's own solution text. The heap builder puts its advice inside the problem
 * statement and leaves the solution null.
 */
package com.renvalor.diamondgc.solution;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.framework.text.TextBuilder;

import java.util.HashMap;
import java.util.Map;

public class RecommendationBuilder {
	/**
	 * The literal pieces concatenate into one compile-time constant, so the field holds strings
	 * such as @{gcCauseDisplayData.percentage}, whose first segment must be a key that
	 * buildGCCauseRecommendation puts in its map.
	 */
	public static final String CAUSE_PROBLEM_STATEMENT = "<strong>@{"+"gcCauseDisplayData.percentage"+"}%</strong> of GC pause time (i.e @{"+"gcCauseDisplayData.totalTime"+"}) is triggered by <strong>'@{"+"gcCauseDisplayData.gcCauseType"+"}'</strong> event. @{"+"gcCauseType.description"+"}.";
	public static final String HEAP_SOLUTION = "You can consider lowering the @{"+"genType"+"} Size.";
	/**
	 * Uses genType three times and percentage once, so buildHeapRecommendation must supply both
	 * keys, and the statement already ends with the advice to lower the size.
	 */
	public static final String HEAP_PROBLEM_STATEMENT = "It looks like you have over allocated @{"+"genType"+"} size. During entire run, @{"+"genType"+"}'s peak utilization was only <strong>@{"+"percentage"+"}%</strong> of the allocated size. You can consider lowering the @{"+"genType"+"} Size.";
	
	/**
	 * Takes the same inputs as GCCauseRecommendationBuilder.buildRecommendation and differs only
	 * in its template, which bolds the percentage and puts the total time in parentheses.
	 */
	public static Recommendation buildGCCauseRecommendation(GCCauseDisplayData gcCauseDisplayData, GCCauseType gcCauseType) {
		Map<String, Object> inputMap = new HashMap<String, Object>();
		inputMap.put("gcCauseDisplayData", gcCauseDisplayData);
		inputMap.put("gcCauseType", gcCauseType);
		String problemStatement = TextBuilder.buildText(CAUSE_PROBLEM_STATEMENT, inputMap);
		String solution = gcCauseType.getSolution();
		return new Recommendation(problemStatement, solution);
	}
	
	/**
	 * The float percentage enters the map boxed as a Float for the @{percentage} placeholder, and
	 * the solution is null because the advice is already part of the problem statement.
	 */
	public static Recommendation buildHeapRecommendation(String genType, float percentage) {
		Map<String, Object> inputMap = new HashMap<String, Object>();
		inputMap.put("genType", genType);
		inputMap.put("percentage", percentage);
		String problemStatement = TextBuilder.buildText(HEAP_PROBLEM_STATEMENT, inputMap);
		String solution = null;
		return new Recommendation(problemStatement, solution);
	}

	/**
	 * The fixed recommendations below are single shared instances created once when the class
	 * loads; each keeps its advice, HTML markup included, in the problem statement with a null
	 * solution.
	 */
	public static final Recommendation STRING_DEDUPLICATION = new Recommendation(
			"It looks like you are using G1 GC algorithm. If you are running on Java 8 update 20 and above, you may consider passing <b>-XX:+UseStringDeduplication</b> to your application. "
					+ "It will remove duplicate strings in your application and has potential to improve overall application's performance. You can learn more about this property in <a href='https://blog.gcanalyzer.example/2018/12/23/usestringdeduplication/' target='_blank'><u>this article.</u></a>",
			null);
	
	public static final Recommendation USE_GCLOG_FILE_ROTATION = new Recommendation(
			"-XX:+UseGCLogFileRotation argument is not recommended to be passed. It can have undesirable effects. To learn more about it's effects and alternative solution refer to <a href='http://blog.gcanalyzer.example/2019/01/29/try-to-avoid-xxusegclogfilerotation/' target='_blank'><u>this article.</u></a>",
			null);
	
	public static final Recommendation CMS_DEPRECATED = new Recommendation(
			"You are using CMS (Concurrent Mark & Sweep) GC algorithm. CMS GC has been deprecated in Java 9. You may consider switching to different GC algorithm. For more details refer to <a href='https://blog.gcanalyzer.example/2019/02/18/cms-deprecated-next-steps/' target='_blank'><u>this article.</u></a>",
			null);
	
	public static final Recommendation SYSTEM_GC = new Recommendation(
			"It looks like System.gc() or Runtime.getRuntime().gc() API is explicitly invoked from your application. Unless there are good reasons to invoke System.gc(), it's highly recommended to remove this call from your application. Explicit System.gc() call can degenerate GC performance. You can disable explicit System.gc() API calls by passing -XX:+DisableExplicitGC to your JVM. To learn more refer to 'https://blog.gcanalyzer.example/2019/06/30/who-why-what-fix-system-gc' this article.",
			null);
	
	public static final Recommendation G1_GEN_CONFIGURED = new Recommendation(
					"It looks like you have explicitly configured Young Gen/Old Gen/Survivor size. In G1 GC algorithm it's advised not to explicitly configure Young or Old generation or Survivor sizes. "
					+ "G1 GC will perform better if you let it make the runtime decisions on the generational heap sizes. Note: However you are welcome to configure perm Gen or Metaspace in G1.",
					null);
	
}
