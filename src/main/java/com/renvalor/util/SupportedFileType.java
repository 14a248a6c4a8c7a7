package com.renvalor.util;

/**
 * Plain (not compressed) file types that uploads may hold, by file extension; the compressed ones
 * are in ContentEncoding.
 */
public enum SupportedFileType {

	TXT("txt"),
	LOG("log"),
	OUT("out");

	private String extension;

	private SupportedFileType(String extension) {
		this.extension = extension;
	}

	public static String getSupportedEncodings() {
		StringBuilder content = new StringBuilder();
		for (SupportedFileType type : SupportedFileType.values())	content.append(type.extension).append(", ");
		return content.toString();
	}

	public static SupportedFileType fromType(String fileType) {
		if (!StringUtil.isValid(fileType))	return null;
		for (SupportedFileType type : SupportedFileType.values()) {
			if (type.extension.equalsIgnoreCase(fileType)) return type;
		}
		return null;
	}
}
