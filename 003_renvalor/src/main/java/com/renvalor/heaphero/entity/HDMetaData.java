package com.renvalor.heaphero.entity;

import com.renvalor.util.S3Util;

/**
 * Holds where one uploaded heap dump lives, both locally and in S3, in its raw, JSON and
 * compressed forms, plus the name it was uploaded under.
 */
public class HDMetaData {

	private String localFilePath;// hprof file
	private String localJSONFilePath;// JSON representation of hprof file
	private String localCompressedFilePath;// compressed hprof file

	private String s3FilePath;// hprof file
	private String s3JSONFilePath;// JSON representation of hprof file
	private String s3CompressedFilePath;// compressed hprof file

	private String originalFileName;// original name of the uploaded file

	public HDMetaData() {
	}

	/**
	 * Sets only the local raw and compressed paths, the raw S3 path and the original name. The
	 * JSON paths and the compressed S3 path stay null.
	 */
	public HDMetaData(String compressedFilePath, String filePath, String s3FilePath, String oFileName) {
		this.localCompressedFilePath = compressedFilePath;
		this.s3FilePath = s3FilePath;
		this.localFilePath = filePath;
		this.originalFileName = oFileName;
	}

	/**
	 * Sets no S3 path. computeS3Paths can derive them later from the local paths.
	 */
	public HDMetaData(String compressedFilePath, String filePath, String oFileName) {
		this.localCompressedFilePath = compressedFilePath;
		this.localFilePath = filePath;
		this.originalFileName = oFileName;
	}

	public HDMetaData(String filePath, String oFileName) {
		this.localFilePath = filePath;
		this.originalFileName = oFileName;
	}

	/**
	 * Returns the raw local path when no compressed path is set. Returns null only when both are
	 * null.
	 */
	public String localShareFilePath() {
		// Prefer the compressed file, if available.
		return (this.localCompressedFilePath != null) ? this.localCompressedFilePath : this.localFilePath;
	}

	/**
	 * Computes the S3 paths from the local paths
	 */
	public void computeS3Paths() {
		// Every S3 path comes from its local counterpart, so set the local paths first. This
		// overwrites any S3 path given to a constructor or set earlier.
		this.s3FilePath = S3Util.buildS3FilePath(this.localFilePath);
		this.s3JSONFilePath = S3Util.buildS3FilePath(this.localJSONFilePath);
		this.s3CompressedFilePath = S3Util.buildS3FilePath(this.localCompressedFilePath);
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("HDMetaData [localFilePath=").append(this.localFilePath).append(", localJSONFilePath=")
				.append(this.localJSONFilePath).append(", localCompressedFilePath=").append(this.localCompressedFilePath)
				.append(", s3FilePath=").append(this.s3FilePath).append(", s3JSONFilePath=").append(this.s3JSONFilePath)
				.append(", s3CompressedFilePath=").append(this.s3CompressedFilePath).append(", originalFileName=")
				.append(this.originalFileName).append("]");
		return b.toString();
	}

	public String getLocalCompressedFilePath() {
		return this.localCompressedFilePath;
	}

	public void setLocalCompressedFilePath(String compressedFilePath) {
		this.localCompressedFilePath = compressedFilePath;
	}

	public String getS3FilePath() {
		return this.s3FilePath;
	}

	public void setS3FilePath(String s3FilePath) {
		this.s3FilePath = s3FilePath;
	}

	public String getLocalFilePath() {
		return this.localFilePath;
	}

	public void setLocalFilePath(String filePath) {
		this.localFilePath = filePath;
	}

	public String getOriginalFileName() {
		return this.originalFileName;
	}

	public void setOriginalFileName(String oFileName) {
		this.originalFileName = oFileName;
	}

	public String getS3JSONFilePath() {
		return this.s3JSONFilePath;
	}

	public void setS3JSONFilePath(String s3jsonFilePath) {
		this.s3JSONFilePath = s3jsonFilePath;
	}

	public String getLocalJSONFilePath() {
		return this.localJSONFilePath;
	}

	public void setLocalJSONFilePath(String localJSONFilePath) {
		this.localJSONFilePath = localJSONFilePath;
	}

	public String getS3CompressedFilePath() {
		return this.s3CompressedFilePath;
	}

	public void setS3CompressedFilePath(String s3CompressedFilePath) {
		this.s3CompressedFilePath = s3CompressedFilePath;
	}
}
