/*
 * Produces the HTML snippet that points the user to recommendations for a heap problem type. The
 * request-aware getRecommendation returns a purchase prompt on trial or free offerings; otherwise
 * it fills SEE_REC with the problem type's recommendation location, adding "?y=t" when
 * AppOffering.isYCrashReport accepts the request, and any exception yields an apology text. The
 * single-argument getRecommendation always returns the purchase prompt, and getRecommendations
 * always formats the link without checking the offering.
 */
package com.renvalor.heaphero.reporter;

import com.renvalor.heaphero.entity.ProblemType;
import com.renvalor.util.AppOffering;
import com.renvalor.util.ExceptionUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Re {
    protected static final Logger s_logger = LogManager.getLogger(Re.class);

    /**
     * Holds a single %s slot, which callers fill with the recommendation location.
     */
    public static final String SEE_REC =
        "<p>Please refer to our <a href=\"heap-recommendations\\%s\" " +
        "target=\"_blank\" " +
        "style=\"color:#FB4D2A;text-decoration:underline;\">" +
        "<u>recommendations.</u></a></p>";

    public static String getRecommendation(ProblemType pt, HttpServletRequest request) {
        try {
            if (AppOffering.isTrial() || AppOffering.isFree()) {
                return
                    "<p>To see our recommendations, please purchase <a href=\"http://vendor.example/heap-pricing.jsp\" " +
                    "target=\"_blank\"><u " +
                    "style=\"color:#FB4D2A;\">Enterprise Edition.</u></p>";
            }

            // Example: a location "x" on a request that isYCrashReport accepts gives an href
            // ending in "x?y=t".
            String ycParam = AppOffering.isYCrashReport(request) ? "?y=t" : "";
            return String.format(SEE_REC, (pt.getRecommendationLocation() + ycParam));


        } catch (Exception e) {
            s_logger.error("Failed to build Recommendation: " + ExceptionUtil.getDetails(
                e));
            return "Sorry! Failed to build recommendation. Please retry. If problem continues, " +
                "please send email to support@vendor.example. We will take a look at it ASAP.";
        }
    }

    /**
     * Ignores pt and returns the same purchase prompt as the trial and free branch above.
     */
    public static String getRecommendation(ProblemType pt) {
        return "<p>To see our recommendations, please purchase <a href=\"http://vendor.example/heap-pricing.jsp\" " +
            "target=\"_blank\"><u " +
            "style=\"color:#FB4D2A;\">Enterprise Edition.</u></p>";
    }

    /**
     * The link to the recommendations for the problem type.
     */
    public static String getRecommendations(ProblemType pt) {
        return String.format(SEE_REC, pt.getRecommendationLocation());
    }
}
