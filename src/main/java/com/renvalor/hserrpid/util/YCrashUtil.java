/*
 * Creates CrashReason values from a reason type, either with empty text or with text that
 * TextBuilder produces from an expression evaluated against the given crash data and analysis
 * result.
 */
package com.renvalor.hserrpid.util;

import com.renvalor.framework.text.TextBuilder;
import com.renvalor.hserrpid.ReasonType;
import com.renvalor.hserrpid.entity.CrashReason;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.entity.HsErrPidAnalysisResult;

import java.util.HashMap;
import java.util.Map;

public class YCrashUtil {

    public static CrashReason buildCrashReason(ReasonType reasonType) {
        return new CrashReason(reasonType, "");
    }

    public static CrashReason buildCrashReason(ReasonType reasonType,
                                               String expression,
                                               HsErrPid hsErrPid,
                                               HsErrPidAnalysisResult hsErrResult) {
        // These keys are the names under which the two inputs are handed to TextBuilder for use by
        // the expression.
        Map<String, Object> inputMap = new HashMap<>();
        inputMap.put("hsErrPid", hsErrPid);
        inputMap.put("hsErrResult", hsErrResult);
        String reasonText = TextBuilder.buildText(expression, inputMap);
        return new CrashReason(reasonType, reasonText);
    }

}
