/*
 * Sends multipart uploads to FastThreadProcessServlet, whose response body is the path of the JSP
 * to show. The tests then inspect the results the servlet left in the session: per-dump
 * AnalysisResult objects under fastThreadAnalysisResult plus a 1-based index, and a
 * MultiDumpAnalysisResult under ComparativeAnalysisResult. An upload with no files, or with a file
 * that holds no dump, leads to the error page with an error code in the session.
 */
package com.renvalor.fastthread.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.MultiDumpAnalysisResult;
import com.renvalor.fastthread.reporter.CallTreeHTMLBuilder;
import com.renvalor.fastthread.reporter.FastThreadHTMLReporter;
import com.renvalor.util.UserErrorUtil;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPart;

/** The upload form posts its files to /fastthreadProcess, which answers with the page to show. */
public class FastThreadProcessServletTest {

	private static MockHttpServletRequest upload(String... resources) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/fastthreadProcess");
		// The boundary in the content type only marks the request as multipart, since the parts
		// are added as objects.
		request.setContentType("multipart/form-data; boundary=x");
		for (String resource : resources) {
			// Every file becomes a part named "file", and calling with no resources gives a
			// request with no parts.
			request.addPart(new MockPart("file", resource, Files.readAllBytes(Paths.get("src/test/resources/fastthread/" + resource))));
		}
		return request;
	}

	private static String post(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		new FastThreadProcessServlet().doPost(request, response);
		return response.getContentAsString();
	}

	@Test
	public void oneDumpGivesTheReport() throws Exception {
		MockHttpServletRequest request = upload("jstack-deadlock.txt");
		assertEquals("./ft-thread-report.jsp", post(request));
		// The first dump is stored under index 1, and its result already carries the rendered HTML
		// sections.
		AnalysisResult result = (AnalysisResult) request.getSession().getAttribute("fastThreadAnalysisResult1");
		assertEquals(1, result.getDeadLocks().size());
		assertTrue(result.getHtmlContent().deadlockContent.toString().contains("dl-1"), result.getHtmlContent().deadlockContent.toString());
	}

	@Test
	public void theReportsCallStackTreeLinksTheFullTree() throws Exception {
		MockHttpServletRequest request = upload("jstack-blocked.txt");
		post(request);
		// what ft-thread-report.jsp and ft-full-call-tree.jsp?dumpId=1 show
		AnalysisResult result = new FastThreadHTMLReporter(request.getSession()).getResult(1);
		// The third argument picks the full tree. With false, the output links to
		// ft-full-call-tree.jsp with the same dump id.
		String trimmed = CallTreeHTMLBuilder.toCallTreeBottomUpContent(result, "1", false, request).toString();
		assertTrue(trimmed.contains("All threads") && trimmed.contains("ft-full-call-tree.jsp?dumpId=1"), trimmed);
		String full = CallTreeHTMLBuilder.toCallTreeBottomUpContent(result, "1", true, request).toString();
		// The full tree shows each frame with its thread count in brackets and has no "click here"
		// link.
		assertTrue(full.contains("</i> (1) java.lang.Thread.run(") && !full.contains("click here"), full);
	}

	@Test
	public void topHBesideTheDumpGivesTheThreadsTheirCPU() throws Exception {
		MockHttpServletRequest request = upload("jstack-deadlock-top.txt");
		post(request);
		AnalysisResult result = (AnalysisResult) request.getSession().getAttribute("fastThreadAnalysisResult1");
		String table = String.valueOf(result.getHtmlContent().resourceConsumptionContent);
		// This resource also holds top -H output, which is matched to threads by native id, so
		// spinner shows in the resource table with its CPU share of 99.9%.
		assertTrue(table.contains("spinner") && table.contains("99.9%"), table);
	}

	@Test
	public void threeDumpsGiveTheComparison() throws Exception {
		MockHttpServletRequest request = upload("sigquit-three-dumps.txt");
		// Several dumps in one file send the user to the comparison page. Each dump still gets its
		// own session result, up to index 3.
		assertEquals("./ft-thread-report-multi.jsp", post(request));
		MultiDumpAnalysisResult result = (MultiDumpAnalysisResult) request.getSession().getAttribute("ComparativeAnalysisResult");
		assertEquals(3, result.getAnalysisResults().size());
		assertNotNull(request.getSession().getAttribute("fastThreadAnalysisResult3"));
		assertTrue(result.getComparativeHtmlContent().threadMillContent.contains("spinner"));
	}

	@Test
	public void emptyUploadAndNoThreadDumpGiveTheErrors() throws Exception {
		MockHttpServletRequest request = upload();
		assertEquals("./ft-error.jsp", post(request));
		// No parts gives ERROR_1001. A file that has no thread dump, such as programs.txt, gives
		// THREAD_PARSING_FAILED, and both go to ft-error.jsp.
		assertEquals(UserErrorUtil.ERROR_1001, request.getSession().getAttribute("error"));
		request = upload("programs.txt");
		assertEquals("./ft-error.jsp", post(request));
		assertEquals(UserErrorUtil.THREAD_PARSING_FAILED, request.getSession().getAttribute("error"));
	}
}
