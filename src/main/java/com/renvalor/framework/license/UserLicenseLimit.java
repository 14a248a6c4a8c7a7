/*
 * Names the license models and picks the one in force. On first use, getUserLicenseType reads a
 * feature string from the license manager, parses it into a model and caches it in a static field.
 * accept then passes each request to the node-locked or concurrent check, or admits it outright
 * when the model is unlimited. Parsing a concurrent model also hands it to ConcurrentLicense,
 * which holds its session limit.
 */
package com.renvalor.framework.license;

import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;
import com.websina.license.LicenseManager;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum UserLicenseLimit {
    
    NODE_LOCKED, CONCURRENT, UNLIMITED ;
    
    private static final Logger s_logger = LogManager.getLogger(UserLicenseLimit.class);

    public static final String SALES_CONTACT = "If you would like to upgrade your license, please contact "
            + "<a href=\"mailto:sales@vendor.example\"><u class=\"hh_link\">sales@vendor.example.</u></a> Thanks.";
    
    /**
     * Stored on the enum constant itself, so setting it changes the count seen by every holder of
     * that constant.
     */
    private long count;
    
    protected static UserLicenseLimit s_userLicenseType ;
    
    /**
     * Access failures from the model checks are rethrown; any other exception is logged, and the
     * request is admitted.
     */
    public static boolean accept(HttpServletRequest request) throws IllegalAccessException {
        try {
            UserLicenseLimit type = getUserLicenseType();
            switch (type) {
            case UNLIMITED:
                return Boolean.TRUE;
            case NODE_LOCKED:
                NodeLockedLicense.accept(request);
                break;
            case CONCURRENT:
                ConcurrentLicense.accept(request);
                break;
            default:
                break;
            }
        } catch (IllegalAccessException e) {
            throw e;
        } catch (Exception e) {
            s_logger.error("Failed to handle accept(): " + ExceptionUtil.getDetails(e));
        }

        return Boolean.TRUE;
    }

    
    /**
     * Returns null instead of throwing for unknown or null text; the match is exact and
     * case-sensitive.
     */
    public static UserLicenseLimit fromText(String text) {
        try {
            return UserLicenseLimit.valueOf(text);
        } catch (Exception e) {
            s_logger.error("Failed to find UserLicenseLimitType from text: " + ExceptionUtil.getDetails(e));
        }
        return null;

    }

    public static UserLicenseLimit build(String type, long count) {
        // Unlike fromText, valueOf throws IllegalArgumentException for an unknown name.
        UserLicenseLimit licenseType = UserLicenseLimit.valueOf(type);
        licenseType.setCount(count);
        return licenseType;
    }
    
    public static UserLicenseLimit getUserLicenseType() {
        // The license manager is read only when no type is cached, so setUserLicenseType(null)
        // makes the next call read it again.
        if( s_userLicenseType == null) {
            s_userLicenseType = initLicenseLimitTypes();
        }
        return s_userLicenseType;
    }
    
    static void setUserLicenseType(UserLicenseLimit userLicenseType) {
        s_userLicenseType = userLicenseType;
    }
    
    protected static UserLicenseLimit initLicenseLimitTypes() {
        String feature = LicenseManager.getInstance().getFeature( AppOffering.FEATURE_1);
        return initLicenseLimitTypes(feature);
    }

    /**
     * The first token of the form NAME=count whose name is a constant wins. For " NODE_LOCKED=1,
     * CONCURRENT=5" the trimmed first token gives NODE_LOCKED with count 1. For
     * "foo=2,CONCURRENT=5" it gives CONCURRENT with count 5. Tokens with no value after the = are
     * skipped, and when no token matches the result is UNLIMITED.
     */
    protected static synchronized UserLicenseLimit initLicenseLimitTypes(String feature) {
        try {
            String[] tokens = feature.split(",");
            // split never returns null; it returns an empty array only for a string made of commas
            // alone.
            if ((tokens == null) || (tokens.length == 0)) {
                return UserLicenseLimit.UNLIMITED;
            }

            for (String token : tokens) {
                token = token.trim();
                String[] licenseLimitCountTokens = token.split("=");
                if (licenseLimitCountTokens.length > 1) {
                    UserLicenseLimit licenseLimitType = UserLicenseLimit.fromText(licenseLimitCountTokens[0]);
                    if (licenseLimitType != null) {
                        // A non-numeric count throws here and ends in the IllegalAccessError
                        // below.
                        long count = Long.parseLong(licenseLimitCountTokens[1]);
                        licenseLimitType.setCount(count);
            
                        //only concurrent uses count
                        if (UserLicenseLimit.CONCURRENT == licenseLimitType) {
                            ConcurrentLicense.setLicenseLimitType(licenseLimitType);
                        }
                        return licenseLimitType;
                    }
                }
            }
            
            return UserLicenseLimit.UNLIMITED;
            
        } catch (Exception e) {
            s_logger.error("Failed to compute license limit types: " + ExceptionUtil.getDetails(e));
            // Any failure, including a null feature, becomes an IllegalAccessError carrying the
            // raw feature string.
            throw new IllegalAccessError("Your License key isn't valid. It doesn't have proper features: " + feature);
        }
    }
    
    public long getCount() {
        return count;
    }
        
    public void setCount(long count) {
        this.count = count;
    }
    

}
