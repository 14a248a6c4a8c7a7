/*
 * Converts and formats memory sizes between byte, kilobyte, megabyte, gigabyte and terabyte units,
 * using steps of 1024. Text such as '512m' is parsed by extractValueBytes into a value and a
 * Format. Conversions between units pass through a double byte count from convertToBytes before
 * dividing into the target unit. The toString variants pick a unit with preferedFormat and print
 * at most two fraction digits. All methods are static and keep no state.
 */
package com.renvalor.diamondgc.reporter;

import com.renvalor.diamondgc.entity.JVMHeapStats;
import com.renvalor.util.StringUtil;

import java.text.DecimalFormat;

/**
 * Given the size of heap in KB and preferred format, this class return size of heap
 * in that format.
 *
 */
public class BytesFormatter {
    public static final String NOT_AVAILABLE = "n/a";

    /**
     * The enum constant names are lowercase, so their toString output, such as 'kb' or 'mb',
     * becomes the unit text in the formatted strings below.
     */
    public static enum Format {
        b, kb, mb, gb, tb;

        /**
         * Accepts either the single letter or the letter followed by B, in any case. Text that
         * fails StringUtil.isValid, or is unrecognised, yields null rather than an exception.
         */
        public static Format fromString(String text) {
            if (!StringUtil.isValid(text)) return null;
            if (text.equalsIgnoreCase("B")) return b;
            if (text.equalsIgnoreCase("K") ||
                    text.equalsIgnoreCase("KB")) return kb;
            if (text.equalsIgnoreCase("M") ||
                        text.equalsIgnoreCase("MB")) return mb;
            if (text.equalsIgnoreCase("G") ||
                        text.equalsIgnoreCase("GB")) return gb;
            if (text.equalsIgnoreCase("T") ||
                    text.equalsIgnoreCase("TB")) return tb;

            return null;
        }
    }
    public static ValueBytes extractValueBytes(String text) {
        if (!StringUtil.isValid(text)) {
            return null;
        }
        // Suffixes are tested in a fixed order after trimming, and the number passed along equals
        // the length of the matched suffix. For example, '512m' matches M with 1 and '2GB' matches
        // GB with 2. A bare trailing B is checked last, after KB, MB, GB and TB. Text with none of
        // these suffixes returns null.
        text = text.trim();
        //If it falls under yyy.xxxKB
        if (text.endsWith("K") || text.endsWith("k")) {
            return ValueBytes.buildValueBytes(text, 1, Format.kb);
        }
        else if (text.endsWith("KB") || text.endsWith("kb")) {
            return ValueBytes.buildValueBytes(text, 2, Format.kb);
        }
        else if (text.endsWith("M") || text.endsWith("m")) {
            return ValueBytes.buildValueBytes(text, 1, Format.mb);
        }
        else if (text.endsWith("MB") || text.endsWith("mb")) {
            return ValueBytes.buildValueBytes(text, 2, Format.mb);
        }
        else if (text.endsWith("G") || text.endsWith("g")) {
            return ValueBytes.buildValueBytes(text, 1, Format.gb);
        }
        else if (text.endsWith("GB") || text.endsWith("gb")) {
            return ValueBytes.buildValueBytes(text, 2, Format.gb);
        }
        else if (text.endsWith("T") || text.endsWith("t")) {
            return ValueBytes.buildValueBytes(text, 1, Format.tb);
        }
        else if (text.endsWith("TB") || text.endsWith("tb")) {
            return ValueBytes.buildValueBytes(text, 2, Format.tb);
        }
        else if (text.endsWith("B") || text.endsWith("b")) {
            return ValueBytes.buildValueBytes(text, 1, Format.b);
        }

        return null;
    }

    public static Format preferedFormat(JVMHeapStats heapStats) {
        // Without stats the default is kb. A nonzero young generation size takes precedence over
        // the overall size.
        if (heapStats == null) return Format.kb;

        if (heapStats.getYoungGenSize() != 0) {
            return preferedFormat(heapStats.getYoungGenSize());
        }
        return preferedFormat(heapStats.getOverallSize());
    }

    public static Format preferedFormat(float heapSizeInKB) {
        // The thresholds step by 1024. 512 KB stays kb, while 2,097,152 KB is 2048 MB, so it moves
        // on to 2 GB and returns gb. Anything at or above 1024 GB is tb.
        if (heapSizeInKB == 0) return Format.kb;

        Format format = Format.kb;
        if (heapSizeInKB < 1024) return format;

        float heapSizeInMB = heapSizeInKB / 1024;
        if (heapSizeInMB < 1024) return Format.mb;

        float heapSizeInGB = heapSizeInMB / 1024;
        if (heapSizeInGB < 1024) return Format.gb;

        return Format.tb;
    }

    public static Format preferedFormatInputInBytes(float heapSizeInBytes) {
        // Values under 1024 stay in bytes; larger ones are divided once and passed to the KB
        // version. For example, 1345 bytes becomes about 1.31 KB, which gives kb.
        if (heapSizeInBytes == 0) return Format.b;

        Format format = Format.b;
        if (heapSizeInBytes < 1024) return format;

        float heapSizeInKB = heapSizeInBytes / 1024;

        return preferedFormat(heapSizeInKB);
    }

    public static double convertToBytes(float heapSize, Format currentFormat) {
        // A null format returns the value unscaled, as if it were already in bytes.
        if (currentFormat == null) return heapSize;

        // Going through Float.toString keeps the float's shortest decimal text, so 0.1f becomes
        // 0.1 rather than 0.10000000149.
        double doubleHeapSize = Double.parseDouble((new Float(heapSize)).toString());

        switch(currentFormat) {
            case b:
                return doubleHeapSize;
            case kb:
                return doubleHeapSize * 1024;
            case mb:
                return doubleHeapSize * 1024 * 1024;
            case gb:
                return doubleHeapSize * 1024 * 1024 * 1024;
            case tb:
                return doubleHeapSize * 1024 * 1024 * 1024 * 1024;
            default:
                return heapSize;
        }
    }

    public static double convertToBytes(String memorySize) {
        if (!StringUtil.isValid(memorySize)) return 0;
        ValueBytes vb = extractValueBytes(memorySize);
        if(vb == null) {
            // Text with no unit suffix is read as a plain byte count, so '512' means 512 bytes.
            // Non-numeric text here makes Float.parseFloat throw NumberFormatException.
            vb = new ValueBytes(Float.parseFloat(memorySize), Format.b);
        }
        return convertToBytes(vb.getValue(), vb.getFormat());
    }

    /**
     * Divides a kilobyte count down to the target unit in float; for example, 1536 KB in mb is
     * 1.5. A null format returns the input unchanged.
     */
    public static float convertTo(long heapSizeInKB, Format format) {
        if (format == null) return heapSizeInKB;
        switch(format){
            case b:
                return 0;
            case kb:
                return heapSizeInKB;
            case mb:
                return (float)(heapSizeInKB)/1024;
            case gb:
                return (float)(heapSizeInKB)/(1024*1024);
            case tb:
                return (float)(heapSizeInKB)/(1024*1024*1024);
            default:
                return 0;
        }
    }

    /**
     * Same division as the long overload, for fractional kilobyte inputs.
     */
    public static float convertTo(float heapSizeInKB, Format format) {
        if (format == null) return heapSizeInKB;
        switch(format){
            case b:
                return 0;
            case kb:
                return heapSizeInKB;
            case mb:
                return (float)(heapSizeInKB)/1024;
            case gb:
                return (float)(heapSizeInKB)/(1024*1024);
            case tb:
                return (float)(heapSizeInKB)/(1024*1024*1024);
            default:
                return 0;
        }
    }

    public static float convertToKB(String heapSize, Format currentFormat) {
        // Long.valueOf accepts only whole-number text, so '1.5' throws NumberFormatException.
        return convertTo(Long.valueOf(heapSize), currentFormat, Format.kb);
    }

    public static float convertToKB(float heapSize, Format currentFormat) {
        return convertTo(heapSize, currentFormat, Format.kb);
    }

    public static float convertTo(float heapSize, Format currentFormat, Format preferredFormat) {
        if(currentFormat == null || preferredFormat == null) return heapSize;

        // Converting through bytes lets any pair of units share one switch. For example, 1.5 gb to
        // mb is 1.5 × 2^30 bytes divided by 2^20, giving 1536.
        double heapSizeInBytes = convertToBytes(heapSize, currentFormat);

        switch(preferredFormat){
            case b:
                return (float) heapSizeInBytes;
            case kb:
                return (float) heapSizeInBytes / 1024;
            case mb:
                return (float) heapSizeInBytes / (1024 * 1024);
            case gb:
                return (float) heapSizeInBytes / (1024 * 1024 * 1024);
            case tb:
                // The divisor is split because 1024 to the fourth power overflows int arithmetic,
                // while 1024 cubed still fits.
                return (float) heapSizeInBytes / (1024 * 1024 * 1024) / 1024;
            default:
                return 0;
        }
    }

    public static String toStringNoSuffix(long heapSizeInKB, Format format) {
        float formatHeapSize = convertTo(heapSizeInKB, format);

        DecimalFormat df = new DecimalFormat();
        // A DecimalFormat built this way follows the default locale's grouping and decimal marks,
        // so 2048.5 may print as '2,048.5'.
        df.setMaximumFractionDigits(2);

        return df.format(formatHeapSize);
    }

    public static String toString(long heapSizeInKB, Format format) {
        float formatHeapSize = convertTo(heapSizeInKB, format);

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);

        // The unit is appended with no space, so 1536 KB in mb gives '1.5mb'. The one-argument
        // toString inserts a space instead.
        return new StringBuilder(df.format(formatHeapSize))
                .append(format)
                .toString();
    }

    public static String toStringInputInBytes(long objectSize, Format format) {
        float formatHeapSize = convertTo(objectSize, Format.b, format);

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);

        return new StringBuilder(df.format(formatHeapSize))
                .append(format)
                .toString();
    }

    public static String toStringInputInBytes(long objectSize) {
        try {
            // Zero maps to 'n/a', and any exception during conversion is also reported as 'n/a'
            // instead of propagating.
            if (objectSize == 0) return NOT_AVAILABLE;
        /*
         * This utility convert and print object size in number of bytes in most suitable format example :
         *  1345 B , 56.8 KB , 122 MB
         */
            Format preferredFormat = BytesFormatter.preferedFormatInputInBytes(objectSize);
            return BytesFormatter.toStringInputInBytes(objectSize, preferredFormat);
        } catch (Exception e) {
            return NOT_AVAILABLE;
        }
    }

    public static String toString(long heapSizeInKB) {
        if (heapSizeInKB == 0) return NOT_AVAILABLE;

        // For example, 1536 KB picks mb and prints '1.5 mb'.
        Format preferedFormat = preferedFormat(heapSizeInKB);
        float formatHeapSize = convertTo(heapSizeInKB, preferedFormat);

        DecimalFormat df = new DecimalFormat();
        df.setMaximumFractionDigits(2);

        return new StringBuilder(df.format(formatHeapSize))
                .append(" ")
                .append((preferedFormat != null) ? preferedFormat : "")
                .toString();
    }

    /**
     * If the isNormalized is true it will return the value in B whereas if its false it will return the
     * value in the most suitable format (KB/MB/GB or TB)
     */
    public static String toString(long heapSizeInKB, boolean isNormalizedFormat) {
        if (heapSizeInKB == 0) return NOT_AVAILABLE;

        // The normalized form is the raw double from String.valueOf, so 2 KB becomes '2048.0',
        // with no unit and no rounding.
        if (isNormalizedFormat) {
            double inBytes = convertToBytes(heapSizeInKB, Format.kb);
            return String.valueOf(inBytes);
        }

        return toString(heapSizeInKB);
    }
}
