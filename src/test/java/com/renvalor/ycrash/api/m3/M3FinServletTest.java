/*
 * Exercises the m3 flow: request parameters locate a JVM's folder in the m3 storage tree, the fin
 * servlet reads the analyses there and answers with actions, tags and timestamps, and the
 * dashboard and actions servlets list what it recorded. The first test writes the GC analysis and
 * top output by hand; the third lets the receiver write top output in m3 mode over four packets.
 * Device names carry nanoTime so each run gets its own folders, and the fin and receiver packets
 * pass through LCFilter before the servlets see them.
 */
package com.renvalor.ycrash.api.m3;

import static com.renvalor.ycrash.YCrashTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.servlet.LCFilter;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.entity.Workflow;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;
import com.renvalor.ycrash.ui.M3ActionsServlet;
import com.renvalor.ycrash.ui.M3DashboardAppServlet;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Set;
import java.util.TreeSet;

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

	/**
	 * A GC analysis as the fin servlet reads it, flagged as a problem; the test expects it to
	 * yield the GC Problems tag.
	 */
	static final String GC = "{\"isProblem\":true,\"problem\":[\"Long GC pauses\"],\"gcKPI\":{\"throughputPercentage\":91.5,\"averagePauseTime\":250.0},"
			+ "\"gcStatistics\":{\"avgAllocationRate\":\"12 mb/sec\"}}";

	@Test
	void finAnswersActionsAndDashboardListsTheJvm() throws Exception {
		// A unique de keeps this run's m3 folder and dashboard entry apart from those of earlier
		// runs.
		String device = "web" + System.nanoTime();
		MockHttpServletRequest fin = new MockHttpServletRequest("POST", "/m3-fin");
		fin.setParameter("apiKey", "acme@k1");
		fin.setParameter("de", device);
		fin.setParameter("ts", "2026-12-17T03-20-00");
		// pids names the JVM the fin packet reports on; the stored analysis file must carry the
		// same pid as its prefix.
		fin.setParameter("pids", "27813");
		fin.setParameter("m3apptoken", "shop");
		try {
			new LCFilter().doFilter(fin, new MockHttpServletResponse(), new MockFilterChain());
		} catch (Exception e) {
			// the licence stand-in refuses every request; the filter has noted this host and port
		}
		// computeStorageDir derives the m3 folder from this request, so the files written next are
		// where the fin servlet looks for them.
		Path dir = Path.of(new StoreMan(com.renvalor.ycrash.storage.LocalDiskHandler.getInstance()).computeStorageDir(fin, Workflow.M3).toString());
		Files.createDirectories(dir);
		Files.writeString(dir.resolve("27813-gc-api-response.json"), GC);
		Files.write(dir.resolve("top.txt"), lines("top.txt"));
		new File(FileUtil.getYcrashDir(), "acme").mkdirs();

		MockHttpServletResponse response = new MockHttpServletResponse();
		new M3FinServlet().doPost(fin, response);
		JSONObject answer = new JSONObject(response.getContentAsString());
		// The answer must hold a capture for pid 27813, the GC Problems tag and exactly one
		// timestamp.
		assertEquals("capture 27813", answer.getJSONArray("actions").getString(0));
		assertEquals("GC Problems", answer.getJSONArray("tags").getString(0));
		assertEquals(1, answer.getJSONArray("timestamps").length());

		MockHttpServletRequest dashboard = new MockHttpServletRequest("GET", "/m3-dashboard-app");
		// The range spans the whole day of the fin's ts and app matches its m3apptoken, so the JVM
		// must be listed under de, a dash and the pid.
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

	/** A generic device problem's capture ("n/a") passes the pid filter; other pids' captures don't. */
	@Test
	void filterKeepsTheDeviceCaptureAndTheMonitoredPids() {
		MockHttpServletRequest fin = new MockHttpServletRequest("POST", "/m3-fin");
		fin.setParameter("pids", "27813");
		// filterActions keeps the captures of the pids in the request plus the n/a device capture;
		// 999 is not among them and drops out.
		assertEquals(new TreeSet<>(Set.of("capture 27813", "capture n/a")),
				M3FinServlet.filterActions(fin, new TreeSet<>(Set.of("capture 27813", "capture 999", "capture n/a"))));
	}

	/** In m3 mode (the agent's app token on each packet) the receiver fills the m3 tree that the fin packet reads. */
	@Test
	void m3AgentsTopOfABusyProcessGivesACaptureAndItsHistory() throws Exception {
		new File(FileUtil.getYcrashDir(), "acme").mkdirs();
		String ou = LocalDiskHandler.getInstance().defaultOU();
		String device = "busy" + System.nanoTime();
		// Today's date keeps the packets inside the day range asked of the actions servlet below.
		String day = LocalDate.now().toString();
		JSONObject answer = null;
		// Four rounds ten seconds apart: i from 0 to 3 gives seconds 00, 10, 20 and 30 in ts; each
		// round posts top output, then a fin for pid 27954, and only the last answer is kept.
		for (int i = 0; i < 4; i++) {
			MockHttpServletRequest top = m3Packet("/yc-receiver", ou, device, day + "T03-20-" + i + "0");
			top.setParameter("dt", "top");
			top.setContent(String.join("\n", lines("top.txt")).getBytes(StandardCharsets.UTF_8));
			new YCReceiverServlet().doPost(top, new MockHttpServletResponse());
			MockHttpServletRequest fin = m3Packet("/m3-fin", ou, device, day + "T03-20-" + i + "0");
			fin.setParameter("pids", "27954");
			MockHttpServletResponse response = new MockHttpServletResponse();
			new M3FinServlet().doPost(fin, response);
			answer = new JSONObject(response.getContentAsString());
		}
		assertEquals("capture 27954", answer.getJSONArray("actions").getString(0), answer.toString());
		assertEquals("High CPU Consumption", answer.getJSONArray("tags").getString(0));
		// In m3 mode the receiver must not create the usual ou, date and de folder.
		assertFalse(new File(FileUtil.getYcrashDir(), ou + "/" + day.replace("-", "/") + "/" + device).exists());

		MockHttpServletRequest timeline = new MockHttpServletRequest("GET", "/m3-actions");
		timeline.setParameter("JVM", device + "-27954");
		timeline.setParameter("app", "shop");
		timeline.setParameter("ts", day + "T00-00-00to" + day + "T23-59-59");
		MockHttpServletResponse actions = new MockHttpServletResponse();
		new M3ActionsServlet().doGet(timeline, actions);
		// After four fin packets the history for this JVM holds a single capture.
		assertEquals(1, new JSONObject(actions.getContentAsString()).getInt("actions"), actions.getContentAsString());
	}

	/**
	 * Runs LCFilter on the bare request first, then sets k1 in the session, ou@k1 as the key, de,
	 * ts and the app token that marks m3 mode.
	 */
	static MockHttpServletRequest m3Packet(String uri, String ou, String device, String ts) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
		try {
			new LCFilter().doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
		} catch (Exception e) {
			// the licence stand-in refuses; the filter has noted this host and port
		}
		request.getSession().setAttribute("apiKey", "k1");
		request.setParameter("apiKey", ou + "@k1");
		request.setParameter("de", device);
		request.setParameter("ts", ts);
		request.setParameter("m3apptoken", "shop");
		return request;
	}
}
