/*
 * Builds a memory-leak problem item through the given ProblemPrinter, registers it at application
 * scope on that same printer, and returns the registered item to the caller.
 */
package com.renvalor.heaphero.util;

import com.renvalor.fastthread.entity.Pattern;
import com.renvalor.fastthread.entity.ProblemCountDescription;
import com.renvalor.fastthread.entity.ProblemScope;
import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.framework.entity.Severity;

public class RCAReportItemFactoryHH {

    public static ProblemCountDescription buildMemoryLeakItem(ProblemPrinter rcaReport) {
        String detailedText = "Object is causing memory leak";
        // One fixed sentence is passed as all three text arguments of the description, with danger
        // severity.
        ProblemCountDescription rcaReportItem = rcaReport.buildProblemCountDescription(Severity.DANGER, Pattern.MEMORY_LEAK, detailedText, detailedText, detailedText);
        rcaReport.addProblemCount(rcaReportItem, ProblemScope.APP);
        return rcaReportItem;
    }
}
