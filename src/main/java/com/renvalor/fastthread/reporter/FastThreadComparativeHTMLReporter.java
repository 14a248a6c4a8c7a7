package com.renvalor.fastthread.reporter;

/** The multi-dump report's sections, as BaseFastThreadComparativeReporter builds them. */
public class FastThreadComparativeHTMLReporter extends BaseFastThreadComparativeReporter {
}
