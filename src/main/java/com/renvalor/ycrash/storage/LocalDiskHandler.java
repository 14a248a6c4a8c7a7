/*
 * Implements StorageHandler on the local file system as one shared instance, passing most reads,
 * writes and deletes to FileUtil and logging failures rather than throwing them. Paths are plain
 * strings joined with the platform separator. Beyond file access it picks a default OU from the
 * licensee name or the first matching folder under the root directory. It also finds leaf
 * directories recursively, turns filtered file names into full paths, and finds the smallest
 * numeric subfolder name.
 */
package com.renvalor.ycrash.storage;

import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileFilter;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.ycrash.api.YCRemoteCaptureServlet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalDiskHandler implements StorageHandler {

  private static final Logger s_logger = LogManager.getLogger(LocalDiskHandler.class);
  public static final String ENTITY = "entity";
  public static final String Date = "Date:";
  /**
   * Created eagerly at class load; the constructor is private, so getInstance is the only access.
   */
  private static LocalDiskHandler s_singleton = new LocalDiskHandler();
  public static final String YC_PUBLIC = "yc-public";
  public static final String NULL = "null";
  public static final String HYPHEN = "-";

  private LocalDiskHandler(){
  }

  public static LocalDiskHandler getInstance(){
    return s_singleton;
  }

  @Override
  public String defaultOU(){
    // A valid licensee name takes priority. Otherwise the first child folder of the root not named
    // entity, null (any case) or yc-public is used, in whatever order listFiles returns. If none
    // matches, the licensee value is returned as is.
    String licenseFileOU =  YCRemoteCaptureServlet.getLicenseeName();
    if(StringUtil.isValid(licenseFileOU)) {
      return licenseFileOU;
    }
    File ycrashDir = new File(ycRootDir());
    for(File childFile:ycrashDir.listFiles()){
      if(childFile.isDirectory() && !childFile.getName().equals(ENTITY) && !childFile.getName().equalsIgnoreCase(NULL) && !childFile.getName().equals(YC_PUBLIC)){
        return childFile.getName();
      }
    }
    return licenseFileOU;
  }

  @Override
  public void getLeafDirectories(String parentDirString, List<String> allDirs){
    try {
      List<File> allDirsInFileFormat = new ArrayList<File>();
      // Collects File objects recursively, then converts them to absolute paths. A failure is
      // logged and leaves allDirs with whatever was added before it.
      getLeafDirectories(new File(parentDirString), allDirsInFileFormat);
      for(File file:allDirsInFileFormat){
        allDirs.add(file.getAbsolutePath());
      }
    } catch(Exception e){
      s_logger.error("Failed to get Leaf Directories: "+parentDirString+", "+ExceptionUtil.getDetails(e));
    }
  }

  protected static void getLeafDirectories(File parentDir, List<File> allDirs){
    if(parentDir.isDirectory()){
      if(isLeafDirectory(parentDir)){
        allDirs.add(parentDir);
      }
    } else {
      return;
    }
    // Recursion goes on into children even after a directory is added, so a leaf can hold further
    // leaves. For example, a folder holding an hd folder is added, and the hd folder is visited
    // too.
    for(File childFile:parentDir.listFiles()){
      getLeafDirectories(childFile, allDirs);
    }
  }

  private static boolean isLeafDirectory(File parentDir){
    // Children are checked in listFiles order. A child whose path ends in hd or logs makes this a
    // leaf at once, while a subdirectory met before such a child makes it not a leaf. A folder
    // with only files, or with no children, is a leaf.
    for(File childFile:parentDir.listFiles()){
      if (childFile.getAbsolutePath().endsWith("hd") || childFile.getAbsolutePath().endsWith("logs")){
        return Boolean.TRUE;
      }
      if(childFile.isDirectory()){
        return Boolean.FALSE;
      }
    }
    return Boolean.TRUE;
  }

  @Override
  public List<String> read(String storagePath){
    try {
      // A missing file is logged and gives null rather than an empty list, so null means either
      // absent or unreadable.
      if(!(new File(storagePath)).exists()){
        s_logger.error(storagePath + " doesn't exist!");
        return null;
      }
      return FileUtil.readFileContents(storagePath);
    } catch(Exception e){
      s_logger.error("Failed to read: "+storagePath+", "+ExceptionUtil.getDetails(e));
      return null;
    }
  }

  @Override
  public InputStream getStream(String storagePath){
    try {
      File file = new File(storagePath);
      if(!file.exists()){
        s_logger.error(storagePath + " doesn't exist!");
        return null;
      }
      // The stream is returned open, so the caller is responsible for closing it.
      return new FileInputStream(file);
    } catch(Exception e){
      s_logger.error("Failed to get inputstream: "+storagePath+", "+ExceptionUtil.getDetails(e));
      return null;
    }
  }

  @Override
  public void create(String storagePath, List<String> content){
    try {
      FileUtil.writeReport(storagePath, content);
    } catch(Exception e){
      s_logger.error("Failed to read: "+storagePath+", "+ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void create(String storagePath, File file) {
    try {
      FileUtil.write(storagePath, file);
    } catch (Exception e) {
      s_logger.error("Failed to wrrite: "+storagePath+", "+ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public void create(String storagePath, InputStream is) {
    try {
      FileUtil.write(storagePath, is);
    } catch (Exception e) {
      s_logger.error("Failed to write: "+storagePath+", "+ExceptionUtil.getDetails(e));
    }
  }

  @Override
  public String separator() {
    return File.separator;
  }

  @Override
  public String ycRootDir(){
    return FileUtil.getYcrashDir();
  }
  @Override
  public String m3RootDir(){
    return FileUtil.getM3Dir();
  }

  @Override
  public boolean doesFileExist(String filePath){
    return new File(filePath).exists();
  }

  @Override
  public boolean doesFolderExist(String folderPath){
    // Files and folders are checked the same way, so this is also true when a plain file sits at
    // the path.
    return doesFileExist(folderPath);
  }

  @Override
  public void createOrAppend(String storagePath, List<String> content){
    FileUtil.writeOrAppend(storagePath, content);
  }

  // Delete a file or folder.
  @Override
  public void delete(String storagePath) {
    FileUtil.delete(storagePath);
  }

  @Override
  public void listFilesRecursively(String storagePath, List<String> result) {
    FileUtil.listFilesRecursively(storagePath, result);
  }
  @Override
  public List<String> filterFiles(String parentDir, String filterToken) {
    String[] fileNames= FileFilter.filterFiles(parentDir, filterToken);
    if(fileNames == null) return null;
    //Make sure the parent dir string should end with separator.
    parentDir = parentDir.endsWith(separator()) ? parentDir : parentDir + separator();
    List<String> completeFilePaths = new ArrayList<String>(fileNames.length);
    for(String fileName: fileNames) {
      completeFilePaths.add(parentDir + fileName);
    }
    return completeFilePaths;
  }

  @Override
  public List<String> filterFilesByPrefix(String parentDir, String filterToken){
    return  filterFiles(parentDir, filterToken);
  }

  @Override
  public List<String> listFiles(String storagePath) {
    return null;
  }

  @Override
  public void deleteFolder(String storagePath) {
    delete(storagePath);
  }

  @Override
  public int minFolderName(String storageDir) {
    try{
      List<Integer> folderNames = new ArrayList<>();
      File directory = new File(storageDir);
      // Each subfolder name is parsed as an integer, so folders 3, 7 and 12 give 3 rather than the
      // lexically smallest 12. A non-numeric name, no subfolders or a missing directory is logged
      // and gives 0.
      File[] subdirectories = directory.listFiles(File::isDirectory);
      Arrays.stream(subdirectories).forEach(subdirectory -> folderNames.add(Integer.parseInt(subdirectory.getName())));
      return folderNames.stream().min(Integer::compareTo).orElseThrow(NoSuchElementException::new);
    } catch(Exception e){
      s_logger.info("Failed to get start date: "+ExceptionUtil.getDetails(e));
      return 0;
    }
  }
}
