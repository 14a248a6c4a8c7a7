package com.renvalor.util;

/**
 * Compressed formats that are known but not supported (cf. UnCompressUtil).
 */
public enum ContentEncodingUnsupported {

	LZ("lz"),
	LZO("lzo"),
	TLZ("tlz"),
	SEVEN_Z("7z"),
	RAR("rar"),
	MAR("mar"),
	APK("apk");

	private String extension;

	private ContentEncodingUnsupported(String extension) {
		this.extension = extension;
	}

	/**
	 * "rar" or ".rar" (any case) gives RAR; null when the type is not one of these.
	 */
	public static ContentEncodingUnsupported fromType(String fileType) {
		if (!StringUtil.isValid(fileType)) return null;
		String input = fileType.trim().toLowerCase();
		for (ContentEncodingUnsupported ce : values()) {
			if (input.equals(ce.extension) || input.equals("." + ce.extension)) return ce;
		}
		return null;
	}
}
