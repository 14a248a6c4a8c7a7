/*
 * Checks where BaseAPIServlet.writeGraphToFileSystem puts an API payload. With S3 configured, the
 * returned path is an S3 path whose object reads back as the payload; with S3 turned off it is a
 * local file read back through FileUtil. Each test sets S3 on or off itself, and the AfterEach
 * reload restores the configuration for the tests that follow.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.framework.api.BaseAPIServlet;
import com.renvalor.framework.entity.FileIdentifier;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** API payloads go to the bucket when storage.xml sets S3 (the local s3rver of .ci/s3.sh), else stay on disk. */
class S3APIPayloadTest {

	@BeforeAll
	static void dirs() {
		// Set only when absent, so a value given to the JVM is kept; nanoTime gives each run its
		// own directory under the temp dir.
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", System.getProperty("java.io.tmpdir") + "/s3-test-" + System.nanoTime());
		}
	}

	@AfterEach
	void s3Off() {
		S3TestSupport.unset();
	}

	@Test
	void payloadIsStoredInTheBucketAndReadBack() throws Exception {
		S3TestSupport.useLocalS3();
		FileIdentifier fid = BaseAPIServlet.writeGraphToFileSystem("{\"graph\":1}", "gceasydumps-api", new MockHttpServletRequest(), "-graph.json");
		// The path is passed as the assertion message, so a failure shows where the payload went
		// instead.
		assertTrue(S3Util.isS3FilePath(fid.getPath()), fid.getPath());
		assertEquals(List.of("{\"graph\":1}"), S3Reader.readS3FileContents("gceasydumps-api", fid.getPath()));
		// Deleted so the bucket keeps no payloads from earlier runs.
		S3Reader.deleteFile("gceasydumps-api", fid.getPath());
	}

	@Test
	void withStorageXmlUnsetThePayloadStaysOnDisk() throws Exception {
		S3TestSupport.off();
		FileIdentifier fid = BaseAPIServlet.writeGraphToFileSystem("{\"graph\":2}", "gceasydumps-api", new MockHttpServletRequest(), "-graph.json");
		// With S3 off the returned path is a plain file path, read below as a local file.
		assertFalse(S3Util.isS3FilePath(fid.getPath()));
		assertEquals(List.of("{\"graph\":2}"), FileUtil.readFileContents(new File(fid.getPath()).getPath()));
	}
}
