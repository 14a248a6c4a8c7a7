/*
 * Stores report data as objects in an S3 bucket behind the StorageHandler interface, through one
 * shared instance. Each operation resolves its bucket through ycrashBucket(), which prefers a
 * bucket set by setUnitTestBucket and otherwise uses DEFAULT_BUCKET_NAME, fixed once at class
 * initialisation from StorageConfigurations; defaultOU instead reads DEFAULT_BUCKET_NAME directly.
 * Reads and writes go through S3Reader and S3Writer. Several methods log failures and return null,
 * 0 or nothing instead of throwing, and createOrAppend rewrites a whole object by chaining read
 * and create.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3Reader;
import com.renvalor.util.S3Writer;
import com.renvalor.util.StorageConfigurations;
import com.renvalor.util.StringParserUtil;
import com.renvalor.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * S3 based Storage Handler
 */
public class AWSS3Handler implements StorageHandler {

	public static final Logger s_logger = LogManager.getLogger(AWSS3Handler.class);

	/**
	 * Evaluated during class initialisation, before s_singleton is created, so storage
	 * configuration must be readable when the class first loads. It is null when neither a bucket
	 * nor an access key is configured.
	 */
	public static final String DEFAULT_BUCKET_NAME = computeDefaultBucketName();

	public static final String SEP = "/";

	/**
	 * Length passed to StringParserUtil.ploughTillLastIndex when cutting a file key down to its
	 * directory.
	 */
	public static final int SEP_LEN = SEP.length();

	private static AWSS3Handler s_singleton = new AWSS3Handler();

	public static final String ROOT_DIR = "ycrash";

	public static final String M3_DIR = "ycrash-m3";

	/**
	 * When valid, it replaces DEFAULT_BUCKET_NAME for every call that goes through ycrashBucket().
	 */
	private static String unitTestBucket;

	private AWSS3Handler() {
		// do nothing
	}

	public static AWSS3Handler getInstance() {
		return s_singleton;
	}

	@Override
	public String separator() {
		return SEP;
	}

	@Override
	public String ycRootDir() {
		return ROOT_DIR;
	}

	@Override
	public String m3RootDir() {
		return M3_DIR;
	}

	public static void setUnitTestBucket(String unitTestB) {
		unitTestBucket = unitTestB;
	}

	public static String computeDefaultBucketName() {

		String configuredBucket = StorageConfigurations.bucketName();
		if (StringUtil.isValid(configuredBucket)) {
			return configuredBucket;
		}

		// an access key without a configured bucket falls back to the default bucket
		if (StringUtil.isValid(StorageConfigurations.accessKey())) {
			return "ycrashdumps";
		}

		return null;
	}

	public static String ycrashBucket() {
		if (StringUtil.isValid(unitTestBucket)) {
			return unitTestBucket;
		}

		return DEFAULT_BUCKET_NAME;
	}

	/**
	 * filePath is the exact object key
	 */
	@Override
	public boolean doesFileExist(String filePath) {
		return S3Reader.doesObjectExist(ycrashBucket(), filePath);
	}

	@Override
	public boolean doesFolderExist(String folderPath) {
		List<String> listings = S3Reader.listings(ycrashBucket(), folderPath);
		// Any key under the prefix counts, whether a file or a folder marker.
		return listings != null && listings.size() > 0;
	}

	/**
	 * path until where you need to drill down
	 */
	@Override
	public void getLeafDirectories(String parentDir, List<String> allDirs) {
		List<String> listings = S3Reader.listings(ycrashBucket(), parentDir);
		List<String> leafDirectories = filterLeafDirectories(listings);

		// A null result from the filter leaves allDirs unchanged; found leaves are appended to
		// whatever allDirs already holds.
		if (leafDirectories != null) {
			allDirs.addAll(leafDirectories);
		}
	}

	protected static List<String> filterLeafDirectories(List<String> listings) {

		try {
			if (listings == null || listings.size() == 0) {
				return null;
			}

			List<String> files = new ArrayList<String>(listings.size());
			Iterator<String> iterator = listings.iterator();
			String listing;

			while (iterator.hasNext()) {
				listing = iterator.next();
				// Keys ending with the separator are folder markers, not files, so they contribute
				// no directory.
				if (listing.endsWith(SEP)) {
					continue;
				} else {
					files.add(listing);
				}
			}

			List<String> leafDirectories = new ArrayList<String>(files.size());
			List<String> directories = extractDirectories(files);

			// a directory is a leaf when no other directory contains its path
			List<String> allDirectories = new ArrayList<String>(directories);
			iterator = directories.iterator();
			String dir;

			while (iterator.hasNext()) {
				dir = iterator.next();
				// The current entry is removed first, so a directory listed twice is only
				// considered at its last occurrence, which removes duplicates from the result.
				iterator.remove();
				List<String> otherDirectories = new ArrayList<String>(allDirectories);
				otherDirectories.removeAll(Collections.singletonList(dir));
				// Trace for directories a/b, a/b, a/b/c: the first a/b is skipped because a copy
				// remains, the second is rejected because a/b/c contains it, and a/b/c is kept,
				// giving [a/b/c].
				if (!directories.contains(dir) && !isPathPresent(dir, otherDirectories)) {
					leafDirectories.add(dir);
				}
			}

			return leafDirectories;
		} catch (Exception e) {
			s_logger.error("Failed to filter leaf directories: " + ExceptionUtil.getDetails(e));
		}
		// Null both for no listings and for a failure, while input that holds only folder markers
		// yields an empty list.
		return null;
	}

	private static List<String> extractDirectories(List<String> files) {
		List<String> directories = new ArrayList<String>(files.size());
		Iterator<String> iterator;
		String file;

		iterator = files.iterator();

		while (iterator.hasNext()) {
			file = iterator.next();
			directories.add(StringParserUtil.ploughTillLastIndex(file, SEP, SEP_LEN));
		}
		return directories;
	}

	private static boolean isPathPresent(String aListing, List<String> listings) {

		if (listings == null || listings.size() == 0 || !StringUtil.isValid(aListing)) {
			return Boolean.FALSE;
		}

		Iterator<String> iterator = listings.iterator();
		String listing;

		while (iterator.hasNext()) {
			listing = iterator.next();
			// A plain substring test, so a path counts as present when it occurs anywhere inside
			// another listing.
			if (listing.contains(aListing)) {
				return Boolean.TRUE;
			}
		}

		return Boolean.FALSE;
	}

	@Override
	public String defaultOU() {
		// Lists the first level under ROOT_DIR in the default bucket, so a unit-test bucket does
		// not apply here.
		List<String> listings = S3Reader.listingsFirstLevel(DEFAULT_BUCKET_NAME, ROOT_DIR);
		if (listings == null) {
			return null;
		}
		Iterator<String> iterator = listings.iterator();
		String OU;

		while (iterator.hasNext()) {
			OU = iterator.next();

			// Entries containing entity are skipped, and the first other entry decides the result.
			if (OU.contains("entity")) {
				continue;
			}
			// split drops trailing empty strings, so a folder key ycrash/ou1/ yields ou1.
			String[] pathElements = OU.split(SEP);
			return pathElements[pathElements.length - 1];
		}
		return null;
	}

	@Override
	public List<String> read(String storagePath) {
		try {
			return S3Reader.readS3FileContents(ycrashBucket(), storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}

		// Null when the read throws; createOrAppend uses this to detect an object that exists but
		// cannot be read.
		return null;
	}

	private static String oneLine(List<String> content) {
		StringBuilder builder = new StringBuilder();
		for (String oneLine : content) {
			builder.append(oneLine);
			// A line that is exactly a newline gets no extra newline and every other line gets
			// one, so [a, \n, b] becomes a\n\nb\n.
			if (oneLine.length() == 1 && oneLine.equals("\n")) {
				continue;
			}
			builder.append("\n");
		}
		return builder.toString();
	}

	@Override
	public void create(String storagePath, List<String> content) {

		try {
			String oneLine = oneLine(content);

			// getBytes() encodes with the platform default charset.
			InputStream is = new ByteArrayInputStream(oneLine.getBytes());
			S3Writer.upload(ycrashBucket(), storagePath, is);
		} catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void createOrAppend(String storagePath, List<String> newContent) {

		try {

			List<String> contentInStorage = read(storagePath);
			// An object that exists but could not be read is left untouched, rather than being
			// overwritten with only the new lines.
			if (contentInStorage == null && doesFileExist(storagePath)) {
				s_logger.error("Failed to append: " + storagePath);
				return;
			}
			if (contentInStorage == null || contentInStorage.size() == 0) {
				create(storagePath, newContent);
				return;
			}
			// Adds to the list returned by read, so that list must be modifiable; the whole object
			// is then uploaded again.
			contentInStorage.addAll(newContent);
			create(storagePath, contentInStorage);
		} catch (Exception e) {
			s_logger.error("Failed to read: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void delete(String storagePath) {
		try {
			S3Reader.deleteFile(ycrashBucket(), storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to delete: " + ExceptionUtil.getDetails(e));
		}

	}

	@Override
	public List<String> filterFiles(String parentDir, String filterToken) {
		return S3Reader.listingFiles(ycrashBucket(), parentDir, filterToken);
	}

	@Override
	public InputStream getStream(String storagePath) {
		try {
			return S3Reader.getS3InputStream(ycrashBucket(), storagePath);
		} catch (Exception e) {
			s_logger.error("Failed to get inputstream: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}

		return null;
	}

	@Override
	public void create(String storagePath, File file) {
		try {
			S3Writer.upload(ycrashBucket(), storagePath, file);
		} catch (Exception e) {
			s_logger.error("Failed to write: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}

	@Override
	public void create(String storagePath, InputStream is) {
		try {
			S3Writer.upload(ycrashBucket(), storagePath, is);
		} catch (Exception e) {
			s_logger.error("Failed to write: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Deletes every object under the folder.
	 */
	@Override
	public void deleteFolder(String storagePath) {
		try {
			// Keys are deleted one at a time, and a failure stops the loop, leaving the remaining
			// keys in the bucket.
			for (String key : S3Reader.listings(ycrashBucket(), storagePath)) {
				S3Reader.deleteFile(ycrashBucket(), key);
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete folder: " + storagePath + ", " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Keys of the files under the folder, at any depth.
	 */
	@Override
	public void listFilesRecursively(String storagePath, List<String> result) {
		for (String key : S3Reader.listings(ycrashBucket(), storagePath)) {
			// Folder markers ending with the separator are left out.
			if (!key.endsWith(SEP)) {
				result.add(key);
			}
		}
	}

	/**
	 * Sub folders (ending with the separator) and files directly under the folder.
	 */
	@Override
	public List<String> listFiles(String storagePath) {
		return S3Reader.listingsFirstLevel(ycrashBucket(), storagePath);
	}

	@Override
	public List<String> filterFilesByPrefix(String parentDir, String filterToken) {
		// Same as filterFiles; the token is passed to S3Reader.listingFiles unchanged.
		return filterFiles(parentDir, filterToken);
	}

	/**
	 * The smallest numeric sub folder name, 0 when there is none.
	 */
	@Override
	public int minFolderName(String storageDir) {
		try {
			List<Integer> folderNames = new ArrayList<Integer>();
			for (String listing : S3Reader.listingsFirstLevel(ycrashBucket(), storageDir)) {
				// Only folder entries count, and the last path segment must parse as an integer,
				// so one non-numeric folder name makes the whole call return 0. For example,
				// d/20/, d/7/ and d/f.txt give 7.
				if (listing.endsWith(SEP)) {
					String[] pathElements = listing.split(SEP);
					folderNames.add(Integer.parseInt(pathElements[pathElements.length - 1]));
				}
			}
			// An empty list throws NoSuchElementException, which the catch turns into 0.
			return folderNames.stream().min(Integer::compareTo).orElseThrow(NoSuchElementException::new);
		} catch (Exception e) {
			s_logger.info("Failed to get start date: " + ExceptionUtil.getDetails(e));
			return 0;
		}
	}
}
