/*
 * Holds the S3 settings loaded from the storage properties file in static state shared by the
 * whole application. The static initializer loads them once, and isS3Configured caches its answer
 * in isConfigured so later calls return it without reloading. The property getters all read the
 * same loaded Properties, and s3Client builds clients from them. resetConfiguration clears both
 * fields so that the next check reloads the file.
 */
package com.renvalor.util;

import java.util.Properties;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StorageConfigurations {

    private static final Logger s_logger = LogManager.getLogger(StorageConfigurations.class);

    /**
     * Null until a load succeeds, or after a reset; each getter returns null in that case instead
     * of throwing.
     */
    public static Properties s3properties;
    public static final String PROP_BUCKET_NAME = "s3.bucketName";
    public static final String PROP_ACCESS_KEY = "s3.accessKey";
    public static final String PROP_SECRETE_KEY = "s3.secreteKey";
    public static final String BUCKET_REGION = "s3.bucket.region";
    public static final String AWS_COGNITO_IDENTITY_POOL_ID = "aws.cognito.identity.pool.id";
    public static final String PROP_ENDPOINT = "s3.endpoint";
    private static final String DEFAULT_REGION = "us-east-1";
    /**
     * Tri-state: null means not yet checked, so the next isS3Configured call loads the properties;
     * TRUE or FALSE is the cached answer.
     */
    private static Boolean isConfigured = null;

    static {
        // Runs the first check when the class loads, so the getters have properties to read even
        // if nothing calls isS3Configured first.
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
            // Once cached, even a FALSE result is returned as it is; a properties file added later
            // is only picked up after resetConfiguration.
            if (isConfigured != null) {
                return isConfigured;
            }
            s3properties = FileUtil.loadStorageProperties();
            // A missing file and blank keys both count as not configured; the bucket name, region
            // and endpoint are not checked here.
            if (s3properties == null) {
                isConfigured = Boolean.FALSE;

            } else if (StringUtil.isValid(accessKey()) && StringUtil.isValid(secreteKey())) {
                isConfigured = Boolean.TRUE;

            } else {
                isConfigured = Boolean.FALSE;
            }

        } catch (Exception e) {
            // A failed load is cached as FALSE like any other result, so it is not retried until a
            // reset.
            isConfigured = Boolean.FALSE;
            s_logger.error("Failed to computed isConfigured() : " + ExceptionUtil.getDetails(e));
        }
        return isConfigured;
    }

    public static boolean isStorageConfigured() {

        return isS3Configured();
    }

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

    /**
     * The one place S3 clients are built: storage.xml's keys and region (us-east-1 when unset). With
     * s3.endpoint set (a local S3), requests go there path-style and unchunked. Without both keys S3
     * is off and this throws.
     */
    public static AmazonS3 s3Client() {
        if (!isS3Configured()) {
            throw new IllegalStateException("S3 is not configured in " + FileUtil.STORAGE_PROPERTIES_LOCATION);
        }
        // An empty or missing region falls back to the default, e.g. no s3.bucket.region gives
        // us-east-1 for both the endpoint configuration and the plain region setting.
        String region = StringUtil.isValid(getBucketRegion()) ? getBucketRegion() : DEFAULT_REGION;
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey(), secreteKey())));
        if (StringUtil.isValid(endpoint())) {
            return builder.withEndpointConfiguration(new EndpointConfiguration(endpoint(), region))
                    .withPathStyleAccessEnabled(true).withChunkedEncodingDisabled(true).build();
        }
        return builder.withRegion(region).build();
    }

    public static String endpoint() {
        return s3properties != null ? (String) s3properties.get(PROP_ENDPOINT) : null;
    }
}
