package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.junit.jupiter.api.Test;

class FileUtilTest {

	/** An upload as a tar whose first entry is an empty file: the log of the next entry is still read. */
	@Test
	void tarWithAnEmptyEntryIsRead() throws Exception {
		File tar = File.createTempFile("logs", ".tar");
		tar.deleteOnExit();
		try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(tar))) {
			for (String[] entry : new String[][] { { "empty.txt", "" }, { "gc.log", "hello\n" } }) {
				byte[] data = entry[1].getBytes(StandardCharsets.UTF_8);
				TarArchiveEntry tarEntry = new TarArchiveEntry(entry[0]);
				tarEntry.setSize(data.length);
				out.putArchiveEntry(tarEntry);
				out.write(data);
				out.closeArchiveEntry();
			}
		}
		assertEquals(List.of("hello"), FileUtil.readFileContents(tar.getPath()));
	}

	/** A UTF-8 text with non-ASCII letters is text; a file with control bytes stays binary. */
	@Test
	void utf8TextIsNotBinary() throws Exception {
		File text = File.createTempFile("notes", ".txt");
		text.deleteOnExit();
		Files.writeString(text.toPath(), "café line\nsecond\n");
		assertFalse(FileUtil.isBinaryFile(text));
		Files.write(text.toPath(), "JAVA PROFILE 1.0.2\0".getBytes(StandardCharsets.US_ASCII));
		assertTrue(FileUtil.isBinaryFile(text));
	}
}
