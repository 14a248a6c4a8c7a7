/*
 * Abstract base that StorageMan implementations extend; it adds no behavior itself.
 */
package com.renvalor.ycrash.storage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class BaseStorageMan implements StorageMan {
	private static final Logger s_logger = LogManager.getLogger(BaseStorageMan.class);
}
