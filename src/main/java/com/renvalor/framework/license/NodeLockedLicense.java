/*
 * Admits a request under a node-locked license only when it comes from the machine running the
 * application; otherwise it throws IllegalAccessException with ERROR_MESSAGE. The remote address
 * is checked against three local matches in turn, and the first match admits the request.
 */
package com.renvalor.framework.license;

import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.ExceptionUtil;

import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeLockedLicense {

    public static final String ERROR_MESSAGE = "<h3>Access Denied</h3> You have 'node-locked' license. In this license model, "
            + "requests can come only from the host in which tool is installed. This request is coming from different host. "
            + "If you would like to upgrade your license, please contact "
            + "<a href=\"mailto:sales@vendor.example\"><u class=\"hh_link\">sales@vendor.example.</u></a> Thanks.";
    private static final Logger s_logger = LogManager.getLogger(NodeLockedLicense.class);

    private static UserLicenseLimit s_floatingLicenseLimitType;

    public static boolean accept(HttpServletRequest request) throws IllegalAccessException {

        if (isRequestFromLocalHost(request)) {
            return Boolean.TRUE;
        }

        throw new IllegalAccessException(ERROR_MESSAGE);
    }


    public static boolean isRequestFromLocalHost(HttpServletRequest request) {
        try {
            // The remote address, not the remote host name, is used for all three comparisons; the
            // host name is only logged.
            String requestHostName = request.getRemoteAddr();
            s_logger.info(
                    "Request Originating from remoteAddress: " + request.getRemoteAddr() + ", request.getRemoteHost: " + request.getRemoteHost());

            // First match: any address that ShareURLUtil.isLocalHost accepts.
            if (ShareURLUtil.isLocalHost(requestHostName)) {
                return Boolean.TRUE;
            }

            // Next, the address and then the name of this machine as resolved by
            // InetAddress.getLocalHost. The name matches only if the remote address string equals
            // it.
            InetAddress ipAddr = InetAddress.getLocalHost();
            String localHostIP = ipAddr.getHostAddress();
            if (localHostIP.equals(requestHostName)) {
                return Boolean.TRUE;
            }

            String localHostName = ipAddr.getHostName();
            if (localHostName.equals(requestHostName)) {
                return Boolean.TRUE;
            }

            return Boolean.FALSE;

        } catch (Exception e) {
            s_logger.error("Failed to handle isRequestFromLocalHost: " + ExceptionUtil.getDetails(e));
        }

        // If any step throws, including the local host lookup, the error is logged and the request
        // is allowed.
        return Boolean.TRUE;
    }


    public static void setLicenseLimitType(UserLicenseLimit licenseLimitType) {
        s_floatingLicenseLimitType = licenseLimitType;
    }

}
