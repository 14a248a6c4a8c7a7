package com.renvalor.ycrash.util;

import static com.renvalor.ycrash.YCrashTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.api.YCFinServlet;
import com.renvalor.ycrash.api.YCReceiverServlet;
import com.renvalor.ycrash.storage.LocalDiskHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * An incident posted through the receiver is counted by the tracker of its month: its device
 * outputs (top, df) make one incident on one device with two device logs.
 */
class IncidentTrackerTest {

	static MockHttpServletRequest request(String ou) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/yc-receiver");
		request.setParameter("apiKey", ou + "@k1");
		request.getSession().setAttribute("apiKey", "k1");
		request.setParameter("de", "db01");
		request.setParameter("app", "billing");
		request.setParameter("ts", "2026-11-05T01-00-00");
		return request;
	}

	static void post(String ou, String dataType, String content) throws Exception {
		MockHttpServletRequest request = request(ou);
		request.setParameter("dt", dataType);
		request.setContent(content.getBytes(StandardCharsets.UTF_8));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new YCReceiverServlet().doPost(request, response);
		assertEquals("true", response.getContentAsString());
	}

	@Test
	void countsTheIncidentTheReceiverStored() throws Exception {
		new File(FileUtil.getYcrashDir(), "tracker").mkdirs();
		// the tracker counts the storage's default OU
		String ou = LocalDiskHandler.getInstance().defaultOU();
		post(ou, "meta", "hostName=db01\nappName=billing\nprocessId=4242\n");
		post(ou, "top", String.join("\n", lines("top.txt")));
		post(ou, "df", String.join("\n", lines("df.txt")));
		new YCFinServlet().doPost(request(ou), new MockHttpServletResponse());

		String monthDir = String.join(File.separator, FileUtil.getYcrashDir(), ou, "2026", "11");
		new File(monthDir, "incident-tracker.txt").delete();
		IncidentTracker tracker = IncidentTracker.getIC(request(ou), monthDir);
		assertEquals(1, tracker.getIC());
		assertEquals(2, tracker.getDC());
		assertEquals(0, tracker.getJC());
		// the rebuilt counts are kept in the directory they were read from
		assertTrue(new File(monthDir, "incident-tracker.txt").exists());
	}
}
