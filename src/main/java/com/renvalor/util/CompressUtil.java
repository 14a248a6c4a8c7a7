package com.renvalor.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CompressUtil {

	/**
	 * Zips the files, each under its own name, into the target file.
	 */
	public static void zipFile(File[] files, File targetFile) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(targetFile))) {
			for (File file : files) {
				zos.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zos);
				zos.closeEntry();
			}
		}
	}
}
