/*
 * Moves files between S3 and local disk. archiveS3File copies an object into a dated local archive
 * folder, and the two upload overloads put a File or a stream into a bucket through the client
 * from StorageConfigurations. Each method logs failures and returns null or false instead of
 * throwing.
 */
package com.renvalor.util;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3Writer {

	private static final Logger s_logger = LogManager.getLogger(S3Writer.class);
	
	/**
	 * Downloads the object into "<archive dir>/<year>-<month>-<day>/" with unpadded month and day,
	 * for example "-2-5", named from the key's trailing part. Returns the local File, or null on
	 * failure.
	 */
	public static File archiveS3File(String s3FilePath, String bucketName) {
		
		try {
			Calendar cal = Calendar.getInstance();	
			String subDirectory = cal.get(Calendar.YEAR) + "-" + (cal.get(Calendar.MONTH) + 1) + "-" + cal.get(Calendar.DATE);
			String archiveDir = FileUtil.getArchivedDir() + File.separatorChar + subDirectory + File.separatorChar;
			// Created first so the FileOutputStream below can open the file.
			FileUtil.createDirectory(archiveDir);
			String archivedFilePath = archiveDir + StringParserUtil.ploughFromLast(s3FilePath, "/", 1);
			File archivedFile = new File(archivedFilePath);
			
			// try-with-resources closes the S3 stream and the file even when the copy fails.
			try( S3ObjectInputStream s3InputStream = S3Reader.getS3InputStream(bucketName, s3FilePath);
					FileOutputStream fos = new FileOutputStream(archivedFile); ) {
				byte[] read_buf = new byte[1024];
				int read_len = 0;
				// Copies up to 1024 bytes per pass until read signals the end of the stream.
				while ((read_len = s3InputStream.read(read_buf)) > 0) {
					fos.write(read_buf, 0, read_len);
				}
			} 	
			
			return archivedFile;
		} catch (Exception e) {
				s_logger.error("Failed to move the file to archived folder" + ExceptionUtil.getDetails(e));
		}
		return null;
	}
	

	/**
	 * The SDK takes the content length from the File. Returns true once putObject completes
	 * without throwing.
	 */
	public static boolean upload(String bucketName, String s3FilePath, File file) {
		
		try {
			
			AmazonS3 s3client = StorageConfigurations.s3Client();
			
			//For now, keep the contents private
			s3client.putObject(new PutObjectRequest(bucketName, s3FilePath, file));
			
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to upload the file to S3: " + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
	
	
	/**
	 * The caller keeps ownership of the stream; it is not closed here.
	 */
	public static boolean upload(String bucketName, String s3FilePath, InputStream is) {
		
		try {
			
			//Get the content length.
			Long contentLength = Long.valueOf(is.available());
			ObjectMetadata metadata = new ObjectMetadata();
			// With no length in the metadata the SDK would buffer the whole stream to measure it;
			// here the length comes from available().
			metadata.setContentLength(contentLength);
			
			AmazonS3 s3client = StorageConfigurations.s3Client();
			s3client.putObject(new PutObjectRequest(bucketName, s3FilePath, is, metadata));
			
			return Boolean.TRUE;
		} catch (Exception e) {
			s_logger.error("Failed to upload the file to S3: " + ExceptionUtil.getDetails(e));
		}
		
		return Boolean.FALSE;
	}
	
}
