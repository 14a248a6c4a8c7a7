/*
 * Runs the storage manager over the S3 handler. It writes two day folders under a random per-run
 * prefix, then lists, reads and deletes them. After each test the handler's bucket override and
 * the S3 settings are reset, so later tests do not go to S3.
 */
package com.renvalor.ycrash.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.util.S3TestSupport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A month folder of incident files written, listed, read back and deleted on the local s3rver (.ci/s3.sh). */
class AWSS3HandlerTest {

	@AfterEach
	void s3Off() {
		AWSS3Handler.setUnitTestBucket(null);
		S3TestSupport.unset();
	}

	@Test
	void incidentFolderRoundTrip() throws Exception {
		S3TestSupport.useLocalS3();
		AWSS3Handler.setUnitTestBucket("ycrashdumps");
		// The manager wraps the S3 handler, and the same handler is used directly below for the
		// lower-level calls.
		StoreMan storeMan = new StoreMan(AWSS3Handler.getInstance());
		String dir = "ycrash/test-" + UUID.randomUUID() + "/2026/12";
		storeMan.create(dir + "/17/top.txt", List.of("top - 02:33:20", "Tasks: 1 total"));
		// One file is written from a list of lines and the other from a stream.
		storeMan.create(dir + "/03/df.txt", new ByteArrayInputStream("Filesystem 1K-blocks".getBytes(StandardCharsets.UTF_8)));
		StorageHandler s3 = storeMan.getStorageHandler();

		assertEquals(List.of("top - 02:33:20", "Tasks: 1 total"), storeMan.read(dir + "/17/top.txt"));
		try (InputStream is = s3.getStream(dir + "/03/df.txt")) {
			assertEquals("Filesystem 1K-blocks", new String(is.readAllBytes(), StandardCharsets.UTF_8));
		}
		// Listing a folder returns its immediate subfolders with trailing slashes, in name order.
		assertEquals(List.of(dir + "/03/", dir + "/17/"), storeMan.listFiles(dir));
		// The folder names are read as numbers, so the smaller of 03 and 17 comes back as 3.
		assertEquals(3, s3.minFolderName(dir));
		List<String> files = new ArrayList<>();
		s3.listFilesRecursively(dir, files);
		assertEquals(2, files.size());
		// Only files under the given folder whose names start with the prefix are returned.
		assertEquals(List.of(dir + "/17/top.txt"), storeMan.filterFilesByPrefix(dir + "/17", "top"));

		storeMan.deleteFolder(dir);
		// Deleting the folder removes both files, after which the folder is reported missing and
		// listing it gives an empty list.
		assertFalse(s3.doesFolderExist(dir));
		assertTrue(s3.listFiles(dir).isEmpty());
	}
}
