package com.renvalor.entity;

/**
 * Whether a file is uploaded to remote storage after its analysis.
 */
public enum RemoteStoragePosition {
	UPLOAD, NO_UPLOAD
}
