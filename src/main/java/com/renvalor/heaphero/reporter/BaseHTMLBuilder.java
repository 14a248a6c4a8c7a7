/*
 * Holds what the report section builders share: the analysed HeapStats and the ReportGenerator,
 * set by the two-argument constructor, plus a static logger. The build, buildWeb… and buildApi…
 * methods are the steps a subclass overrides to write its section into the web or API response.
 * Here each has an empty body, so a subclass that does not override a step adds nothing for it.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.fastthread.util.ProblemPrinter;
import com.renvalor.heaphero.api.pojo.BoxedNumbersSummary;
import com.renvalor.heaphero.api.pojo.Entity;
import com.renvalor.heaphero.api.pojo.HeapHeroJSONResponse;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.HeapStats;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base of the report section builders: the analysed heap and the report generator they share, and
 * the steps a section builder fills in (each does nothing here).
 */
public class BaseHTMLBuilder {
	/**
	 * Logger named after this class, reached by every subclass through inheritance.
	 */
	protected static final Logger s_logger = LogManager.getLogger(BaseHTMLBuilder.class);

	protected HeapStats hs;
	protected ReportGenerator generator;

	/**
	 * Leaves hs and generator null, so a builder made this way must not reach code that reads
	 * them.
	 */
	public BaseHTMLBuilder() {
	}

	public BaseHTMLBuilder(HeapStats hs, ReportGenerator generator) {
		this.hs = hs;
		this.generator = generator;
	}

	public void build(WebResponse webResponse, HeapHeroJSONResponse apiResponse, HeapHTMLBuilders heapHtmlBuilder, ProblemPrinter rcaReport,
			HttpServletRequest request) {
	}

	public void buildWebResponse(StringBuilder builder, String name, double percentage, String percentageText, String size, String nInstances) {
	}

	public void buildWebResponse(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder) {
	}

	public void buildApiResponse(HeapHeroJSONResponse apiResponse, List<Entity> entities, String name, String percentageText, String size,
			String nInstances, int counter) {
	}

	public void buildWebTopSection(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, boolean isDetected, String totalCount) {
	}

	public void buildWebRefHistogramSection(WebResponse webResponse, HeapHTMLBuilders heapHtmlBuilder, HttpServletRequest request) {
	}

	public void buildApiTopSection(HeapHeroJSONResponse apiResponse, BoxedNumbersSummary summary, String totalCount, String wastedMemorySize,
			String wastedMemoryPercentage) {
	}
}
