/*
 * Loads a heap dump as a list of text lines, from local disk or from an S3 bucket depending on
 * Storage, and hands those lines to ConcurrentHDParser. Both readers share the same decision. A
 * supported compressed format is first decompressed to a local file. A file that
 * FileUtil.isBinaryFile reports as binary is turned into text lines by BinaryToTextUtil, and any
 * other file is read line by line. The S3 reader works on temporary local copies and deletes them
 * in finally blocks, whether the read succeeds or fails. parse is the entry point; the two readers
 * can also be called on their own.
 */
package com.renvalor.heaphero.parser;

import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.framework.profiler.MemoryProfiler;
import com.renvalor.heaphero.entity.HeapDump;
import com.renvalor.heaphero.parser.hprofconverter.BinaryToTextUtil;
import com.renvalor.heaphero.parser.simpleheapdump.ConcurrentHDParser;
import com.renvalor.heaphero.util.HDS3FormBuilder;
import com.renvalor.util.FileUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.Storage;
import com.renvalor.util.UnCompressUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

public class HDParserOrchestrator {
	
	/**
	 * The decompressed file replaces the original path only for supported compressed formats.
	 * Every other path, including one that isUnSupportedFormat matches, is inspected and read as
	 * it is.
	 */
	public static List<String> readLocalHeapDumpContents(String heapDumpFilePath, String heapDumpFileName) {
		List<String> heapDumpContents = null;
		File convertedHeapDumpFile = new File(heapDumpFilePath);
		if (UnCompressUtil.isSupportedCompressedFormat(heapDumpFilePath)) {
			convertedHeapDumpFile = FileUtil.decompressFile(heapDumpFilePath);
		}
		else if (UnCompressUtil.isUnSupportedFormat(heapDumpFilePath)) {
			// Future - Send error message to user 
		}
		// The binary check runs on the file actually being read, which is the decompressed copy
		// when there is one, so a compressed binary dump is still converted.
		boolean isBinaryFile = FileUtil.isBinaryFile(convertedHeapDumpFile);
		if (isBinaryFile) {
			heapDumpContents = new BinaryToTextUtil().getTextContent(convertedHeapDumpFile.getAbsolutePath(), null);
			MemoryProfiler.printMemoryUsage("Binary to Text format converted");	
		}
		else {
			heapDumpContents = FileUtil.readFileContents(convertedHeapDumpFile.getAbsolutePath());
		}
		return heapDumpContents;
	}
	
	public static List<String> readS3HeapDumpContents(String heapDumpFilePath, String heapDumpFileName) throws Exception {
		List<String> heapDumpContents = null;
		// The path is passed through chineseCharacterCompatible before it is used, so the same
		// adjusted string serves as the S3 object key and as the input to the compression-format
		// check.
		heapDumpFilePath = DiamondGCS3ProcessServlet.chineseCharacterCompatible(heapDumpFilePath);
		// try-with-resources closes the S3 stream after either branch finishes, including when
		// decompression, conversion or reading throws.
		try (S3ObjectInputStream s3InputStream = S3Reader.getS3InputStream(HDS3FormBuilder.BUCKET_NAME, heapDumpFilePath)) {
			if (UnCompressUtil.isSupportedCompressedFormat(heapDumpFilePath)) {
				File expectedDecompressHeapDumpFileLoc = null;
				try {				
					// S3Reader decompresses straight from the open stream into a local file, and
					// the finally block below deletes that file even when conversion or reading
					// fails.
					expectedDecompressHeapDumpFileLoc = S3Reader.decompressFile(heapDumpFilePath, s3InputStream);
					boolean shouldBeConverted = FileUtil.isBinaryFile(expectedDecompressHeapDumpFileLoc);
					if (shouldBeConverted) {
						heapDumpContents = new BinaryToTextUtil().getTextContent(expectedDecompressHeapDumpFileLoc.getAbsolutePath(), null);
					}
					else {
						heapDumpContents = FileUtil.readFileContents(expectedDecompressHeapDumpFileLoc.getAbsolutePath());
					}
				} finally {
					if (expectedDecompressHeapDumpFileLoc != null) {
						expectedDecompressHeapDumpFileLoc.delete();
					}
				}
			}
			else {
				//	stream heap dumps directly			
				File archiveFriendlyFilePath = FileUtil.getArchiveFilePath(heapDumpFilePath);
				try {
					// The object is copied in 1024-byte chunks. Only count bytes are written each
					// time, so a last read of, for example, 300 bytes does not write 724 leftover
					// bytes from the previous chunk.
					byte[] buf = new byte[1024];
					OutputStream out = new FileOutputStream(archiveFriendlyFilePath);
					int count = 0;
					while ((count = s3InputStream.read(buf)) != -1) {
						out.write(buf, 0, count);
					}
					// The output stream is closed before the file is inspected and read back, so
					// every copied byte is in the file by then.
					out.close();
					boolean shouldBeConverted = FileUtil.isBinaryFile(archiveFriendlyFilePath);
					if (shouldBeConverted) {
						heapDumpContents = new BinaryToTextUtil().getTextContent(archiveFriendlyFilePath.getAbsolutePath(), null);
					}
					else {
						heapDumpContents = FileUtil.readFileContents(archiveFriendlyFilePath.getAbsolutePath());
					}
				} finally {
					// The exists check covers a copy that failed before the file was created.
					if (archiveFriendlyFilePath.exists()) {
						archiveFriendlyFilePath.delete();
					}
				}
			}
		}
		
		return heapDumpContents;
	}
	
	/**
	 * Storage.S3 selects the S3 reader, and any other value reads from local disk. The whole dump
	 * is held in memory as lines before parsing, and exceptions from either reader or the parser
	 * reach the caller.
	 */
	public static HeapDump parse(String heapDumpFilePath, String heapDumpFileName, Storage storage) throws Exception {
		List<String> heapDumpContents = null;
		try {
			if (storage == Storage.S3) {
				heapDumpContents = readS3HeapDumpContents(heapDumpFilePath, heapDumpFileName);
			}
			else {
				heapDumpContents = readLocalHeapDumpContents(heapDumpFilePath, heapDumpFileName);
			}
			MemoryProfiler.printMemoryUsage("Heap Dump File contents loaded in to memory");
			ConcurrentHDParser parser = new ConcurrentHDParser();
			HeapDump heapDump = parser.parse(heapDumpContents);
			MemoryProfiler.printMemoryUsage("Heap Dump parsing completed");
			return heapDump;
		}
		finally {
			heapDumpContents = null; 
		}
	}
}
