/*
 * Implements the storage operations against Amazon S3 through S3Reader. The two methods that reach
 * S3, doesExist and read, both use the fixed ycrashdumps bucket, and keys under it use "/" with
 * "ycrash" as the root name. A failed read is logged and returned as null, so callers treat it the
 * same as having no content. The directory-listing overrides leave the caller's list unchanged,
 * and defaultOU returns null.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.S3Reader;

import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AWSS3Storage extends BaseStorageMan {
    private static final Logger s_logger = LogManager.getLogger(AWSS3Storage.class);
    /**
     * Bucket used by every S3 call in this class; callers pass the object key as the storage path.
     */
    public final static String DEFAULT_BUCKET_NAME = "ycrashdumps";
    public final static String SEP = "/";
    public final static String ROOT_DIR = "ycrash";

    @Override
    public String separator() {
        return SEP;
    }

    @Override
    public String rootDir() {
        return ROOT_DIR;
    }

    @Override
    public boolean doesExist(String filePath) {
        return S3Reader.doesObjectExist(DEFAULT_BUCKET_NAME, filePath);
    }

    @Override
    public void getLeafDirectories(String parentDir, List<String> allDirs) {
    }

    @Override
    public void getLeafDirectoriesAfterDate(String parentDir, List<String> dirPaths, Calendar startDate) {

    }

    @Override
    public void getLeafDirectoriesBeforeDate(String parentDir, List<String> dirPaths, Calendar endDate) {

    }

    @Override
    public void getLeafDirectoriesSameMonth(String parentDir, List<String> dirPaths, Calendar startDate, Calendar endDate) {

    }

    @Override
    public String defaultOU() {
        return null;
    }

    @Override
    public List<String> read(String storagePath) {
        try {
            // Any exception from the S3 read is caught below, so callers get null instead and must
            // check for it.
            return S3Reader.readS3FileContents(DEFAULT_BUCKET_NAME, storagePath);
        } catch (Exception e) {
            s_logger.error("Failed to read: " + storagePath +", "+ ExceptionUtil.getDetails(e));
        }
        return null;
    }

    @Override
    public void create(String storagePath, List<String> content) {
        try {
            StringBuilder builder = new StringBuilder();
            for(String oneLine : content) {
                builder.append(oneLine).append("\n");
            }
        } catch (Exception e) {
            s_logger.error("Failed to read: " + storagePath +", "+ ExceptionUtil.getDetails(e));
        }
    }
}
