package com.renvalor.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.mock.web.MockHttpServletRequest;

import com.renvalor.entity.Org;

/**
 * Cloud deployment: the system property "cloudInstance" says whether this is the "dashboard" or
 * the "receiver" instance; "cloudHost" (e.g. "https://cloud.example") is the host that report
 * links should point at. The team (Org) of the signed-in user is kept in the session as "org".
 */
public class CloudUtil {

	public static final String INSTANCE_PROPERTY = "cloudInstance";
	public static final String DASHBOARD = "dashboard";
	public static final String RECEIVER = "receiver";
	public static final String CLOUD_HOST_PROPERTY = "cloudHost";
	public static final String ORG = "org";

	public static boolean isDashboardInstance() {
		return DASHBOARD.equalsIgnoreCase(System.getProperty(INSTANCE_PROPERTY));
	}

	public static boolean isReceiverInstance() {
		return RECEIVER.equalsIgnoreCase(System.getProperty(INSTANCE_PROPERTY));
	}

	/**
	 * Puts the cloud host in place of the URL's scheme, host and port. Without a cloud host the
	 * URL stays as it is.
	 */
	public static String replaceHost(String url) {
		String cloudHost = System.getProperty(CLOUD_HOST_PROPERTY);
		if (!StringUtil.isValid(url) || !StringUtil.isValid(cloudHost)) {
			return url;
		}
		int schemeEnd = url.indexOf("://");
		if (schemeEnd == -1) {
			return url;
		}
		int pathStart = url.indexOf('/', schemeEnd + 3);
		return cloudHost + (pathStart == -1 ? "" : url.substring(pathStart));
	}

	public static String getCloudReportPrefix(String urlPrefix) {
		return replaceHost(urlPrefix);
	}

	/**
	 * The org set on the request (child requests) wins over the one in the session.
	 */
	public static Org getOrg(HttpServletRequest request) {
		Org org = (Org) request.getAttribute(ORG);
		if (org != null) {
			return org;
		}
		HttpSession session = request.getSession(false);
		return session != null ? (Org) session.getAttribute(ORG) : null;
	}

	public static void setOrgInSession(Org org, HttpServletRequest request) {
		request.getSession().setAttribute(ORG, org);
	}

	public static void setOrgInChildRequest(HttpServletRequest request, MockHttpServletRequest childRequest) {
		childRequest.setAttribute(ORG, getOrg(request));
	}

	public static void setOrgInChildRequestSession(HttpServletRequest request, MockHttpServletRequest childRequest) {
		childRequest.getSession().setAttribute(ORG, getOrg(request));
	}
}
