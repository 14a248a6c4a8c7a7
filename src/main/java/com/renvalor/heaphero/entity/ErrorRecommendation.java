/*
 * Turns a heap dump parse or open failure, given as an ErrorHandler constant, into an ordered list
 * of advice texts taken from this enum's constants, and can render that list as an HTML fragment.
 * getRecommendation picks constants for each error case, and some picks depend on the dump's file
 * name suffix, on whether the metadata carries a content encoding, or on the enterprise offering.
 * Each text passes through getRcommendation, which strips the HTML markup unless the metadata is
 * flagged as a web request. buildRecommendations sets that flag on the metadata before asking for
 * the list, so its output keeps the markup.
 */
package com.renvalor.heaphero.entity;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.StringUtil;
import com.renvalor.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum ErrorRecommendation {
    /**
     * Each constant holds one advice text written as an HTML fragment; whether the tags survive is
     * decided per call by getRcommendation, not per constant.
     */
    INVALID_HEAPDUMP_FILE("<strong>Invalid Heap Dump File:</strong> Please ensure that the file you are attempting to analyze is a valid heap dump file. "
    + "It's common for engineers to accidentally upload thread dump or core dump files instead of heap dump files. "
    + "Additionally, please check that the heap dump file is not corrupted or incomplete, "
    + "which can happen during creation or transfer between devices. "
    + "To generate a heap dump file, please refer to the options provided <a class=\"font-color-primary font-bold font-underline\" href=\"https://blog.example/capture-heap-dumps/\" target=\"_blank\">here</a>."),
    ANDROID_HEAPDUMP_FILE("<strong>Android Heap Dump File:</strong> If you have captured a heap dump from the Android app then try converting it to standard HPROF format. "
                            + "You can use <strong>hprof-conv</strong> tool that is located in <strong>AndroidSDK/tools/hprof-conv</strong>. "
                            + "The <strong>hprof-conv</strong> might be located under <strong>AndroidSDK/platform-tools/</strong> in some bundles."),
    UNSUPPORTED_JVM("<strong>Unsupported JVM version:</strong> It is possible that the tool doesn't support the profiling agent that is used to generate heap dump. "
    + "To generate a heap dump file, please refer to the options provided <a class=\"font-color-primary font-bold font-underline\" href=\"https://blog.example/capture-heap-dumps/\" target=\"_blank\">here</a>."),
    HEAPDUMP_FILE_EXTENSION("<strong>Heap dump File Extension:</strong> Check the file extension of the heap dump file you are trying to analyze. "
                            + "If it's standard HPROF format, it should have the extension <strong>.hprof</strong>. "
                            + "If it does not, you may need to rename the file with the correct extension. "
                            + "Here are some extensions that we support: .hprof, .bin, .out"),
    INVALID_IBM_HEAPDUMP_FILE("<strong>Invalid IBM Heap Dump File:</strong> If you have captured a heap dump file from IBM JVMs then make sure the file has the extension <strong>.phd</strong>. "
                            + "If it does not, you may need to rename the file with the <strong>.phd</strong> extension."),
    UNSUPPORTED_DOUBLE_COMPRESSION("<strong>Unsupported or Double Compression:</strong> If you are uploading compressed heap dump files "
                            + "such as .zip, .gz, .tar etc..., please ensure that the file is not compressed with nested folders. "
                            + "Additionally, make sure that the heap dump file has not been compressed more than once, as we don't support multi-compression formats."),
    /**
     * Offered only for ERROR_OPENING_HEAPDUMP on the enterprise offering; the text sizes -Xmx at
     * twice the dump size, so a 10 GB dump needs -Xmx20g.
     */
    INCREASE_MEMORY("<strong>Increase Memory:</strong> If you are using our Enterprise Edition, make sure sufficient memory is allocated to the tool. "
                        + "Try changing the value of the -Xmx argument in launch-yc-server.sh to a minimum of 2x your heap dump file size. "
    + "For example, if your heap dump file size is 10 GB then you will need to configure minimum -Xmx20g.");

    /**
     * Used only by buildRecommendations, to log a failure before it returns null.
     */
    private static final Logger s_logger = LogManager.getLogger(ErrorRecommendation.class);
    private String recommendation;

    private ErrorRecommendation(String recommendation) {
	this.recommendation = recommendation;
    }

    public String getRecommendation() {
	return recommendation;
    }

    /**
     * Keeps the markup when metadata is null or flagged as a web request, and otherwise returns
     * TextUtil.removeHTML of the text for plain-text consumers.
     */
    private static String getRcommendation(String rec, HDMetaData metadata) {
	if (metadata != null && !metadata.isWebRequest()) {
	    return TextUtil.removeHTML(rec);
	}

	return rec;
    }

    /**
     * Builds a new list on every call, and its order is the order the advice is shown in; error
     * codes not named in any case fall to default and get an empty list. A null errorHandler makes
     * the switch throw NullPointerException.
     */
    public static List<String> getRecommendation(ErrorHandler errorHandler, HDMetaData metadata) {
	List<String> recommendations = new ArrayList<>();
	switch (errorHandler) {
	    case UNKNOWN_HPROF_VERSION:
	    case INVALID_HPROF_HEADER:
	    case UNABLE_TO_READ:
		recommendations.add(getRcommendation(INVALID_HEAPDUMP_FILE.getRecommendation(), metadata));
		recommendations.add(getRcommendation(ANDROID_HEAPDUMP_FILE.getRecommendation(), metadata));
		recommendations.add(getRcommendation(UNSUPPORTED_JVM.getRecommendation(), metadata));
		break;

	    case NOT_HPROF_VERSION:
	    case NOT_HPROF_VERSION_CHANGED_EXTN_PHD:
	    case HEAPDUMP_NOT_FOUND:
		recommendations.add(getRcommendation(INVALID_HEAPDUMP_FILE.getRecommendation(), metadata));

		// With null metadata the name is null, which fails both suffix checks below, so both the
		// extension tip and the IBM tip are added.
		String fileName = (metadata != null ? metadata.getHDFileName() : null);
		// A name cannot end in both .hprof and .phd, so at least one of these two tips is always
		// added; for "dump.hprof" only the IBM tip is.
		if(!isHPROFFile(fileName)) {
		    recommendations.add(getRcommendation(HEAPDUMP_FILE_EXTENSION.getRecommendation(), metadata));
		}

		if(!isPHDFile(fileName)) {
		    recommendations.add(getRcommendation(INVALID_IBM_HEAPDUMP_FILE.getRecommendation(), metadata));
		}

		// A non-null content encoding is the only sign of a compressed upload checked here.
		if(metadata != null && metadata.getContentEncoding() != null) {
		    recommendations.add(getRcommendation(UNSUPPORTED_DOUBLE_COMPRESSION.getRecommendation(), metadata));
		}

		break;

	    case ERROR_PARSING_JAVACORE:
	    case NOT_JAVACORE:
		recommendations.add(getRcommendation(INVALID_HEAPDUMP_FILE.getRecommendation(), metadata));
		recommendations.add(getRcommendation(ANDROID_HEAPDUMP_FILE.getRecommendation(), metadata));
		break;

	    case ERROR_OPENING_HEAPDUMP:
		recommendations.add(getRcommendation(INVALID_HEAPDUMP_FILE.getRecommendation(), metadata));

		// This is the only case that adds the memory tip, and only on the enterprise offering.
		if(AppOffering.isEnterprise()) {
		    recommendations.add(getRcommendation(INCREASE_MEMORY.getRecommendation(), metadata));
		}

		if(metadata != null && metadata.getContentEncoding() != null) {
		    recommendations.add(getRcommendation(UNSUPPORTED_DOUBLE_COMPRESSION.getRecommendation(), metadata));
		}

		String fName = (metadata != null ? metadata.getHDFileName() : null);
		if(!isHPROFFile(fName)) {
		    recommendations.add(getRcommendation(HEAPDUMP_FILE_EXTENSION.getRecommendation(), metadata));
		}

		if(!isPHDFile(fName)) {
		    recommendations.add(getRcommendation(INVALID_IBM_HEAPDUMP_FILE.getRecommendation(), metadata));
		}

		break;

	    case ERROR_PARSING_ANDROID_DUMP:
		recommendations.add(getRcommendation(ANDROID_HEAPDUMP_FILE.getRecommendation(), metadata));
		recommendations.add(getRcommendation(INVALID_HEAPDUMP_FILE.getRecommendation(), metadata));

		if(metadata != null && metadata.getContentEncoding() != null) {
		    recommendations.add(getRcommendation(UNSUPPORTED_DOUBLE_COMPRESSION.getRecommendation(), metadata));
		}

		break;

	    case ERROR_PARSING_IBM_DUMP:
	    case ERROR_PARSING_PHD_DUMP:
	    case BAD_HEADER:
	    case BAD_HEADER_NEW:
		// The IBM tip comes first here, ahead of the generic invalid-file tip, and is skipped when
		// the name already ends in .phd.
		String name = (metadata != null ? metadata.getHDFileName() : null);
		if(!isPHDFile(name)) {
		    recommendations.add(getRcommendation(INVALID_IBM_HEAPDUMP_FILE.getRecommendation(), metadata));
		}

		recommendations.add(getRcommendation(INVALID_HEAPDUMP_FILE.getRecommendation(), metadata));

		if(metadata != null && metadata.getContentEncoding() != null) {
		    recommendations.add(getRcommendation(UNSUPPORTED_DOUBLE_COMPRESSION.getRecommendation(), metadata));
		}

		break;

	    default:
		break;
	}

	return recommendations;
    }

    /**
     * Returns null instead of throwing when anything fails, for example with null metadata or a
     * null error, since both are dereferenced inside the try.
     */
    public static String buildRecommendations(HDMetaData metadata, ErrorHandler error) {
	try {
	    // The flag stays set on the caller's metadata after this call, so later getRecommendation
	    // calls with the same object also keep the markup.
	    metadata.setWebRequest(Boolean.TRUE);

	    List<String> recommendations = getRecommendation(error, metadata);

	    StringBuilder sb = new StringBuilder();
	    // The list element is always opened and closed, so an error with no advice still yields
	    // the heading and an empty list.
	    sb.append("<p class=\"desc\"><strong>").append(error.getMessage()).append("</strong></p>").append("<ul class=\"list-group list-group-flush numbered-list desc\">");


	    for(String r : recommendations) {
		sb.append("<li class=\"numbered-item\">").append(r).append("</li>");
	    }

	    sb.append("</ul>");

	    // The support-contact paragraph appears only when at least one piece of advice was listed.
	    if(recommendations.size() > 0) {
		sb.append("<p class=\"desc\">").append("If none of these solutions work for you, please contact our technical support team at <a class=\"font-color-primary font-bold font-underline\" href=\"mailto:example@example.com\" target=\"_blank\">example@example.com</a> with the details of the error you received. We'll be happy to assist you with this issue.").append("</p>");
	    }

	    return sb.toString();
	}
	catch(Exception e) {
	    s_logger.error("Failed to build HTML content for message and recommendations - " + ExceptionUtil.getDetails(e));
	}

	return null;
    }

    private static boolean isHPROFFile(String fileName) {
	if(StringUtil.isValid(fileName)) {
	    // The match is case-sensitive, so "dump.HPROF" counts as not HPROF; null or names
	    // StringUtil.isValid rejects also give false.
	    if(fileName.endsWith(".hprof")) {
		return Boolean.TRUE;
	    }
	}

	return Boolean.FALSE;
    }

    private static boolean isPHDFile(String fileName) {
	if(StringUtil.isValid(fileName)) {
	    if(fileName.endsWith(".phd")) {
		return Boolean.TRUE;
	    }
	}

	return Boolean.FALSE;
    }
}
