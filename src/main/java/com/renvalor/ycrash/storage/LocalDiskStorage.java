/*
 * Stores yCrash data on the local file system under the directory that FileUtil.getYcrashDir
 * returns. Leaf-directory listing walks the tree recursively and records every directory that has
 * no subdirectories as an absolute path. The date-filtered variants then parse each path with
 * StorageUtil.generateWWW and keep it according to its day-of-month field. Reads and writes
 * delegate to FileUtil. The listing, read and create methods catch and log exceptions, so a
 * failure shows up as a null result or an unchanged or partly filled list, not as a thrown error.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.ycrash.entity.storage.WhereWhenWho;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalDiskStorage extends BaseStorageMan {
    private static final Logger s_logger = LogManager.getLogger(LocalDiskStorage.class);

    @Override
    public String defaultOU() {
        // Org units are the directories directly under the root. listFiles returns null when the
        // root is missing or unreadable, which yields "" here, while a root with no qualifying
        // directory yields null below. The first match in listFiles order wins, and that order is
        // not sorted.
        File ycrashDir = new File(rootDir());
        File []childFiles = ycrashDir.listFiles();
        if(childFiles == null) {
            return "";
        }
        for(File childFile : childFiles) {
            // the "entity" directory is not an org unit
            if(childFile.isDirectory() && ! childFile.getName().equals("entity")) {
                return childFile.getName();
            }
        }
        return null;
    }

    @Override
    public void getLeafDirectories(String parentDirString, List<String> allDirs) {
        try {
            List<File> allDirsInFileFormat = new ArrayList<File>();
            // Collects File objects through the static recursive overload, then appends their
            // absolute paths after whatever allDirs already holds.
            getLeafDirectories(new File(parentDirString), allDirsInFileFormat);
            for(File file : allDirsInFileFormat) {
                allDirs.add(file.getAbsolutePath());
            }
        } catch (Exception e) {
            s_logger.error("Failed to get Leaf Directories: " + parentDirString +", "+ ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void getLeafDirectoriesSameMonth(String parentDir, List<String> dirPaths, Calendar startDate, Calendar endDate) {
        try {
            // Leaf paths are appended to dirPaths itself, so any entries the caller put there
            // beforehand are filtered along with them.
            getLeafDirectories(parentDir, dirPaths);
            List<String> filteredDirPaths = new ArrayList<String>(dirPaths.size());
            // keep directories whose day lies between the start day and the end day
            for(String storagePath : dirPaths) {
                // Paths that generateWWW cannot split into the seven layout fields, or whose day
                // field is not numeric, are dropped.
                WhereWhenWho elements = StorageUtil.generateWWW(storagePath);
                if(elements == null) {
                    continue;
                }
                int day;
                try {
                    day = Integer.valueOf(elements.dd);
                } catch (NumberFormatException nfe) {
                    continue;
                }

                // Only day-of-month is compared, so both bounds must lie in the month of
                // parentDir. For example, start day 5 and end day 12 keep a day field of "07" (7)
                // and drop "15".
                if(day >= startDate.get(Calendar.DAY_OF_MONTH) &&
                   day <= endDate.get(Calendar.DAY_OF_MONTH)) {
                    filteredDirPaths.add(storagePath);
                }
            }
            // Note: dirPaths is modified in place for the caller
            dirPaths.clear();
            dirPaths.addAll(filteredDirPaths);
        } catch (Exception e) {
            s_logger.error("Failed to get Leaf Directories: " + parentDir +", "+ ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void getLeafDirectoriesAfterDate(String parentDir, List<String> dirPaths, Calendar startDate) {
        try {
            getLeafDirectories(parentDir, dirPaths);
            List<String> filteredDirPaths = new ArrayList<String>(dirPaths.size());
            // keep directories on or after the start day
            for(String storagePath : dirPaths) {
                WhereWhenWho elements = StorageUtil.generateWWW(storagePath);
                if(elements == null) {
                    continue;
                }
                int startDay;
                try {
                    startDay = Integer.valueOf(elements.dd);
                } catch (NumberFormatException nfe) {
                    continue;
                }

                // Inclusive bound with no month or year check. A start day of 10 keeps day fields
                // "10" through "31" and drops "09".
                if(startDay >= startDate.get(Calendar.DAY_OF_MONTH)) {
                    filteredDirPaths.add(storagePath);
                }
            }
            // Note: dirPaths is modified in place for the caller
            dirPaths.clear();
            dirPaths.addAll(filteredDirPaths);
        } catch (Exception e) {
            s_logger.error("Failed to get Leaf Directories: " + parentDir +", "+ ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public void getLeafDirectoriesBeforeDate(String parentDir, List<String> dirPaths, Calendar endDate) {
        try {
            getLeafDirectories(parentDir, dirPaths);
            List<String> filteredDirPaths = new ArrayList<String>(dirPaths.size());
            // keep directories on or before the end day
            for(String storagePath : dirPaths) {
                WhereWhenWho elements = StorageUtil.generateWWW(storagePath);
                if(elements == null) {
                    continue;
                }
                int endDay;
                try {
                    endDay = Integer.valueOf(elements.dd);
                } catch (NumberFormatException nfe) {
                    continue;
                }

                // Inclusive bound: an end day of 10 keeps day fields "01" through "10" and drops
                // "11".
                if(endDay <= endDate.get(Calendar.DAY_OF_MONTH)) {
                    filteredDirPaths.add(storagePath);
                }
            }
            // Note: dirPaths is modified in place for the caller
            dirPaths.clear();
            dirPaths.addAll(filteredDirPaths);
        } catch (Exception e) {
            s_logger.error("Failed to get Leaf Directories: " + parentDir +", "+ ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Depth-first walk that records a leaf before visiting its children. Because a leaf's children
     * are all files, the recursion ends there. A parentDir that is not a directory, or whose
     * listing fails, adds nothing.
     */
    public static void getLeafDirectories(File parentDir, List<File> allDirs) {
        if(parentDir.isDirectory()) {
            if(isLeafDirectory(parentDir)) {
                allDirs.add(parentDir);
            }
            File []childFiles = parentDir.listFiles();
            if(childFiles == null) {
                return;
            }
            for(File childFile : childFiles) {
                getLeafDirectories(childFile, allDirs);
            }
        }
    }

    /**
     * A directory is a leaf directory when none of its children is a directory.
     */
    private static boolean isLeafDirectory(File parentDir) {
        File []childFiles = parentDir.listFiles();
        // An unreadable directory counts as non-leaf and is never reported. An empty directory
        // falls through the loop and counts as a leaf.
        if(childFiles == null) {
            return Boolean.FALSE;
        }
        for(File childFile : childFiles) {
            if(childFile.isDirectory()) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public List<String> read(String storagePath) {
        try {
            // Null from the catch below reaches StorageUtil.readMetaData and readNotes, which
            // return null in turn.
            return FileUtil.readFileContents(storagePath);
        } catch (Exception e) {
            s_logger.error("Failed to read: " + storagePath +", "+ ExceptionUtil.getDetails(e));
        }
        return null;
    }

    @Override
    public void create(String storagePath, List<String> content) {
        try {
            // A write failure is only logged, so callers cannot tell whether the file was written.
            FileUtil.writeReport(storagePath, content);
        } catch (Exception e) {
            s_logger.error("Failed to read: " + storagePath +", "+ ExceptionUtil.getDetails(e));
        }
    }

    @Override
    public String separator() {
        // Platform separator, for example a backslash on Windows, which StorageUtil.generateWWW
        // has to handle when it splits paths by regex.
        return File.separator;
    }

    @Override
    public String rootDir() {
        return FileUtil.getYcrashDir();
    }

    @Override
    public boolean doesExist(String filePath) {
        return (new File(filePath)).exists();
    }
}
