package com.renvalor.ycrash.api.m3;

import static com.renvalor.ycrash.YCrashTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.M3DashboardAppServlet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * An m3 agent's GC analysis and top output for a JVM are in the m3 storage; its fin packet gets a
 * capture action and the GC tag back, and the m3 dashboard lists the JVM.
 */
class M3FinServletTest {

	static {
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", System.getProperty("java.io.tmpdir") + "/ycrash-test-" + System.nanoTime());
		}
	}

	static final String GC = "{\"isProblem\":true,\"problem\":[\"Long GC pauses\"],\"gcKPI\":{\"throughputPercentage\":91.5,\"averagePauseTime\":250.0},"
			+ "\"gcStatistics\":{\"avgAllocationRate\":\"12 mb/sec\"}}";

	@Test
	void finAnswersActionsAndDashboardListsTheJvm() throws Exception {
		String device = "web" + System.nanoTime();
		MockHttpServletRequest fin = new MockHttpServletRequest("POST", "/m3-fin");
		fin.setParameter("apiKey", "acme@k1");
		fin.setParameter("de", device);
		fin.setParameter("ts", "2026-12-17T03-20-00");
		fin.setParameter("pids", "27813");
		fin.setParameter("m3apptoken", "shop");
		try {
			new LCFilter().doFilter(fin, new MockHttpServletResponse(), new MockFilterChain());
		} catch (Exception e) {
			// the licence stand-in refuses every request; the filter has noted this host and port
		}
		Path dir = Path.of(new StoreMan(com.renvalor.ycrash.storage.LocalDiskHandler.getInstance()).computeStorageDir(fin, Workflow.M3).toString());
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("27813-gc-api-response.json"), GC);
		Files.write(dir.resolve("top.txt"), lines("top.txt"));
		new File(FileUtil.getYcrashDir(), "acme").mkdirs();

		MockHttpServletResponse response = new MockHttpServletResponse();
		new M3FinServlet().doPost(fin, response);
		JSONObject answer = new JSONObject(response.getContentAsString());
		assertEquals("capture 27813", answer.getJSONArray("actions").getString(0));
		assertEquals("GC Problems", answer.getJSONArray("tags").getString(0));
		assertEquals(1, answer.getJSONArray("timestamps").length());

		MockHttpServletRequest dashboard = new MockHttpServletRequest("GET", "/m3-dashboard-app");
		dashboard.setParameter("startDate", "2026-12-17T00-00-00");
		dashboard.setParameter("endDate", "2026-12-17T23-59-59");
		dashboard.setParameter("app", "shop");
		dashboard.setParameter("sections", "true");
		dashboard.setParameter("showLoader", "true");
		dashboard.setParameter("page", "1");
		dashboard.setParameter("limit", "10");
		MockHttpServletResponse listed = new MockHttpServletResponse();
		new M3DashboardAppServlet().doGet(dashboard, listed);
		JSONObject page = new JSONObject(listed.getContentAsString());
		assertTrue(page.getJSONObject("filepathsByJVM").has(device + "-27813"), page.toString());
		assertTrue(page.getString("metricsTable").contains(device + "-27813"));
	}
}
