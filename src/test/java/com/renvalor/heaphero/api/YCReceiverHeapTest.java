/*
 * Posts the shared test heap dump to the heap receivers as an agent would, and checks each way the
 * answer comes back. The synchronous case reads the JSON body. The asynchronous case waits for the
 * sections file that HDMetaData names, then asks the progress listener. The mapped receiver case
 * waits for its in-progress marker to go, reads the stored report and notes, and loads the report
 * through its S3 link. All three share one API key and organisation unique to the run, and use
 * distinct ts values so their incident paths differ.
 */
package com.renvalor.heaphero.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.heaphero.HeapDumpTestSupport;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.ui.HDProcessServlet;
import com.renvalor.heaphero.ui.HDProgressListenerServlet;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.api.YCReceiverServletHeap;
import com.renvalor.ycrash.api.YCReceiverServletHeap2;
import com.renvalor.ycrash.entity.YCrashDataType;
import com.renvalor.ycrash.ui.ReportLoaderHDServlet;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

/**
 * An agent POSTs a heap dump to /yc-receiver-heap: with waitFor=true the troubleshooting report and the
 * paged sections come back at once; without, the answer is an acknowledgement, the sections are stored and the progress
 * listener reports how far the analysis got. The class /yc-receiver-heap maps acknowledges at once and stores the report
 * and the heap error count in the incident's directory.
 */
public class YCReceiverHeapTest {
	/**
	 * nanoTime modulo 1,000,000,000 fits an int and gives each run its own id, key and
	 * organisation name, so data stored by earlier runs does not collide.
	 */
	private static final int USER_ID = (int) (System.nanoTime() % 1_000_000_000);
	private static final String KEY = "hd-key-" + USER_ID;

	@BeforeAll
	public static void apiKey() {
		// Stores the API key for USER_ID with the local address before any request carries it.
		new APIAccessDAO().insert(USER_ID, KEY, 20, 24, "127.0.0.1");
		HDProcessServlet.isUploadDisabled = null; // as configured: reports go to S3 (HeapDumpWebTest turns that off)
	}

	/**
	 * Every request carries the same key, organisation, device and app, with ts picking the
	 * incident. params are name-value pairs, and the bound i + 1 < length drops a trailing name
	 * with no value: with three params, only the first pair is set. The body is the raw dump
	 * bytes.
	 */
	private static MockHttpServletRequest request(String ts, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver-heap");
		request.setParameter("apiKey", KEY);
		request.setParameter("ou", "org" + USER_ID);
		request.setParameter("de", "box1");
		request.setParameter("app", "app1");
		request.setParameter("ts", ts);
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		request.setContent(Files.readAllBytes(HeapDumpTestSupport.dump().toPath()));
		return request;
	}

	@Test
	public void analysesSynchronouslyIntoPagedSections() throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// waitFor=true asks for the full analysis in this same response.
		new YCReceiverServletHeap2().doPost(request("2026-12-17T10-00-01", "waitFor", "true"), response);
		JSONObject json = new JSONObject(response.getContentAsString());
		assertTrue(json.getBoolean("status") && json.getBoolean("eatStatus"), json.toString());
		assertTrue(json.getJSONObject("troubleshootReport").getBoolean("status"));
		json = json.getJSONObject("optimizationReport");
		JSONObject duplicateStrings = json.getJSONObject("duplicateString");
		assertTrue(duplicateStrings.getBoolean("status"));
		// The first duplicate-string entry must be detected, since the dumping program planted
		// 3000 copies of one text.
		assertTrue(duplicateStrings.getJSONArray("data").getJSONObject(0).getBoolean("detected"), duplicateStrings.toString());
		assertTrue(json.getJSONObject("inefficientCollection").getJSONArray("data").getJSONObject(0).getBoolean("detected"));
	}

	@Test
	public void analysesAsynchronouslyAndReportsProgress() throws Exception {
		MockHttpServletRequest request = request("2026-12-17T10-00-02");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReceiverServletHeap2().doPost(request, response);
		// Without waitFor, the body is only the acknowledgement true.
		assertEquals("true", response.getContentAsString());

		// Rebuilds the metadata for the same request to find where the sections JSON will be
		// written. It then polls up to 600 times at 100 ms, about a minute.
		File sections = new File(new HDMetaData(request, HeapHeroServlet.getFileName(request), false).getLocalJSONFilePath());
		for (int i = 0; i < 600 && !sections.exists(); i++) {
			Thread.sleep(100);
		}
		assertTrue(new JSONObject(Files.readString(sections.toPath())).getBoolean("status"));

		MockHttpServletRequest progress = new MockHttpServletRequest("GET", "/hd-progress-listener");
		for (String name : new String[] { "ou", "de", "app", "ts" }) {
			// The progress listener is keyed by the same four parameters as the upload, so they
			// are copied from the original request.
			progress.setParameter(name, request.getParameter(name));
		}
		MockHttpServletResponse progressResponse = new MockHttpServletResponse();
		new HDProgressListenerServlet().doGet(progress, progressResponse);
		JSONObject json = new JSONObject(progressResponse.getContentAsString());
		assertTrue(json.getBoolean("status"), json.toString());
		assertTrue(json.getJSONArray("data").toString().contains(HDProgressListenerServlet.SP_COMPLETED), json.toString());
	}

	@Test
	public void mappedReceiverAcknowledgesThenStoresTheReport() throws Exception {
		MockHttpServletRequest request = request("2026-12-17T10-00-03");
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReceiverServletHeap().doPost(request, response);
		assertEquals("true", response.getContentAsString());

		// Waits up to about a minute for the in-progress marker in the incident directory to go;
		// if it never existed, the loop ends at once.
		File marker = new File(YCReceiverServlet.computeCrashRecordDir(request) + YCReceiverServletHeap.HD_ANALYSIS_IN_PROGRESS);
		for (int i = 0; i < 600 && marker.exists(); i++) {
			Thread.sleep(100);
		}
		String report = Files.readString(new File(YCReceiverServlet.computeCrashRecordFilePath(request, YCrashDataType.HEAP_DUMP)).toPath());
		assertTrue(new JSONObject(report).getJSONArray("largeObjects").length() > 0, report);
		// The notes file must start with heapError=, where the heap error count is stored.
		assertTrue(Files.readString(new File(YCReceiverServlet.computeCrashRecordFilePath(request, YCrashDataType.NOTES)).toPath()).startsWith("heapError="));

		// the incident report's heap link loads the stored report into the session, once it is on S3
		String graphURL = new JSONObject(report).getString("graphURL");
		// graphURL carries the S3 key base64-encoded after ?p=, and the + 3 skips those three
		// characters.
		String key = CodecUtil.base64Decode(graphURL.substring(graphURL.indexOf("?p=") + 3));
		// Polls S3 for up to about a minute until the object is there.
		for (int i = 0; i < 600 && !S3Reader.doesObjectExist(HDS3FormBuilder.BUCKET_NAME, key); i++) {
			Thread.sleep(100);
		}
		ReportLoaderHDServlet loader = new ReportLoaderHDServlet();
		loader.init(new MockServletConfig());
		MockHttpServletRequest load = new MockHttpServletRequest("GET", "/yc-load-report-hd");
		for (String name : new String[] { "ou", "de", "app", "ts" }) {
			load.setParameter(name, request.getParameter(name));
		}
		response = new MockHttpServletResponse();
		loader.doGet(load, response);
		// The loader forwards to the report page with the same four parameters and leaves the
		// report in the session under hdJsonResponse.
		assertEquals("/heap-report2_0.jsp?ou=org" + USER_ID + "&de=box1&app=app1&ts=2026-12-17T10-00-03", response.getForwardedUrl());
		assertTrue(load.getSession().getAttribute("hdJsonResponse") != null);
	}
}
