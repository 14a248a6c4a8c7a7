/*
 * Builds a Recommendation for one GC cause by filling the PROBLEM_STATEMENT template through
 * TextBuilder.buildText and taking the solution text from the cause type itself.
 */
package com.renvalor.diamondgc.solution;

import com.renvalor.common.entity.Recommendation;
import com.renvalor.diamondgc.entity.GCCauseDisplayData;
import com.renvalor.diamondgc.entity.GCCauseType;
import com.renvalor.framework.text.TextBuilder;

import java.util.HashMap;
import java.util.Map;

public class GCCauseRecommendationBuilder {
	public static final String PROBLEM_STATEMENT = "@{"+"gcCauseDisplayData.totalTime"+"} of GC time (i.e @{"+"gcCauseDisplayData.percentage"+"}%) is caused by <strong>'@{"+"gcCauseDisplayData.gcCauseType"+"}'</strong>. @{"+"gcCauseType.description"+"}.";
	
	public static Recommendation buildRecommendation(GCCauseDisplayData gcCauseDisplayData, GCCauseType gcCauseType) {
		// The map keys must match the text before the first dot in each @{...} placeholder, here
		// gcCauseDisplayData and gcCauseType, so that the template's paths line up with the
		// inputs.
		Map<String, Object> inputMap = new HashMap<String, Object>();
		inputMap.put("gcCauseDisplayData", gcCauseDisplayData);
		inputMap.put("gcCauseType", gcCauseType);
		String problemStatement = TextBuilder.buildText(PROBLEM_STATEMENT, inputMap);
		String solution = gcCauseType.getSolution();
		return new Recommendation(problemStatement, solution);
		
	}
}
