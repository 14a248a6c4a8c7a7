/*
 * Checks how the storage manager maps a receiver request to an incident folder and back to a
 * report URL, and that a path parameter with parent steps is refused.
 */
package com.renvalor.ycrash.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.entity.Workflow;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class StoreManTest {

	@Test
	void incidentDirectoryLayout() {
		StoreMan storeMan = new StoreMan(LocalDiskHandler.getInstance());
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setParameter("apiKey", "acme@k1");
		request.setParameter("de", "web01");
		request.setParameter("ts", "2026-12-17T02-33-20");
		String dir = storeMan.computeStorageDir(request, Workflow.RCA).toString();
		// The layout is OU, then year, month and day from ts, then device, app and the time part
		// of ts, ending with a separator. The app folder is yc because the request sets no app.
		String expected = String.join(File.separator, FileUtil.getYcrashDir(), "acme", "2026", "12", "17", "web01", "yc", "02-33-20") + File.separator;
		assertEquals(expected, dir);
		assertEquals("yc-report.jsp?ou=acme&de=web01&app=yc&ts=2026-12-17T02-33-20", storeMan.transformToIncident(dir).getIncidentURL());
		// For the M3 workflow only the prefix is checked: the folder lies under the M3 directory.
		assertEquals(FileUtil.getM3Dir(), storeMan.computeStorageDir(request, Workflow.M3).substring(0, FileUtil.getM3Dir().length()));

		request.setParameter("path", "../../etc");
		// A path parameter containing .. segments makes computeStorageDir throw
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> storeMan.computeStorageDir(request, Workflow.RCA));
	}
}
