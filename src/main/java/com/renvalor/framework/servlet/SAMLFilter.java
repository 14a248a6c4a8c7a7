/*
 * Guards requests with SAML single sign-on. doFilter first asks isSAMLEnabled, which reads
 * auth.saml once and caches the answer until resetIsSAMLEnabled clears it. When SAML is on, a
 * request goes down the chain only if its session already carries IS_SSO_DONE; otherwise an Auth
 * built from lazily cached settings starts a login and the chain is skipped. The static helpers
 * printRequestContents, getAuthenticatedUser and initializeSession decode a posted SAMLResponse,
 * read the user from its NameID and flag the session, which is what lets later requests through.
 */
package com.renvalor.framework.servlet;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.onelogin.saml2.Auth;
import com.onelogin.saml2.exception.SettingsException;
import com.onelogin.saml2.settings.Saml2Settings;
import com.renvalor.fastthread.parser.ParserUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

public class SAMLFilter implements Filter
{
	private static final Logger s_logger = LCFilter.initLogger();

	public static final String AUTH_SAML = "auth.saml";
	public static final String SSO_FAILED = "Sorry, we are unable to authenticate you. Please check with your administrator.";

	/**
	 * Cached answer of computeIsSAMLEnabled; null means not yet computed, so the properties are
	 * read again after resetIsSAMLEnabled.
	 */
	private static Boolean s_isSAMLEnabled = null;

	/**
	 * Built from the first request that reaches getSAMLSettings, so that request's entity id and
	 * consumer URL serve all later logins; a null result from the loader is not cached and the
	 * load is tried again on the next call.
	 */
	private static Saml2Settings s_SAMLSettings = null;

	private static File s_samlConfigFile = null;

	public static boolean isSAMLEnabled()
	{
		if (s_isSAMLEnabled != null) { return s_isSAMLEnabled; }
		s_isSAMLEnabled = computeIsSAMLEnabled();

		return s_isSAMLEnabled;
	}

	public static Saml2Settings getSAMLSettings(HttpServletRequest request)
	{
		if (s_SAMLSettings == null)
		{
			s_SAMLSettings = SAMLSettingsLoader.loadSAMLSettings(request);
		}

		return s_SAMLSettings;
	}

	/**
	 * Enabled only when the properties load and auth.saml parses as true through Boolean.valueOf,
	 * which ignores case: "TRUE" enables, "yes" or "1" do not. A missing file, a value
	 * StringUtil.isValid rejects, or any exception all yield false.
	 */
	private static Boolean computeIsSAMLEnabled()
	{
		try
		{
			Properties samlProperties = FileUtil.loadSamlProperties();
			if (samlProperties == null)
			{
				return false;
			}

			// load saml properties
			String isSamlAuthString = samlProperties.getProperty(AUTH_SAML);
			if (StringUtil.isValid(isSamlAuthString) == false)
			{
				s_logger.error("auth.saml is not configured in saml.xml file.");
				return FALSE;
			}

			boolean isSamlAuth = Boolean.valueOf(isSamlAuthString);
			if (isSamlAuth == false)
			{
				s_logger.error("SAML auth is not enabled");
				return FALSE;
			}

			s_logger.error("SAML auth is enabled");
			return TRUE;
		}
		catch (Exception e)
		{
			s_logger
					.error("Failed to load SAML Config from location: " + s_samlConfigFile + ", because: " + ExceptionUtil.getDetails(e));
			return FALSE;
		}
	}

	/**
	 * The casts require an HTTP request and response; the settings passed in are the cached ones
	 * from getSAMLSettings.
	 */
	public static Auth buildAuthObject(ServletRequest request, ServletResponse response) throws SettingsException
	{
		return new Auth(getSAMLSettings((HttpServletRequest) request), (HttpServletRequest) request, (HttpServletResponse) response);
	}

	/**
	 * Returns true only when initializeSession has already flagged the session; otherwise it
	 * starts a login and returns false so doFilter stops the chain. getSession(TRUE) creates a
	 * session if none exists.
	 */
	private boolean isSAMLAuthenticated(HttpServletRequest request, ServletResponse response)
	{
		try
		{

			Boolean isSSODone = (Boolean) request.getSession(TRUE).getAttribute(IS_SSO_DONE);
			if (isSSODone != null && isSSODone)
			{
				return true;
			}

			Auth auth = buildAuthObject(request, response);

			s_logger.error("SAML Login started");
			auth.login(); // Force SAML authentication
			s_logger.error("SAML Login completed");

			// False even when login succeeds: login has sent the browser to the identity provider,
			// so the original request must not continue.
			return false;
		}
		catch (Exception e)
		{
			// Any failure gives the user a 500 with SSO_FAILED; if sending that also fails, for
			// example on a committed response, it is only logged.
			s_logger.error("Failed to authenticate user: " + ExceptionUtil.getDetails(e));
			try
			{
				((HttpServletResponse) response).sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, SSO_FAILED);
			}
			catch (Exception se)
			{
				s_logger.error("Failed to send error response: " + ExceptionUtil.getDetails(se));
			}
			return false;
		}
	}

	/**
	 * Diagnostic dump of errors, the last request and response XML and each attribute as "name:
	 * v1, v2, " per line, e.g. "role: admin, user, "; all exceptions are caught and logged.
	 */
	public static void printSAMLAttributes(Auth auth)
	{
		try
		{
			boolean isErrors = (auth.getErrors() != null && auth.getErrors().size() != 0);
			s_logger.error("SAML isError: " + isErrors);
			s_logger.error("SAML Error Reason: " + auth.getLastErrorReason());
			s_logger.error("SAML Request XML: " + auth.getLastRequestXML());
			s_logger.error("SAML Response XML: " + auth.getLastResponseXML());

			List<String> attributeNames = auth.getAttributesName();
			if (attributeNames == null || attributeNames.size() == 0)
			{
				return;
			}

			StringBuilder builder = new StringBuilder();
			for (String aName : attributeNames)
			{
				builder.append(aName + ": ");
				List<String> values = auth.getAttributes().get(aName);
				for (String value : values)
				{
					builder.append(value + ", ");
				}
				builder.append("\n");
			}

			s_logger.error("SAML Attributes: " + builder);
		}
		catch (Exception e)
		{
			s_logger.error("Failed to print attributes: " + ExceptionUtil.getDetails(e));
		}
	}

	/**
	 * Without SAML every request passes; with it, only requests whose session is flagged reach the
	 * next filter.
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filterChain) throws IOException, ServletException
	{
		if (isSAMLEnabled())
		{
			if (isSAMLAuthenticated((HttpServletRequest) request, response) == false) { return; }
		}

		filterChain.doFilter(request, response);
	}

	public void init(FilterConfig filterConfig) throws ServletException
	{
	}

	public void destroy()
	{
	}

	/**
	 * Forces the next isSAMLEnabled call to reread the properties; the cached settings stay as
	 * they are.
	 */
	public static void resetIsSAMLEnabled()
	{
		s_isSAMLEnabled = null;
	}

	/**
	 * Takes SAMLResponse from the parameter, falling back to a request attribute of the same name,
	 * then Base64-decodes it as UTF-8 for getAuthenticatedUser. Any Throwable yields null, so
	 * callers must check the result.
	 */
	public static String printRequestContents(HttpServletRequest request)
	{
		try
		{
			String samlResponse = request.getParameter("SAMLResponse");
			if (StringUtil.isValid(samlResponse) == false)
			{
				s_logger.error("SAMLResponse parameter is empty. Trying to read from attribute");
				samlResponse = (String) request.getAttribute("SAMLResponse");
			}

			s_logger.info("Raw SAML Response: " + samlResponse);
			String decodedSAMLResponse = StringUtils.newStringUtf8(Base64.decodeBase64(samlResponse));
			s_logger.info("Decoded SAML Response: " + decodedSAMLResponse);
			return decodedSAMLResponse;
		}
		catch (Throwable e)
		{
			s_logger.error("Failed to read Request Payload: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * IS_SSO_DONE is what isSAMLAuthenticated looks for on later requests; the user also goes into
	 * the log ThreadContext as userId for this thread. getSession(TRUE) runs first, so the plain
	 * getSession() after it returns that same session.
	 */
	public static void initializeSession(HttpServletRequest request, String authenticatedUser)
	{
		request.getSession(TRUE).setAttribute(IS_SSO_DONE, TRUE);

		request.getSession().setAttribute("auth.user", authenticatedUser);
		ThreadContext.put("userId", authenticatedUser);
	}

	public static final String IS_SSO_DONE = "isSSODone";
	/**
	 * Text that comes just before the user's email in an email-format NameID element; its length
	 * lets the parser step past it.
	 */
	public static final String NAME_ID = "NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">";
	public static final int NAME_ID_LEN = NAME_ID.length();

	public static String getAuthenticatedUser(String samlResponse)
	{
		// Locates the user in the decoded response by the NAME_ID marker and the closing "</" that
		// follows it.
		return ParserUtil.plough(samlResponse, NAME_ID, NAME_ID_LEN, "</");
	}

	public static final String AUTH_USER = "auth.user";

	public static String AUTH_FAILED_HTML = "<html>" 
			+ "\t<body>" 
			+ "\t\t<h2>Failed to authenticate the user. Please enter valid credentials</h2>"
			+ "\t</body>" + "</html>";
}
