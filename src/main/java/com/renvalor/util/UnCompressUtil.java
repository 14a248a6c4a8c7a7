/*
 * Classifies an uploaded file name as a compressed format that cannot be opened, a file type that
 * is rejected, or a compressed format that can be unpacked. Each check returns false for a name
 * StringUtil.isValid rejects. The unsupported checks search for a marker anywhere in the name, and
 * the supported check defers to the FileUtil format tests.
 */
package com.renvalor.util;

import java.util.ArrayList;
import java.util.List;

public class UnCompressUtil {

    /**
     * Every marker ends in '-', so a name only matches when the extension is followed by a dash,
     * e.g. "dump.7z-1" matches while "dump.7z" does not.
     */
    public static List<String> unsupportedCompressedFormats = new ArrayList<String>();
    public static List<String> unsupportedFormats ;
    public static final String UNSUPPORTED_FORMATS = ".hprof";
    static {
        unsupportedCompressedFormats.add(".mar-");
        unsupportedCompressedFormats.add(".lz-");
        unsupportedCompressedFormats.add(".lzo-");
        unsupportedCompressedFormats.add(".apk-");
        unsupportedCompressedFormats.add(".7z-");
        unsupportedCompressedFormats.add(".tlz-");

        unsupportedFormats = new ArrayList<String>();
        unsupportedFormats.add(".hprof-");
    }

    public static boolean isUnsupportedCompressedFormat(String fileName) {

        if ( !StringUtil.isValid(fileName) ) {
            return Boolean.FALSE;
        }

        for( String compressedFormat : unsupportedCompressedFormats ) {
            // indexOf finds the marker anywhere, not only at the end, and the first hit returns
            // TRUE, which is unboxed to the boolean result.
            if (fileName.indexOf(compressedFormat) != -1) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    public static boolean isUnSupportedFormat(String fileName) {

        if ( !StringUtil.isValid(fileName) ) {
            return Boolean.FALSE;
        }

        for( String unSupportedFormat : unsupportedFormats ) {
            if (fileName.indexOf(unSupportedFormat) != -1) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    public static boolean isSupportedCompressedFormat(String fileName) {

        if ( !StringUtil.isValid(fileName) ) {
            return Boolean.FALSE;
        }

       // True as soon as any one FileUtil format check matches; evaluation stops at the first true
       // test.
       return FileUtil.isZipFile(fileName) || FileUtil.isGZFile(fileName) || FileUtil.isXZFile(fileName) || FileUtil.isLZMAFile(fileName)
               || FileUtil.isDEFLATEFile(fileName) || FileUtil.isSnappyFile(fileName) || FileUtil.isLz4File(fileName) || FileUtil.isZstandardFile(fileName)
               || FileUtil.isBZip2File(fileName) || FileUtil.isZFile(fileName) || FileUtil.isTGZFile(fileName);
    }
}
