/*
 * Runs on its own thread to push one upload's files to an S3 bucket and then remove the local
 * copies. The optional JSON file is uploaded and deleted first. Next, either the compressed file,
 * when one exists, or the plain local file is uploaded. The local files are deleted only when that
 * second upload reports success.
 */
package com.renvalor.util;

import com.renvalor.heaphero.entity.HDMetaData;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uploads the files described by the metadata to S3 and deletes the local copies
 */

public class S3WriterThread extends Thread{

    public static final Logger s_logger = LogManager.getLogger(S3WriterThread.class);
    private String bucketName;
    private HDMetaData metaData;

    /**
     * Creates the writer for the given bucket and metadata
     */
    public S3WriterThread(String bucketName, HDMetaData metaData) {

        this.bucketName = bucketName;
        this.metaData = metaData;
    }


    public void run() {

        execute();
    }

    public void execute() {

        try {
            String s3FilePath = null;
            // The JSON upload runs only when a local JSON path is set, and its local file is
            // deleted only if S3Writer.upload reports success; its outcome does not affect the
            // later steps.
            if (metaData.getLocalJSONFilePath() != null
                    && S3Writer.upload(bucketName, metaData.getS3JSONFilePath(), new File(metaData.getLocalJSONFilePath()))) {
                UserErrorUtil.s_logger.info("uploaded to S3 completed: " + metaData.getLocalJSONFilePath());
                FileUtil.delete(metaData.getLocalJSONFilePath());
            }
            boolean uploaded;
            // The compressed path wins when set, so the uncompressed file is not uploaded in that
            // case; without a compressed path the local file path is used directly.
            if (metaData.getLocalCompressedFilePath() != null) {
                uploaded = S3Writer.upload(bucketName, metaData.getS3CompressedFilePath(), new File(metaData.getLocalCompressedFilePath()));
                UserErrorUtil.s_logger.info("uploaded to S3 completed: " + metaData.getLocalCompressedFilePath());
            } else {
                uploaded = S3Writer.upload(bucketName, metaData.getS3FilePath(), new File(metaData.getLocalFilePath()));
                UserErrorUtil.s_logger.info("uploaded to S3 completed: " + metaData.getLocalFilePath());
            }
            //starting deletion of file
            if (uploaded && metaData.getLocalCompressedFilePath() != null) {

                FileUtil.delete(metaData.getLocalCompressedFilePath());
                s_logger.info("Deleted : " + metaData.getLocalCompressedFilePath());
            }

            // This also runs after a compressed upload, so both local copies are removed once the
            // compressed one reached S3.
            if (uploaded && metaData.getLocalFilePath() != null) {

                FileUtil.delete(metaData.getLocalFilePath());
                s_logger.info("Deleted : " + metaData.getLocalFilePath());
            }

        } catch (Exception e) {
            // Any exception stops the remaining uploads and deletions; it is logged and not
            // rethrown, so files not yet handled stay on disk.
            s_logger.error("Failed to upload & delete: " + ExceptionUtil.getDetails(e));
        }
    }
}
