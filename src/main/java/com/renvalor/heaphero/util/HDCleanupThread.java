/*
 * Removes the local files of one analysed dump, either on its own thread through start() or inline
 * through cleanup(). The compressed file is deleted only when its path is set.
 */
package com.renvalor.heaphero.util;

import com.renvalor.heaphero.entity.HDMetaData;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Deletes an analysed heap dump (and its compressed upload) from local disk.
 */
public class HDCleanupThread extends Thread {
	private static final Logger s_logger = LogManager.getLogger(HDCleanupThread.class);

	private final HDMetaData metaData;

	public HDCleanupThread(HDMetaData metaData) {
		this.metaData = metaData;
	}

	@Override
	public void run() {
		cleanup();
	}

	public void cleanup() {
		try {
			FileUtil.delete(metaData.getLocalFilePath());
			if (metaData.getLocalCompressedFilePath() != null) {
				FileUtil.delete(metaData.getLocalCompressedFilePath());
			}
		} catch (Exception e) {
			s_logger.error("Failed to delete " + metaData + ": " + ExceptionUtil.getDetails(e));
		}
	}
}
