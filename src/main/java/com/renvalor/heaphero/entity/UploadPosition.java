package com.renvalor.heaphero.entity;

/**
 * Where the upload of a heap dump's files to remote storage stands.
 */
public enum UploadPosition {
	NOT_NEEDED, STARTED, COMPLETED
}
