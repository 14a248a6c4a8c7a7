/*
 * Declares the operations a storage back end offers over path strings: reading, writing,
 * appending, deleting, listing and filtering files and folders. It also supplies the separator and
 * the root directories those paths are built from. Callers such as StoreMan join path parts with
 * separator() rather than a fixed character.
 */
package com.renvalor.ycrash.storage;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * A store of incident and monitoring files: local disk (LocalDiskHandler) or S3 (AWSS3Handler).
 */
public interface StorageHandler {

	String separator();

	String ycRootDir();

	String m3RootDir();

	String defaultOU();

	boolean doesFileExist(String filePath);

	boolean doesFolderExist(String folderPath);

	List<String> read(String storagePath);

	InputStream getStream(String storagePath);

	void create(String storagePath, List<String> content);

	void create(String storagePath, File file);

	void create(String storagePath, InputStream is);

	void createOrAppend(String storagePath, List<String> content);

	void delete(String storagePath);

	void deleteFolder(String storagePath);

	/**
	 * Fills the caller's list instead of returning one, as listFilesRecursively also does.
	 */
	void getLeafDirectories(String parentDir, List<String> allDirs);

	void listFilesRecursively(String storagePath, List<String> result);

	List<String> listFiles(String storagePath);

	List<String> filterFiles(String parentDir, String filterToken);

	List<String> filterFilesByPrefix(String parentDir, String filterToken);

	int minFolderName(String storageDir);
}
