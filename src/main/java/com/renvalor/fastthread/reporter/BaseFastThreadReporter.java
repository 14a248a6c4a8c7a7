package com.renvalor.fastthread.reporter;

import com.renvalor.fastthread.entity.AnalysisResult;

/** A report of one dump's analysis. */
public abstract class BaseFastThreadReporter {
	public abstract String report(AnalysisResult result);

	public abstract String report(AnalysisResult result, String filePath);
}
