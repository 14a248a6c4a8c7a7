/*
 * Drives the heap dump pages and API with Spring mock requests on the shared test dump, with S3
 * upload turned off for the whole class. The web path is two steps on one request. HDUploadServlet
 * stores the multipart file and forwards to the progress page. HDProcessServlet then analyses it,
 * answers with the report page path, and puts the WebResponse and HDMetaData in the session. Other
 * tests reopen the written JSON through MyHDReportServlet, cover an empty or non-dump upload, and
 * call the API for JSON and XML.
 */
package com.renvalor.heaphero.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.api.AcceptType;
import com.renvalor.heaphero.HeapDumpTestSupport;
import com.renvalor.heaphero.api.HeapHeroAPIServlet;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.reporter.ResponseExtractor;
import com.renvalor.heaphero.reporter.TypeRefResponseExtractor;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPart;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;

/**
 * Heap dump web pages and API, driven as web.xml maps them (run with -DuploadDir).
 */
class HeapDumpWebTest {
	/**
	 * Raw bytes of the dump, read once and reused by every upload.
	 */
	static byte[] dump;

	@BeforeAll
	static void takeDump() throws Exception {
		// Set before any test so processing keeps reports off S3; YCReceiverHeapTest resets it to
		// null for its own runs.
		HDProcessServlet.isUploadDisabled = Boolean.TRUE;
		dump = Files.readAllBytes(HeapDumpTestSupport.dump().toPath());
	}

	/** Upload in the web form (the part is written where the servlet says), then processing. */
	private static MockHttpServletRequest upload(String fileName, byte[] content, MockHttpServletResponse response) throws Exception {
		// A fresh servlet for each upload, initialised with a mock context before doPost.
		HDUploadServlet upload = new HDUploadServlet();
		upload.init(new MockServletConfig(new MockServletContext()));
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/heap-dump-upload");
		request.setContentType("multipart/form-data");
		// Overriding write makes the servlet's save produce a real file with the uploaded bytes,
		// which the processing step then reads.
		request.addPart(new MockPart("file", fileName, content) {
			@Override
			public void write(String path) throws java.io.IOException {
				Files.write(Paths.get(path), content);
			}
		});
		upload.doPost(request, response);
		// Returns the same request, with its session, so HDProcessServlet can continue from what
		// the upload stored.
		return request;
	}

	@Test
	void uploadedPlainAndGzippedDumpsGiveTheReport() throws Exception {
		File gz = File.createTempFile("web", ".hprof.gz");
		gz.deleteOnExit();
		// Compresses the dump into a temporary .hprof.gz so the second upload goes through the
		// gzip path.
		try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
			out.write(dump);
		}
		// Each row is a file name and its bytes; the plain and the gzipped upload must both end in
		// a report.
		for (Object[] file : new Object[][] { { "app.hprof", dump }, { "app.hprof.gz", Files.readAllBytes(gz.toPath()) } }) {
			MockHttpServletResponse uploaded = new MockHttpServletResponse();
			MockHttpServletRequest request = upload((String) file[0], (byte[]) file[1], uploaded);
			assertEquals("/heap-progress.jsp", uploaded.getForwardedUrl());

			MockHttpServletResponse response = new MockHttpServletResponse();
			new HDProcessServlet().doPost(request, response);
			// HDProcessServlet answers with the next page's path in the body, and the report
			// itself is taken from the session.
			assertEquals("./heap-report2_0.jsp", response.getContentAsString());
			WebResponse report = (WebResponse) request.getSession().getAttribute("hdJsonResponse");
			assertNotNull(report.heapStatsResponse.totalCount);
			assertTrue(report.dStrings.isDetected && report.largeObjectsResponse.largeObjects.contains("<tr"));
		}
	}

	/** The share link's servlet reopens the written report in a new session; the detail pages find what the report links to. */
	@Test
	void sharedReportOpensTheDetailPagesOfItsLinks() throws Exception {
		MockHttpServletRequest request = upload("share.hprof", dump, new MockHttpServletResponse());
		new HDProcessServlet().doPost(request, new MockHttpServletResponse());
		// The JSON path of the written report, base64-encoded, becomes the p parameter of the
		// share link.
		String json = ((HDMetaData) request.getSession().getAttribute("hdMetaData")).getLocalJSONFilePath();

		MockHttpServletRequest shared = new MockHttpServletRequest("POST", "/my-heap-report");
		shared.addParameter("p", CodecUtil.base64Encode(json));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new MyHDReportServlet().doPost(shared, response);
		assertEquals("./heap-report2_0.jsp", response.getContentAsString());
		WebResponse report = (WebResponse) shared.getSession().getAttribute("hdJsonResponse");
		// The class, object and duplicate-string tables must each link to a detail page with id=0,
		// which the page request below then uses.
		assertTrue(report.largeClassesResponse.buildLargeClasses.contains("heap-report-a-class.jsp?id=0")
				&& report.largeObjectsResponse.largeObjects.contains("heap-report-a-object.jsp?id=0")
				&& report.dStrings.referencesHistogram.contains("heap-report-type-reference.jsp?id=0&type=ds"));

		MockHttpServletRequest page = new MockHttpServletRequest("GET", "/heap-report-a-class.jsp");
		// Shares the session that MyHDReportServlet filled, since the extractors read the report
		// from it.
		page.setSession(shared.getSession());
		page.addParameter("id", "0");
		page.addParameter("type", ProblemType.DUPLICATE_STRINGS.getCode());
		assertTrue(ResponseExtractor.getClassReferencesTitle(page).startsWith("Who reference"));
		assertTrue(ResponseExtractor.getObjectReferencesTitle(page).startsWith("What does"));
		// A null answer from isRequestValid means the type-reference request is accepted.
		assertNull(new TypeRefResponseExtractor().isRequestValid(page));
	}

	@Test
	void emptyUploadAndNoHeapDumpGiveTheErrors() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/heap-dump-upload");
		HDUploadServlet upload = new HDUploadServlet();
		upload.init(new MockServletConfig(new MockServletContext()));
		// A POST with no part is forwarded back to the index page with the NO_HEAP_DUMP error
		// code.
		upload.doPost(request, response);
		assertEquals("/heap-index.jsp?err=" + ErrorCode.NO_HEAP_DUMP + "&tool=te", response.getForwardedUrl());

		response = new MockHttpServletResponse();
		// A text file under a .hprof name passes the upload step, but processing answers with the
		// heap error page.
		request = upload("notes.hprof", "no heap dump here".getBytes(), new MockHttpServletResponse());
		new HDProcessServlet().doPost(request, response);
		assertEquals("./heap-error.jsp", response.getContentAsString());
	}

	@Test
	void apiAnswersJsonAndXml() throws Throwable {
		File file = HeapDumpTestSupport.copy("api.hprof");
		// Each call takes the dump path, a request, metadata for the report and the wanted format,
		// and its answer is cast to a String.
		String json = (String) new HeapHeroAPIServlet().analyze(file.getPath(), new MockHttpServletRequest(), new HDMetaData(file.getPath(), "api"), AcceptType.JSON);
		assertTrue(json.contains("\"totalSize\"") && json.contains("\"duplicateStringsSummary\""), json);
		assertTrue(json.contains("\"name\":\"" + HeapDumpTestSupport.SAME_TEXT + "\""), "duplicate strings carry their text");
		String xml = (String) new HeapHeroAPIServlet().analyze(file.getPath(), new MockHttpServletRequest(), new HDMetaData(file.getPath(), "api"), AcceptType.XML);
		assertTrue(xml.startsWith("<heapheroResponse>"), xml);
		// copy marks the .json report for deletion on exit; this checks that analysing wrote it
		// beside the dump.
		assertTrue(List.of(file.getParentFile().list()).contains(file.getName() + ".json"), "report written next to the dump");
	}
}
