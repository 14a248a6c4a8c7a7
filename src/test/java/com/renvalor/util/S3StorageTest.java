/*
 * Checks the S3 reader, writer and AWSS3Storage against the local s3rver: a GC log is uploaded,
 * read, listed, found by name and deleted, and an incident file is read back through AWSS3Storage.
 * With S3 turned off, upload returns false and reads throw. Turning S3 back on then shows the
 * object was never written.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.storage.AWSS3Storage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Against the local s3rver (.ci/s3.sh). */
class S3StorageTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own random prefix and
	 * runs do not see each other's objects.
	 */
	private final String dir = "archived/test/" + UUID.randomUUID();

	@AfterEach
	void s3Off() {
		S3TestSupport.unset();
	}

	@Test
	void gcLogIsWrittenListedReadBackAndDeleted() throws Exception {
		S3TestSupport.useLocalS3();
		File log = new File("src/test/resources/gc/jdk8-serial.log");
		String key = dir + "/--jdk8-serial.log--";
		// upload answers true once the object is stored.
		assertTrue(S3Writer.upload("gceasydumps", key, log));
		assertEquals(FileUtil.readFileContents(log.getPath()), S3Reader.readS3FileContents("gceasydumps", key));
		// First-level listing gives each child prefix with a trailing slash; it is filtered to
		// this test's prefix because other runs may leave entries under archived/test.
		assertEquals(List.of(dir + "/"), S3Reader.listingsFirstLevel("gceasydumps", "archived/test").stream().filter(k -> k.startsWith(dir)).toList());
		// listingFiles keeps keys under the directory whose names contain "serial".
		assertEquals(List.of(key), S3Reader.listingFiles("gceasydumps", dir, "serial"));
		S3Reader.deleteFile("gceasydumps", key);
		// After delete the object must no longer exist.
		assertFalse(S3Reader.doesObjectExist("gceasydumps", key));
	}

	@Test
	void incidentFileIsReadBackFromTheBucket() throws Exception {
		S3TestSupport.useLocalS3();
		String path = AWSS3Storage.ROOT_DIR + "/" + dir + "/vmstat.out";
		// Written at ROOT_DIR plus the relative path, the same key AWSS3Storage reads, so
		// storage.read finds it.
		assertTrue(S3Writer.upload(AWSS3Storage.DEFAULT_BUCKET_NAME, path, new ByteArrayInputStream("procs\n r  b".getBytes(StandardCharsets.UTF_8))));
		AWSS3Storage storage = new AWSS3Storage();
		assertTrue(storage.doesExist(path));
		assertEquals(List.of("procs", " r  b"), storage.read(path));
	}

	@Test
	void withStorageXmlUnsetNothingGoesToS3() throws Exception {
		S3TestSupport.off();
		assertFalse(StorageConfigurations.isS3Configured());
		String key = dir + "/--payload.txt--";
		assertFalse(S3Writer.upload("gceasydumps-api", key, new ByteArrayInputStream("x".getBytes(StandardCharsets.UTF_8))));
		// With S3 off, upload just returns false, while a read throws IllegalStateException.
		assertThrows(IllegalStateException.class, () -> S3Reader.doesObjectExist("gceasydumps-api", key));
		S3TestSupport.useLocalS3();
		// Once S3 is on again the object is absent, so the earlier upload wrote nothing.
		assertFalse(S3Reader.doesObjectExist("gceasydumps-api", key));
	}
}
