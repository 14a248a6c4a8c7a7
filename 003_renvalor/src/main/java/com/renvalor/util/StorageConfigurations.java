package com.renvalor.util;

import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageConfigurations {

    private static final Logger s_logger = LogManager.getLogger(StorageConfigurations.class);

    public static Properties s3properties;
    public static final String PROP_BUCKET_NAME = "s3.bucketName";
    public static final String PROP_ACCESS_KEY = "s3.accessKey";
    public static final String PROP_SECRETE_KEY = "s3.secreteKey";
    public static final String BUCKET_REGION = "s3.bucket.region";
    public static final String AWS_COGNITO_IDENTITY_POOL_ID = "aws.cognito.identity.pool.id";
    /**
     * Null means not yet computed. Once set, the cached answer is returned until
     * resetConfiguration clears it.
     */
    private static Boolean isConfigured = null;

    static {
        // Loads the properties when the class is first initialized.
        isS3Configured();
    }

    /**
     * Clears the cached S3 configuration so that it is loaded again on the next check
     */
    protected static void resetConfiguration() {

        isConfigured = null;
        s3properties = null;
    }

    /**
     * Loads the storage properties once and caches whether both the access key and the secret key are set
     */
    public static boolean isS3Configured() {

        try {
            if (isConfigured != null) {
                return isConfigured;
            }
            // Bucket name, region and identity pool id are not needed for a true result. Only the
            // two keys must be valid.
            s3properties = FileUtil.loadStorageProperties();
            if (s3properties == null) {
                isConfigured = Boolean.FALSE;

            } else if (StringUtil.isValid(accessKey()) && StringUtil.isValid(secreteKey())) {
                isConfigured = Boolean.TRUE;

            } else {
                isConfigured = Boolean.FALSE;
            }

        } catch (Exception e) {
            // A failure is cached as false too, so loading is not retried until a reset.
            isConfigured = Boolean.FALSE;
            s_logger.error("Failed to computed isConfigured() : " + ExceptionUtil.getDetails(e));
        }
        return isConfigured;
    }

    public static boolean isStorageConfigured() {

        return isS3Configured();
    }

    /**
     * All getters return null until the properties have been loaded.
     */
    public static String bucketName() {

        return s3properties != null ? (String) s3properties.get(PROP_BUCKET_NAME) : null;
    }

    public static String accessKey() {

        return s3properties != null ? (String) s3properties.get(PROP_ACCESS_KEY) : null;
    }

    public static String secreteKey() {

        return s3properties != null ? (String) s3properties.get(PROP_SECRETE_KEY) : null;
    }
    public static String getBucketRegion() {
        return s3properties != null ? (String) s3properties.get(BUCKET_REGION) : null;
    }
    public static String getAWSIdentityPoolId() {

        return s3properties != null ? (String) s3properties.get(AWS_COGNITO_IDENTITY_POOL_ID) : null;
    }
}
