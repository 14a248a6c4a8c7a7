/*
 * Feeds HttpUncompressUtilFile gzip, zip, tar and tar.gz streams built in memory around one log
 * entry, first whole and then cut to half their bytes. Each whole archive must leave a file of
 * exactly the log's length at the one target path, so each call replaces the previous content
 * rather than adding to it. Each cut archive must end in IllegalStateException.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An archive cut off in transfer fails the call instead of leaving a partial file as if it were whole. */
class HttpUncompressUtilFileTest {

	/**
	 * The line repeated 2000 times gives one sizeable entry; its byte length is the size every
	 * whole extraction is measured against.
	 */
	static final byte[] LOG = "2026-12-17T02:33:20 GC pause 12ms\n".repeat(2000).getBytes(StandardCharsets.UTF_8);

	@TempDir
	Path dir;

	static ByteArrayInputStream cut(byte[] archive) {
		// Integer division keeps the first half: a 101-byte archive becomes a 50-byte stream.
		return new ByteArrayInputStream(Arrays.copyOf(archive, archive.length / 2));
	}

	static byte[] gz(byte[] data) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The gzip trailer is written when the stream closes, so the bytes are taken only after
		// the try block ends.
		try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
			out.write(data);
		}
		return bytes.toByteArray();
	}

	static byte[] zip() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The zip central directory is likewise written on close, which is why toByteArray comes
		// after the block.
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry("gc.log"));
			out.write(LOG);
		}
		return bytes.toByteArray();
	}

	static byte[] tar() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The tar header's size must equal the bytes written to the entry before
		// closeArchiveEntry, so it is set from LOG.length.
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(bytes)) {
			TarArchiveEntry entry = new TarArchiveEntry("gc.log");
			entry.setSize(LOG.length);
			out.putArchiveEntry(entry);
			out.write(LOG);
			out.closeArchiveEntry();
		}
		return bytes.toByteArray();
	}

	@Test
	void wholeArchivesAreUncompressed() throws Exception {
		Path file = dir.resolve("gc.log");
		HttpUncompressUtilFile util = new HttpUncompressUtilFile(file.toString());
		util.uncompressGZ(new ByteArrayInputStream(gz(LOG)));
		// Checking the size after every call shows the same path is rewritten: four extractions
		// still give LOG.length, not four times it.
		assertEquals(LOG.length, Files.size(file));
		util.uncompressZip(new ByteArrayInputStream(zip()));
		assertEquals(LOG.length, Files.size(file));
		util.uncompressTAR(new ByteArrayInputStream(tar()));
		assertEquals(LOG.length, Files.size(file));
		// A tar.gz is the gzip of the tar bytes, built by nesting the two helpers.
		util.uncompressTGZ(new ByteArrayInputStream(gz(tar())));
		assertEquals(LOG.length, Files.size(file));
	}

	@Test
	void cutOffArchivesFail() throws Exception {
		HttpUncompressUtilFile util = new HttpUncompressUtilFile(dir.resolve("gc.log").toString());
		// Every truncated format must throw, so a partial extraction never passes as a complete
		// file.
		assertThrows(IllegalStateException.class, () -> util.uncompressGZ(cut(gz(LOG))));
		assertThrows(IllegalStateException.class, () -> util.uncompressZip(cut(zip())));
		assertThrows(IllegalStateException.class, () -> util.uncompressTAR(cut(tar())));
		assertThrows(IllegalStateException.class, () -> util.uncompressTGZ(cut(gz(tar()))));
	}
}
