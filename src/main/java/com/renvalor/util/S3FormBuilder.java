/*
 * Prepares the fields of a browser form that posts a file straight to S3. build() writes a JSON
 * policy limiting bucket, key prefix, ACL, redirect and size, base64-encodes it, and signs it with
 * HMAC-SHA1 using the configured secret. Getters then expose the policy, signature, access key,
 * target key and form action URL. Subclasses supply the success redirect and the default bucket,
 * and static helpers compose date-based keys with a "${filename}" placeholder that S3Util also
 * uses. Policy, signature and upload path stay null until build has run.
 */
package com.renvalor.util;

import java.util.Base64;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import com.renvalor.entity.Org;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class S3FormBuilder {

	private static final Logger s_logger = LogManager.getLogger(S3FormBuilder.class);

	private String policyDocument;
	private String signature;
	private String uploadFilePath;
	/**
	 * Static fields are initialized when the class loads, before any instance exists, so this copy
	 * already holds the configured access key.
	 */
	private String AWSAccessKey = AWS_ACCESS_KEY;

	public static String RENVALOR_BUCKET_NAME = "renvalor.com";
	public static String FILE_NAME_STR = "${filename}";
	public static String AWS_ACCESS_KEY = StorageConfigurations.accessKey();
	public static String AWS_SECRET_KEY = StorageConfigurations.secreteKey();

	public abstract String getSuccessURL(HttpServletRequest request);
	public abstract String getDefaultBucketName();

	/**
	 * A configured bucket name wins. Otherwise the subclass default is used, with "-" and the
	 * client appended when enterprise-hosted: default "d" and client "c1" give "d-c1". Any
	 * exception during lookup falls back to the plain default.
	 */
	public String getBucketName() {
		
		try {
			if ( StringUtil.isValid(StorageConfigurations.bucketName()) ) {
				return StorageConfigurations.bucketName();
			} else {
				if ( AppOffering.isEnterpriseHosted() ) {
					return getDefaultBucketName() + "-" + AppOffering.getEnterpriseHostClient();	
				} else {
					return getDefaultBucketName();
				}	
			}
		} catch (Exception e) {
			return getDefaultBucketName();
		}
	}

	/**
	 * Bucket of the app's API uploads: a configured bucket name wins, else the app's name in lower
	 * case + "dumps-api" (e.g. "gceasydumps-api"), with "-" and the client name for enterprise-hosted
	 * installs. The org (may be null) does not change the bucket.
	 */
	public static String getBucketName(App app, Org org) {
		String defaultBucketName = app.toString().toLowerCase() + "dumps-api";
		try {
			if ( StringUtil.isValid(StorageConfigurations.bucketName()) ) {
				return StorageConfigurations.bucketName();
			}
			return AppOffering.isEnterpriseHosted() ? defaultBucketName + "-" + AppOffering.getEnterpriseHostClient() : defaultBucketName;
		} catch (Exception e) {
			return defaultBucketName;
		}
	}

	/**
	 * The policy must be built before the signature, because the signature is computed over it. If
	 * either step throws, the error is only logged and the form fields stay null.
	 */
	public void build(HttpServletRequest request) {
		try {
			buildPolicyDocument(request);
			buildSignature();
		} catch (Exception e) {
			s_logger.error("Severe error. MAJOR PROBLEM. Form will not be submitted: " + ExceptionUtil.getDetails(e));
		}
	}
	public static String FILE_DELIMITER = "--";
	public static String S3_ARCHIVED_DIR = "archived";
	public static String S3_LICENSE_DIR = "license";
	public static String S3_SHARED_DIR = "shared";
	public static int FILE_DELIMITER_LEN = FILE_DELIMITER.length();
	private static String EXPIRATION_DATE = "2026-01-01T00:00:00Z";
	public static long PUBLIC_CONTENT_SIZE = 62914560; //60MB
	public static long PRO_CONTENT_SIZE = 314572800; //300MB
	public static long ENTERPRISE_CONTENT_SIZE = 107374182400L; //100GB
	public static String ENTERPRISE_CONTENT_SIZE_TEXT = "100GB";
	private static String UPLOAD_DIR = "<<UPLOAD_DIR>>";
	private static String SUCCESS_URL = "<<SUCCESS_URL>>";
	
	public static final String FT_CONTENT_SIZE_EXCEED_PUBLIC = "Apologies. We are offering this as a free service. Your file size is too large. We recommend:<br/>" +
			"1. Break down the file in to smaller files and upload once again<br/>" +
			"2. Please purchase <a href=\"ft-pricing.jsp\"><u>Enterprise Edition</u></a> for 10x faster, secure and unlimited file size uploads";
	
	public static final String FT_CONTENT_SIZE_EXCEED_ENTERPRISE = 
			"Your file size greater than " + ENTERPRISE_CONTENT_SIZE_TEXT + ". We recommend:<br/>" +
			"1. Break down the file in to smaller files and upload once again<br/>" +
			"2. Reach out to team@company.example, if you would like file limit size to be increased.";
	
	/**
	 * Chosen once at class load from the offering; it does not change per request.
	 */
	public static final String FT_CONTENT_SIZE_EXCEED = (AppOffering.isEnterprise() || AppOffering.isEnterpriseHosted()) ? FT_CONTENT_SIZE_EXCEED_ENTERPRISE : FT_CONTENT_SIZE_EXCEED_PUBLIC;
	private String testUploadDir;

	/**
	 * Gives "license/<encoded enterprise>/<year>-<MM>-<day>/". Calendar.MONTH counts from 0, hence
	 * the +1 and zero padding, while the day is not padded: month index 1 and day 5 become "02"
	 * and "5".
	 */
	public static String getLicenseDir(String enterprise, Calendar cal) {
		String monthStr = "";
		int month = cal.get(Calendar.MONTH) + 1;
		if ( month < 10) {
			monthStr = "0" + month; 
		} else {
			monthStr = String.valueOf(month); 
		}
		return S3_LICENSE_DIR 
				+ "/"
				+ CodecUtil.base64Encode(enterprise)
				+ "/"
				+ cal.get(Calendar.YEAR) 
				+ "-" 
				+ monthStr 
				+ "-"
				+ cal.get(Calendar.DATE)
				+ "/";
	}

	/**
	 * Same date rule as getLicenseDir but slash-separated under "archived":
	 * "archived/<year>/<MM>/<day>/".
	 */
	public static String getUploadDir(Calendar cal) {
		String monthStr = "";
		int month = cal.get(Calendar.MONTH) + 1;
		if ( month < 10) {
			monthStr = "0" + month; 
		} else {
			monthStr = String.valueOf(month); 
		}
		return S3_ARCHIVED_DIR 
				+ "/"
				+ cal.get(Calendar.YEAR) 
				+ "/" 
				+ monthStr 
				+ "/"
				+ cal.get(Calendar.DATE)
				+ "/";
	}

	public static String getUploadFilePath(Calendar cal, String fileSuffix) {
		return getUploadFilePath(cal, getUploadDir(cal), fileSuffix);
	}
	
	/**
	 * Example: dir "archived/<year>/02/5/" with suffix "9-5-30" gives
	 * "archived/<year>/02/5/--${filename}--9-5-30". Without a valid suffix the key ends with "--".
	 */
	public static String getUploadFilePath(Calendar cal, String uploadDir, String fileSuffix) {
		
		String uploadFilePath = uploadDir 
				+ FILE_DELIMITER
				+ FILE_NAME_STR
				+ FILE_DELIMITER;
		if ( StringUtil.isValid(fileSuffix) ) {
			return uploadFilePath + fileSuffix;
		} else {
			return uploadFilePath;
		}
	}

	public long permittedUploadSize(HttpServletRequest request) {
		return AppOffering.permittedUploadSize(request);
	}

	/**
	 * When a test upload dir is set, it becomes the key prefix and uploadFilePath is left
	 * unchanged. Otherwise the suffix is the unpadded hour-minute-second, such as "9-5-30".
	 */
	private void buildPolicyDocument(HttpServletRequest request) throws Exception {

		String uploadDir = testMethodGetUploadDir();
		if ( !StringUtil.isValid(uploadDir) ) {
			Calendar cal = Calendar.getInstance();
			String fileSuffix = cal.get(Calendar.HOUR_OF_DAY) + "-" + cal.get(Calendar.MINUTE) + "-" + cal.get(Calendar.SECOND);
			uploadDir = getUploadDir(cal);
			uploadFilePath = getUploadFilePath(cal, uploadDir, fileSuffix);
		}		

		long contentSize = AppOffering.permittedUploadSize(request);
		// S3 accepts only keys starting with uploadDir, a private ACL, this redirect and a size
		// between 0 and the offering's permitted bytes.
		policyDocument =
				"{\"expiration\": \"" + EXPIRATION_DATE + "\","
						+ "  \"conditions\": ["
						+ "    {\"bucket\": \""+ getBucketName() + "\"},"
						+ "    [\"starts-with\", \"$key\", \"" + uploadDir + "\"],"
						+ "    {\"acl\": \"private\"},"
						+ "    {\"success_action_redirect\": \"" + getSuccessURL(request) + "\"},"
						+ "    [\"content-length-range\", 0, " + contentSize + "]"
						+ "  ]"
						+ "}";

		// This base64 string is both the policy form value and the exact bytes that buildSignature
		// signs.
		policyDocument = (Base64.getEncoder().encodeToString(policyDocument.getBytes("UTF-8")).replaceAll("\n","").replaceAll("\r","") );
	}


	/**
	 * signature = base64(HMAC-SHA1(secret key, base64 policy)); called before buildPolicyDocument,
	 * it throws on the null policy.
	 */
	private void buildSignature() throws Exception {
		Mac hmac = Mac.getInstance("HmacSHA1");
		hmac.init(new SecretKeySpec(AWS_SECRET_KEY.getBytes("UTF-8"), "HmacSHA1"));
		signature = (Base64.getEncoder().encodeToString(hmac.doFinal(policyDocument.getBytes("UTF-8")))).replaceAll("\n", "");
	}

	/**
	 * Where the browser posts the form: the storage.xml endpoint path-style (a local S3), else the
	 * bucket's S3 host.
	 */
	public String getFormActionURL() {
		String endpoint = StorageConfigurations.endpoint();
		return StringUtil.isValid(endpoint) ? endpoint + "/" + getBucketName() + "/" : "https://" + getBucketName() + ".s3.amazonaws.com/";
	}

	public String getPolicyDocument() {
		return policyDocument;
	}

	public String getSignature() {
		return signature;
	}

	public String getAWSAccessKey() {
		return AWSAccessKey;
	}

	public String getUploadFilePath() {
		return uploadFilePath;
	}
	
	/**
	 * Lets callers fix the key prefix so buildPolicyDocument skips the clock-based path.
	 */
	public String testMethodGetUploadDir() {
		return testUploadDir;
	 }
	
	public void testMethodSetUploadDir(String testUploadDir) {
		this.testUploadDir = testUploadDir;
	}
}
