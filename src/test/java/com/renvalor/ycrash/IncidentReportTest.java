/*
 * Feeds captured Linux command outputs from the ycrash test resources to the top, df and vmstat
 * data servlets and checks their JSON, then lays out an incident directory by hand and checks what
 * ReportBuilder, the HTML table builders and the root cause servlet make of it. The expected
 * counts are tied to the fixture files, so changing a fixture changes the numbers below.
 */
package com.renvalor.ycrash;

import static com.renvalor.ycrash.YCrashTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.api.DFDataServlet;
import com.renvalor.ycrash.api.TopDataServlet;
import com.renvalor.ycrash.api.VMStatDataServlet;
import com.renvalor.ycrash.entity.YCrashResult;
import com.renvalor.ycrash.orchestrator.ReportBuilder;
import com.renvalor.ycrash.report.ProcessHTMLBuilder;
import com.renvalor.ycrash.report.StorageHTMLBuilder;
import com.renvalor.ycrash.report.TopTableSorter;
import com.renvalor.ycrash.ui.RCABuilderServlet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * OS outputs captured on a Linux machine go through the data servlets and into an incident
 * report.
 */
class IncidentReportTest {

	static {
		// Same guard as the other ycrash tests: set only when absent, so one JVM run shares the
		// first upload directory chosen.
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", System.getProperty("java.io.tmpdir") + "/ycrash-test-" + System.nanoTime());
		}
	}

	/**
	 * Sends the fixture as the POST body with k1 as both the apiKey parameter and the session
	 * attribute; service dispatches the POST to the servlet's doPost.
	 */
	static String post(HttpServlet servlet, String fixture) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		request.setParameter("apiKey", "k1");
		request.getSession().setAttribute("apiKey", "k1");
		request.setContent(String.join("\n", lines(fixture)).getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response.getContentAsString();
	}

	@Test
	void dataServletsAnswerJson() throws Exception {
		JSONObject top = new JSONObject(post(new TopDataServlet(), "top.txt"));
		// The counts come from the fixtures: 126 total tasks and five process rows in top.txt,
		// /dev/vda as the third df row (index 2) and three samples in the vmstat free series.
		assertEquals(126, top.getInt("totalTasks"));
		assertEquals(5, top.getJSONArray("table").length());
		JSONArray df = new JSONArray(post(new DFDataServlet(), "df.txt"));
		assertEquals("/dev/vda", df.getJSONObject(2).getString("fileSystem"));
		JSONObject vmstat = new JSONObject(post(new VMStatDataServlet(), "vmstat.txt"));
		assertEquals(3, vmstat.getJSONObject("series").getJSONArray("free").length());
	}

	@Test
	void reportShowsResourcesAndRootCause() throws Exception {
		// The path follows the layout the report reads: ou, the date of ts as year, month and day
		// folders, de, app, then the time part of ts, matching the request parameters set below.
		File dir = new File(FileUtil.getYcrashDir(), "acme/2026/12/18/host1/shop/10-00-00");
		dir.mkdirs();
		// metadata.txt supplies process id 27813, which the root cause text must mention.
		Files.write(new File(dir, "metadata.txt").toPath(), List.of("hostName=host1", "appName=shop", "processId=27813"));
		for (String fixture : new String[] {"top.txt", "ps.txt", "df.txt", "vmstat.txt", "netstat.txt"}) {
			Files.write(new File(dir, fixture).toPath(), lines(fixture));
		}
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("ou", "acme");
		request.setParameter("de", "host1");
		request.setParameter("app", "shop");
		request.setParameter("ts", "2026-12-18T10-00-00");

		// process is expected to parse every fixture in the folder into one result: five top rows,
		// two ESTABLISHED netstat connections and three us samples from vmstat.
		YCrashResult result = ReportBuilder.process(request, new MockHttpServletResponse());
		assertEquals(5, result.getTopResult().getTable().size());
		assertEquals(2, result.getNetstatResult().getStates().get("ESTABLISHED"));
		assertEquals(3, result.getVmStatResult().getSeries().get("us").size());
		// Sorted by CPU, the top rows must include the javac process from top.txt.
		assertTrue(ProcessHTMLBuilder.buildTOPTableRows(result, TopTableSorter.Order.CPU_DESCENDING).contains("javac"));
		assertTrue(StorageHTMLBuilder.buildDFTableRows(result).contains("/dev/vda"));

		MockHttpServletResponse response = new MockHttpServletResponse();
		RCABuilderServlet.doProcess(request, response);
		JSONObject rca = new JSONObject(response.getContentAsString());
		assertEquals("shop", rca.getString("appname"));
		// the incident's process: 100% and 95% CPU in the two snapshots
		assertEquals(98, rca.getInt("CPU"));
		assertTrue(rca.getString("deviceIssues").contains("Process Id:27813"));
	}
}
