/*
 * Declares an incident storage back end: path basics, existence checks, reading and writing, and
 * leaf-directory listings, some of them limited by date.
 */
package com.renvalor.ycrash.storage;

import java.util.Calendar;
import java.util.List;

/**
 * Storage of the incident directories: local disk (LocalDiskStorage) or S3 (AWSS3Storage).
 */
public interface StorageMan {

	String rootDir();

	String separator();

	String defaultOU();

	boolean doesExist(String filePath);

	List<String> read(String storagePath);

	void create(String storagePath, List<String> content);

	void getLeafDirectories(String parentDir, List<String> allDirs);

	/**
	 * Matching directories are added to the caller's dirPaths list.
	 */
	void getLeafDirectoriesAfterDate(String parentDir, List<String> dirPaths, Calendar startDate);

	void getLeafDirectoriesBeforeDate(String parentDir, List<String> dirPaths, Calendar endDate);

	void getLeafDirectoriesSameMonth(String parentDir, List<String> dirPaths, Calendar startDate, Calendar endDate);
}
