/*
 * Runs S3WriterThread on a small heap dump and its JSON report, then checks that both are in the
 * heap bucket at the S3 paths the metadata computed and that both local files are gone.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.heaphero.util.HDS3FormBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Against the local s3rver (.ci/s3.sh). */
class S3WriterThreadTest {

	@AfterEach
	void s3Off() {
		S3TestSupport.unset();
	}

	@Test
	void heapDumpAndItsReportGoToTheBucketAndLeaveTheDisk() throws Exception {
		S3TestSupport.useLocalS3();
		File dump = File.createTempFile("s3writer", ".hprof");
		File json = File.createTempFile("s3writer", ".json");
		// Seven bytes, the length checked when the stored dump is read back.
		Files.write(dump.toPath(), new byte[] { 'J', 'A', 'V', 'A', 0, 1, 2 });
		Files.writeString(json.toPath(), "{\"report\":1}");
		HDMetaData metaData = new HDMetaData(dump.getPath(), "heap.hprof");
		metaData.setLocalJSONFilePath(json.getPath());
		// The S3 paths are computed before the thread starts, since the test reads the objects
		// back at these same paths.
		metaData.computeS3Paths();
		S3WriterThread writer = new S3WriterThread(HDS3FormBuilder.BUCKET_NAME, metaData);
		writer.start();
		// join waits at most 30 seconds; if the thread is still running then, the checks below
		// fail instead of hanging.
		writer.join(30000);
		assertEquals(List.of("{\"report\":1}"), S3Reader.readS3FileContents(HDS3FormBuilder.BUCKET_NAME, metaData.getS3JSONFilePath()));
		// try-with-resources closes the S3 stream after its bytes are counted.
		try (var in = S3Reader.getS3InputStream(HDS3FormBuilder.BUCKET_NAME, metaData.getS3FilePath())) {
			assertEquals(7, in.readAllBytes().length);
		}
		// Both local files must be deleted once they are uploaded.
		assertFalse(dump.exists());
		assertFalse(json.exists());
		// The objects are deleted so later runs start with an empty bucket.
		S3Reader.deleteFile(HDS3FormBuilder.BUCKET_NAME, metaData.getS3FilePath());
		S3Reader.deleteFile(HDS3FormBuilder.BUCKET_NAME, metaData.getS3JSONFilePath());
	}
}
