package com.renvalor.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CoderResult;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;

/**
 * Reads, lists and deletes S3 objects. Keys of uploads look like "archived/YYYY/MM/D/--name--suffix";
 * compressed objects are copied to the local archive folder first.
 */
public class S3Reader {

	static final Logger s_logger = LogManager.getLogger(S3Reader.class);

	public static final String SEP = "/";

	private static final int FIRST_LINE_LIMIT = 8192;

	public static S3ObjectInputStream getS3InputStream(String bucketName, String s3FilePath) {
		return StorageConfigurations.s3Client().getObject(bucketName, s3FilePath).getObjectContent();
	}

	public static List<String> readS3FileContents(String bucketName, String s3FilePath) throws IOException {
		try (S3ObjectInputStream is = getS3InputStream(bucketName, s3FilePath)) {
			return readS3FileContents(is, s3FilePath);
		}
	}

	/**
	 * Lines of the object; a supported compressed object is archived locally and read by FileUtil.
	 */
	public static List<String> readS3FileContents(InputStream is, String s3FilePath) throws IOException {
		if (UnCompressUtil.isSupportedCompressedFormat(s3FilePath)) {
			return FileUtil.readFileContents(archive(s3FilePath, is).getAbsolutePath());
		}
		return getContent(getByteArrayStream(is));
	}

	/**
	 * Each entry of a zip object is one list of lines; an object that is no zip gives an empty list
	 * and its stream is left unread.
	 */
	public static List<List<String>> readS3ZipFileWithMultipleEntries(InputStream is, String s3FilePath, Boolean closeStream) throws IOException {
		try {
			if (!FileUtil.isZipFile(s3FilePath)) {
				return new ArrayList<List<String>>();
			}
			String decompressedFolder = FileUtil.getArchiveFilePath(s3FilePath).getAbsolutePath() + FileUtil.TMP_FOLDER_SUFFIX;
			return FileUtil.checkMultpleFiles(is, s3FilePath, decompressedFolder, new byte[1024]);
		} finally {
			if (Boolean.TRUE.equals(closeStream)) {
				is.close();
			}
		}
	}

	/**
	 * Copies the object to the local archive folder and decompresses it there.
	 */
	public static File decompressFile(String s3FilePath, S3ObjectInputStream is) {
		return FileUtil.decompressFile(archive(s3FilePath, is).getAbsolutePath());
	}

	private static File archive(String s3FilePath, InputStream is) {
		File archivedFile = FileUtil.getArchiveFilePath(s3FilePath);
		FileUtil.write(archivedFile.getAbsolutePath(), is);
		return archivedFile;
	}

	public static byte[] getByteArrayStream(InputStream is) throws IOException {
		return IOUtils.toByteArray(is);
	}

	/**
	 * Lines of the text, decoded with the charset found in its first line; a byte order mark is
	 * dropped.
	 */
	public static List<String> getContent(byte[] bytes) throws IOException {
		String charset = getCharsetFromFirstLine(new ByteArrayInputStream(bytes));
		String text = new String(bytes, charset);
		if (text.startsWith("\uFEFF")) {
			text = text.substring(1);
		}
		try (BufferedReader reader = new BufferedReader(new StringReader(text))) {
			return reader.lines().collect(Collectors.toCollection(ArrayList::new));
		}
	}

	/**
	 * Byte order mark first; else zero bytes in the first line mean UTF-16; else UTF-8 when the
	 * line decodes as UTF-8, ISO-8859-1 otherwise.
	 */
	public static String getCharsetFromFirstLine(InputStream is) throws IOException {
		byte[] head = new byte[FIRST_LINE_LIMIT];
		int length = IOUtils.read(is, head);
		if (length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) return "UTF-8";
		if (length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) return "UTF-16LE";
		if (length >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) return "UTF-16BE";
		int lineEnd = 0;
		boolean hasZero = false;
		while (lineEnd < length && head[lineEnd] != '\n') {
			hasZero |= head[lineEnd] == 0;
			lineEnd++;
		}
		if (hasZero || (lineEnd < length - 1 && head[lineEnd + 1] == 0)) {
			return (length > 0 && head[0] == 0) ? "UTF-16BE" : "UTF-16LE";
		}
		boolean truncated = lineEnd == length && length == FIRST_LINE_LIMIT;
		CoderResult result = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(head, 0, lineEnd), CharBuffer.allocate(lineEnd), !truncated);
		return result.isError() ? "ISO-8859-1" : "UTF-8";
	}

	public static boolean doesObjectExist(String bucketName, String s3FilePath) {
		return StorageConfigurations.s3Client().doesObjectExist(bucketName, s3FilePath);
	}

	/**
	 * Every key under the folder, at any depth.
	 */
	public static List<String> listings(String bucketName, String folderPath) {
		List<String> keys = new ArrayList<String>();
		AmazonS3 s3client = StorageConfigurations.s3Client();
		ObjectListing listing = s3client.listObjects(new ListObjectsRequest().withBucketName(bucketName).withPrefix(folderPrefix(folderPath)));
		while (true) {
			for (S3ObjectSummary summary : listing.getObjectSummaries()) {
				keys.add(summary.getKey());
			}
			if (!listing.isTruncated()) {
				return keys;
			}
			listing = s3client.listNextBatchOfObjects(listing);
		}
	}

	/**
	 * Sub folders (ending with "/") and files directly under the folder.
	 */
	public static List<String> listingsFirstLevel(String bucketName, String folderPath) {
		List<String> keys = new ArrayList<String>();
		AmazonS3 s3client = StorageConfigurations.s3Client();
		ObjectListing listing = s3client.listObjects(new ListObjectsRequest().withBucketName(bucketName)
				.withPrefix(folderPrefix(folderPath)).withDelimiter(SEP));
		while (true) {
			keys.addAll(listing.getCommonPrefixes());
			for (S3ObjectSummary summary : listing.getObjectSummaries()) {
				keys.add(summary.getKey());
			}
			if (!listing.isTruncated()) {
				return keys;
			}
			listing = s3client.listNextBatchOfObjects(listing);
		}
	}

	/**
	 * Keys of the files directly under the folder whose name contains the token.
	 */
	public static List<String> listingFiles(String bucketName, String parentDir, String filterToken) {
		List<String> files = new ArrayList<String>();
		for (String key : listingsFirstLevel(bucketName, parentDir)) {
			if (!key.endsWith(SEP) && key.substring(key.lastIndexOf(SEP) + 1).contains(filterToken)) {
				files.add(key);
			}
		}
		return files;
	}

	public static void deleteFile(String bucketName, String s3FilePath) {
		StorageConfigurations.s3Client().deleteObject(bucketName, s3FilePath);
	}

	private static String folderPrefix(String folderPath) {
		if (!StringUtil.isValid(folderPath)) return "";
		return folderPath.endsWith(SEP) ? folderPath : folderPath + SEP;
	}
}
