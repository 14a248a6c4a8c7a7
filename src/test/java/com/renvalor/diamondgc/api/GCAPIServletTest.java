/*
 * Posts a sample GC log to GCAPIServlet with an API key stored before all the tests, then checks
 * the JSON or XML answer, the stored report, the graph and web-report links, the report mail and
 * the refusal of an unknown key. Links in the answer are replayed by splitting their query into
 * parameters of fresh mock requests to GraphImageServlet and GCDurationComputeServlet, so those
 * tests depend on the link format the API writes. USER_ID and KEY stay fixed for the class, so
 * every post in a run is made as the same user.
 */
package com.renvalor.diamondgc.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.diamondgc.dao.GCReportDAO;
import com.renvalor.diamondgc.entity.ReportType;
import com.renvalor.diamondgc.ui.GCDurationComputeServlet;
import com.renvalor.diamondgc.ui.GraphImageServlet;
import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.util.CodecUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * POST a GC log to /analyzeGC as a user with an API key.
 */
public class GCAPIServletTest {
	/**
	 * nanoTime modulo one billion keeps the id within int range and different on each run; the key
	 * is built from it.
	 */
	private static final int USER_ID = (int) (System.nanoTime() % 1_000_000_000);
	private static final String KEY = "gc-key-" + USER_ID;

	@BeforeAll
	public static void apiKey() {
		// Runs once before any test, so every post below finds the key already stored.
		new APIAccessDAO().insert(USER_ID, KEY, 20, 24, "127.0.0.1");
	}

	/**
	 * Each call sends the same log file as the body, with apiKey and the extra name/value pairs as
	 * parameters. setParameter replaces earlier values, and the i + 1 bound drops a trailing name
	 * that has no value.
	 */
	private static MockHttpServletResponse post(String apiKey, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");
		request.setParameter("apiKey", apiKey);
		for (int i = 0; i + 1 < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		request.setContent(Files.readAllBytes(Paths.get("src/test/resources/gc/jdk8-serial.log")));
		MockHttpServletResponse response = new MockHttpServletResponse();
		// doPost is called directly rather than through service.
		new GCAPIServlet().doPost(request, response);
		return response;
	}

	@Test
	public void analysesTheLogAndStoresTheReport() throws Exception {
		JSONObject json = new JSONObject(post(KEY).getContentAsString());
		assertTrue(json.has("jvmHeapSize"), json.toString());
		// The expected figures come from the sample log: 29 mb allocated and one Full GC.
		assertEquals("29 mb", json.getJSONObject("jvmHeapSize").getJSONObject("total").getString("allocatedSize"));
		assertEquals("1", json.getJSONObject("gcStatistics").getString("fullGCCount"));
		// the log's two young GCs are at 0.123 and 0.200 sec
		assertEquals("77 ms", json.getJSONObject("gcStatistics").getString("minorGCIntervalAvgTime"));
		assertTrue(json.getJSONObject("gcKPI").has("maxPauseTime"));
		assertTrue(json.getJSONArray("gcCauses").toString().contains("System.gc()"), json.toString());
		assertTrue(json.getString("webReport").contains("my-gc-report.jsp?p="));
		// The report is saved under this user id with the API report type.
		assertEquals(1, new GCReportDAO().selectAllReportsByType(USER_ID, ReportType.API).size());
	}

	@Test
	public void theGraphsLinkAnswersTheGraphData() throws Exception {
		URI link = URI.create(new JSONObject(post(KEY, "graphs", "true").getContentAsString()).getJSONObject("graphs").getString("heapAfterGCGraph"));
		assertEquals(BaseAPIServlet.IMAGE_SERVLET, link.getPath());
		// each upload's graph is stored apart
		assertNotEquals(link, URI.create(new JSONObject(post(KEY, "graphs", "true").getContentAsString()).getJSONObject("graphs").getString("heapAfterGCGraph")));
		// The link's query becomes parameters of a new GET request, with each pair split at its
		// first '=' and values used as they stand, without URL decoding.
		MockHttpServletRequest request = new MockHttpServletRequest("GET", link.getPath());
		for (String param : link.getQuery().split("&")) {
			request.setParameter(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		new GraphImageServlet().service(request, response);
		JSONObject graph = new JSONObject(response.getContentAsString());
		// The answer is JSON whose jsonData holds the points, starting with an x value.
		assertTrue(graph.getString("jsonData").startsWith("[{x:"), graph.toString());
	}

	@Test
	public void theGraphsLinkReadsNoFileOutsideTheUploadFolder() throws Exception {
		// A readable graph file is made in the system temp folder and named directly, as a Base64
		// path, through p.
		Path data = Files.createTempFile("graph", ".json");
		Files.writeString(data, "{\"title\":\"chartContainer\"}");
		MockHttpServletRequest request = new MockHttpServletRequest("GET", BaseAPIServlet.IMAGE_SERVLET);
		request.setParameter("p", CodecUtil.base64Encode(data.toString()));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new GraphImageServlet().service(request, response);
		assertEquals("Graph not found!!", response.getContentAsString());
	}

	@Test
	public void theWebReportRegroupsDurationsAgainAndAgain() throws Exception {
		URI link = URI.create(new JSONObject(post(KEY).getContentAsString()).getString("webReport"));
		MockHttpSession session = new MockHttpSession();
		// The same session regroups the same report twice, first by 20 ms and then by 0.1 s.
		for (String[] interval : new String[][] { { "20", "ms" }, { "0.1", "sec" } }) {
			// the duration form sends the report link's p and channel
			MockHttpServletRequest request = new MockHttpServletRequest("POST", "/gc-duration-compute");
			request.setSession(session);
			for (String param : link.getQuery().split("&")) {
				request.setParameter(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
			}
			request.setParameter(GCDurationComputeServlet.INTERVAL, interval[0]);
			request.setParameter(GCDurationComputeServlet.TIME_UNIT, interval[1]);
			MockHttpServletResponse response = new MockHttpServletResponse();
			new GCDurationComputeServlet().service(request, response);
			// Each answer is JSON whose tableContents holds an HTML table.
			assertTrue(new JSONObject(response.getContentAsString()).getString("tableContents").contains("<table"), response.getContentAsString());
		}
	}

	@Test
	public void answersInXmlWhenAsked() throws Exception {
		// accept=xml switches the format; the answer must begin with the root element and include
		// the heap section.
		String xml = post(KEY, "accept", "xml").getContentAsString();
		assertTrue(xml.startsWith("<gceasyResponse>") && xml.contains("<jvmHeapSize>"), xml);
	}

	@Test
	public void mailsTheReportLink() throws Exception {
		// A new address on each run, so any mail found belongs to this post.
		String email = "gcapi" + System.nanoTime() + "@gcreport.example";
		post(KEY, "email", email);
		String mail = null;
		// Polls the local mail server up to 50 times, 200 ms apart, for about ten seconds in all;
		// the sleep runs in the loop's update, after each pass.
		for (int i = 0; i < 50 && mail == null; i++, Thread.sleep(200)) {
			// maildev (.ci/maildev.sh) lists the mails it received
			JSONArray mails = new JSONArray(HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:1080/api/email")).build(),
					HttpResponse.BodyHandlers.ofString()).body());
			// Scans every mail and keeps the last one in list order that contains the address.
			for (int m = 0; m < mails.length(); m++) {
				if (mails.get(m).toString().contains(email)) mail = mails.get(m).toString();
			}
		}
		assertNotNull(mail);
		assertTrue(mail.contains("my-gc-report.jsp?p="));
	}

	@Test
	public void refusesAnUnknownKey() throws Exception {
		JSONObject json = new JSONObject(post("no-such-key").getContentAsString());
		// An unknown key is answered with JSON holding a fault object that gives this reason.
		assertEquals("Not Authorized to access the API", json.getJSONObject("fault").getString("reason"));
	}
}
