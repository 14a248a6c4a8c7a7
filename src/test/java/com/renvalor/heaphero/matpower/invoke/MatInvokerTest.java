/*
 * Runs MatInvoker with MAT_HOME pointed at stubs/mat on a copy of the test dump. It writes the
 * resulting WebResponse to disk through WebResponseUtil and reads it back with Gson to check the
 * scraped heap figures. A neighbour file, app-2.hprof, in the same folder checks that the MAT
 * report cleanup removes only this dump's files. The system property is cleared in finally so
 * later tests do not see it.
 */
package com.renvalor.heaphero.matpower.invoke;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.renvalor.heaphero.HeapDumpTestSupport;
import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.entity.web.WebResponse;
import com.renvalor.heaphero.util.WebResponseUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/**
 * The MAT path with the stand-in program of stubs/mat: report pages scraped into a WebResponse,
 * written next to the dump and read back.
 */
class MatInvokerTest {

	@Test
	void matReportBecomesAWebResponseOnDisk() throws Exception {
		// copy gives the dump a folder of its own, so only the neighbour file and this dump's
		// report files sit beside it.
		File dump = HeapDumpTestSupport.copy("app.hprof");
		File otherDump = new File(dump.getParentFile(), "app-2.hprof");
		Files.writeString(otherDump.toPath(), "another upload");
		otherDump.deleteOnExit();
		System.setProperty(MatInvoker.MAT_HOME, new File("stubs/mat").getAbsolutePath());
		try {
			WebResponse webResponse = new WebResponse();
			MatInvoker.invoke(dump.getPath(), new MockHttpServletRequest(), webResponse, null);
			HDMetaData metaData = new HDMetaData(dump.getPath(), "app");
			WebResponseUtil.writeToDisk(webResponse, metaData);

			WebResponse read = new Gson().fromJson(Files.readString(Path.of(metaData.getLocalJSONFilePath())), WebResponse.class);
			// The total is the dump size in MB with one decimal: 3,145,728 bytes / 1,048,576 gives
			// 3.0 MB.
			assertEquals(String.format("%.1f MB", dump.length() / 1048576.0), read.heapStatsResponse.totalCount);
			assertEquals("64-bit", read.heapStatsResponse.identifierSize);
			assertTrue(read.largeClassesResponse.buildLargeClasses.contains("byte[]"));
			assertEquals("1", read.heapStatsResponse.threadCount);
			assertTrue(read.ee.isSystemPropertiesDetected);
			assertFalse(new File(MatInvoker.computeMatReportFilePath(dump.getPath())).exists(), "MAT report files are cleaned up");
			// app-2.hprof shares the app prefix, so this checks that the cleanup does not remove
			// files by prefix alone.
			assertTrue(otherDump.exists(), "another dump whose name starts alike stays");
		} finally {
			System.clearProperty(MatInvoker.MAT_HOME);
		}
	}
}
