/*
 * Maps compressed-file extensions to encoding constants, each holding one or more extensions with
 * the first as its primary one. fromType looks a name up in a lazily built map that is keyed by
 * each extension both with and without a leading dot. isFileType instead tests a file name against
 * one constant's own extensions through FileUtil.stringMacher.
 */
package com.renvalor.util;

import java.util.HashMap;
import java.util.Map;

/**
 * This enum refers different kinds of content encoding type,
 * each identified by one or more file extensions.
 */
public enum ContentEncoding {

	ZIP("zip", "application/zip"), 
	GZ("gz", "application/gzip"), 
	XZ("xz"),
	Z("z"),
	LZMA("lzma"),
	DEFLATE("deflate"),
	SNAPPY("sz"),
	LZ4("lz4"),
	ZSTD("zstd"),
	BZ2("bz2"),
	TGZ("tgz"),
	TAR_GZ("tar.gz"),
	TAR("tar");
	
	private String[] extensionTypes;
	private static Map<String, ContentEncoding> contentEncodingMap;
	
	private ContentEncoding(String... extensions) {
		this.extensionTypes = extensions;
	}
	
	public String fileExtension() {
		return extensionTypes[0];
	}

	
	public static String getSupportedEncodings() {
		StringBuilder content = new StringBuilder();
		// Every primary extension is followed by ", ", including the last one, so the result looks
		// like "zip, gz, ..., tar, ".
		for (ContentEncoding ce : ContentEncoding.values())	content.append(ce.extensionTypes[0]).append(", ");
		return content.toString();
	}
	
	public static ContentEncoding fromType(String fileType) {
		if (!StringUtil.isValid(fileType))	return null;
		// The name is lowercased before lookup, so "GZ" and ".Gz" both resolve to GZ, because the
		// map holds both "gz" and ".gz".
		String input = fileType.toLowerCase();
		Map<String, ContentEncoding> fileExtensionMap = getFileExtensionMap();
		return fileExtensionMap.get(input);
	}
	
	public boolean isFileType(String input) {
		if (!StringUtil.isValid(input)) return Boolean.FALSE;
		input = input.toLowerCase();
		for (String extensionType : extensionTypes) {
			if (FileUtil.stringMacher(input, ("." + extensionType))) return Boolean.TRUE;
		}
		return Boolean.FALSE;
	}

	private static Map<String, ContentEncoding> getFileExtensionMap() {
		// The map is built on the first lookup and then reused, so the constants' extension arrays
		// are read only once.
		if (contentEncodingMap == null) {
			contentEncodingMap = initializeFileExtensionMap();
		}
		return contentEncodingMap;
	}

	private static Map<String, ContentEncoding> initializeFileExtensionMap() {
		Map<String, ContentEncoding> map = new HashMap<>();
		for (ContentEncoding contentEncoding : ContentEncoding.values()) {
			for (String extensionType : contentEncoding.extensionTypes) {
				map.put(extensionType, contentEncoding);
				map.put("." + extensionType, contentEncoding);
			}
		}
		return map;
	}
}
