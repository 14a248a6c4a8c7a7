package com.renvalor.entity;

/**
 * Whether a file is kept on local disk after its analysis.
 */
public enum LocalStoragePosition {
	SAVE, DELETE
}
