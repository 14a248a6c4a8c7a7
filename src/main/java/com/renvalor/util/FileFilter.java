/*
 * Finds files in a directory by newest last-modified time or by a lower-case name token, and zips
 * the entries whose names contain a data-type token. It also walks back through numbered files
 * until FileUtil can decompress one. mostRecentFile does the directory scan that the token lookup
 * reuses. Most methods log failures and return null rather than throw.
 */
package com.renvalor.util;

import com.renvalor.runmetrics.entity.DataType;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileFilter {
	
	private static final Logger s_logger = LogManager.getLogger(FileFilter.class);
	/**
	 * @param inputDir
	 * @return Latest/Most recent file 
	 */
	public static File mostRecent(String inputDir){
		return mostRecentFile(inputDir, null);
	}
	
	
	/**
	 * Keeps the child with the strictly largest lastModified, so on a tie the first one listed
	 * wins. An entry reporting 0 (missing, or an I/O error) is never chosen. An empty directory
	 * yields null, and a path that is not a directory makes list() return null, so the loop throws
	 * and the catch logs it.
	 */
	public static File mostRecentFile(String inputDir, FilenameFilter filter){
		File dirPath = null; 
		try {
		    File inputDirFile = new File(inputDir);
			String[] childDirs = (filter != null)? inputDirFile.list(filter) : inputDirFile.list();
			long recentlyCreatedDirTimestamp = 0;
			for(String childDir : childDirs){
				File childFileDir = new File(inputDir + File.separator + childDir);
				if(recentlyCreatedDirTimestamp < childFileDir.lastModified()){
					recentlyCreatedDirTimestamp = childFileDir.lastModified();
					dirPath = childFileDir;
				}
			}
		} catch (Exception e) {
			s_logger.error("Failed to compute mostRecent: " + ExceptionUtil.getDetails(e));
		}
		return dirPath;
	}
	
	public static String mostRecent(String dirPath, String fileToken) {
		try {
			if (!StringUtil.isValid(dirPath) || !StringUtil.isValid(fileToken)) return null;
			File dir = new File(dirPath);
			if(!dir.exists())	return null;
			FilenameFilter nameFilter = new FilenameFilter() { 
				@Override
				public boolean accept(File dir, String name) { 
					File file = new File(dir + File.separator + name);
					if (!file.isFile())	return Boolean.FALSE;
					String lowercaseName = name.toLowerCase(); 
					// Only the file name is lowercased, so a token containing capitals never
					// matches.
					return (lowercaseName.contains(fileToken)) ? Boolean.TRUE : Boolean.FALSE; 
				}
			}; 
			File filteredFilePath = mostRecentFile(dir.getAbsolutePath(), nameFilter);
			// mostRecentFile returns null when no file matches; getAbsolutePath then throws, the
			// catch logs it, and the method returns null.
			return filteredFilePath.getAbsolutePath();
		} catch (Exception e) {
			s_logger.error("Failed to do file filtering: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}	
	
	
	/**
	 * Names of the files in the directory whose lower-case name contains the token; null when the
	 * directory does not exist.
	 */
	public static String[] filterFiles(String dirPath, String fileToken) {
		File dir = new File(dirPath);
		if (!dir.isDirectory()) return null;
		return dir.list((parent, name) -> new File(parent, name).isFile() && name.toLowerCase().contains(fileToken));
	}

	public static String compressSampeTypeFiles(String dirPath, DataType token) {
		try {
			File file = new File(dirPath);
			if(!file.exists())	return null;
			if(!file.isDirectory())	return null;
			
			FilenameFilter nameFilter = new FilenameFilter() { 
				@Override
				public boolean accept(File dir, String name) { 
					String lowercaseName = name.toLowerCase(); 
					// Unlike the filter in mostRecent, this one has no isFile check, so matching
					// subdirectories are handed to the zip as well.
					return (lowercaseName.contains(token.getText())) ? Boolean.TRUE : Boolean.FALSE; 
				} 
			};
			String[] matchingFileNames = file.list(nameFilter);

			if(matchingFileNames == null || matchingFileNames.length == 0) return null;
			
			File toCompressFiles[] = new File[matchingFileNames.length];
			int counter = 0; 
			for(String matchingFileName : matchingFileNames){
				toCompressFiles[counter++] = new File(dirPath + File.separator + matchingFileName);
			}
			
			// The archive is written into the same directory, named from the token's string form
			// plus ".zip".
			File targetFile = new File(dirPath + File.separator + token + ".zip");
			CompressUtil.zipFile(toCompressFiles, targetFile);
			return targetFile.getAbsolutePath();
		} catch (Exception e) {
			s_logger.error("Failed to compress same type files: " + ExceptionUtil.getDetails(e));
		}
		
		return null;
	}
	
	public static File validZipFile(String filePath) {
		String decompressedFolder = filePath + "-folder";
		File decompressedFile = FileUtil.decompressZipFileAlone(decompressedFolder, filePath);
		if(decompressedFile != null)	return decompressedFile;
		String previousFile = selectPreviousFile(filePath);
		// Recurses on the next lower counter until a file decompresses or no earlier file exists.
		// For example, a failure on x.3 moves to x.2, but only if x.2 exists.
		return previousFile != null ? validZipFile(previousFile) : null;
	}
	
	public static String selectPreviousFile(String filePath) {
		try {
			String filePathPrefix = StringParserUtil.ploughBeforeLastIndex(filePath, ".", 1);
			String counter = StringParserUtil.ploughFromLast(filePath, ".", 1);
			// A non-numeric counter makes valueOf throw; that is logged and null is returned,
			// which ends the recursion in validZipFile.
			int countValue = Integer.valueOf(counter);
			countValue--;
			File previousFile = new File(filePathPrefix + "." + countValue);
			// A path is returned only when the file with the decremented counter exists.
			if(previousFile.exists())	return previousFile.getAbsolutePath();
		} catch (Exception e) {
			s_logger.error("Failed to compute getPreviousFile: " + ExceptionUtil.getDetails(e));
		}
		return null;
	}	
}
