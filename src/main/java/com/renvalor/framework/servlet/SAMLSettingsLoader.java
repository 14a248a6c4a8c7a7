/*
 * Assembles the properties that the SAML library's SettingsBuilder turns into Saml2Settings. Fixed
 * defaults come first, then values derived from the request URL, then the external file from
 * FileUtil, each later layer overwriting the earlier keys through putAll. The merged set is logged
 * key by key before building. Any failure while building gives null settings, which SAMLFilter
 * does not cache.
 */
package com.renvalor.framework.servlet;

import static java.lang.Boolean.TRUE;

import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;
import com.renvalor.fastthread.util.ShareURLUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;

import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.Logger;

public class SAMLSettingsLoader
{
	private static final Logger s_logger = LCFilter.initLogger();

	/**
	 * Returns null on any exception, including invalid or missing required properties.
	 */
	public static Saml2Settings loadSAMLSettings(HttpServletRequest request)
	{
		try
		{
			SettingsBuilder builder = new SettingsBuilder();
			return builder.fromProperties(loadSAMLProperties(request)).build();
		}
		catch (Exception e)
		{
			s_logger.error("Failed to build SAML settings: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Lets same-package code or subclasses skip the external file, leaving only the local and
	 * dynamic layers.
	 */
	protected static boolean s_isLoadExternal = TRUE;

	/**
	 * Precedence is external over dynamic over local: if the file sets onelogin.saml2.sp.entityid,
	 * that value replaces the prefix plus /saml-metadata.jsp. If loadLocalProperties returns null,
	 * putAll throws here, and loadSAMLSettings catches it.
	 */
	public static Properties loadSAMLProperties(HttpServletRequest request)
	{
		Properties localProperties = loadLocalProperties();
		Properties dynamicProperties = loadDynamicProperties(request);
		Properties externalProperties = (s_isLoadExternal ? FileUtil.loadSamlProperties() : null);

		if (dynamicProperties != null)
		{
			s_logger.error("Dynamic SAML Properties loaded Successfully!");
			localProperties.putAll(dynamicProperties);
		}
		else
		{
			s_logger.error("Failed to load dynamic SAML Properties!");
		}

		if (externalProperties != null)
		{
			s_logger.error("External SAML Properties loaded Successfully!");
			localProperties.putAll(externalProperties);
		}
		else
		{
			s_logger.error("Failed to load external SAML Properties!");
		}

		s_logger.error("Loading SAML Properties:");
		Enumeration keys = localProperties.keys();
		while (keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			Object value = localProperties.get(key);
			// the private key and passwords stay out of the log
			boolean isSecret = String.valueOf(key).contains("privatekey") || String.valueOf(key).contains("password");
			// Keys containing privatekey or password are shown as [set]; the match is a
			// case-sensitive substring test.
			s_logger.error(key + ": " + (isSecret ? "[set]" : value));
		}

		return localProperties;
	}

	/**
	 * The service provider identity follows the address the request came in on: with prefix P, the
	 * entity id is P/saml-metadata.jsp and the identity provider posts assertions to P/index.jsp.
	 */
	public static Properties loadDynamicProperties(HttpServletRequest request)
	{
		try
		{
			Properties dynamicData = new Properties();

			// Get the URL
			String urlPrefix = ShareURLUtil.urlPrefix(request);

			dynamicData.setProperty("onelogin.saml2.sp.entityid", (urlPrefix + "/saml-metadata.jsp"));
			dynamicData.setProperty("onelogin.saml2.sp.assertion_consumer_service.url", (urlPrefix + "/index.jsp"));

			return dynamicData;
		}
		catch (Exception e)
		{
			s_logger.error("Failed to loadSAMLDynamicProperties: " + ExceptionUtil.getDetails(e));
			return null;
		}
	}

	/**
	 * Defaults that turn off strict mode, signing, encryption and XML validation and fill in
	 * organization and contact metadata; any key from the dynamic or external layer overrides
	 * them.
	 */
	protected static Properties loadLocalProperties()
	{
		try
		{
			Properties samlData = new Properties();
			samlData.setProperty("onelogin.saml2.strict", "false");
			samlData.setProperty("onelogin.saml2.debug", "false");
			samlData.setProperty("onelogin.saml2.security.nameid_encrypted", "false");
			samlData.setProperty("onelogin.saml2.security.authnrequest_signed", "false");
			samlData.setProperty("onelogin.saml2.security.logoutrequest_signed", "false");
			samlData.setProperty("onelogin.saml2.security.logoutresponse_signed", "false");
			samlData.setProperty("onelogin.saml2.security.want_assertions_signed", "false");
			samlData.setProperty("onelogin.saml2.security.want_assertions_encrypted", "false");
			samlData.setProperty("onelogin.saml2.security.want_nameid_encrypted", "false");
			samlData.setProperty("onelogin.saml2.security.requested_authncontextcomparison", "exact");
			samlData.setProperty("onelogin.saml2.security.want_xml_validation", "false");
			samlData.setProperty("onelogin.saml2.security.signature_algorithm", "http://www.w3.org/2000/09/xmldsig#rsa-sha1");

			samlData.setProperty("onelogin.saml2.organization.name", "Example Organization");
			samlData.setProperty("onelogin.saml2.organization.displayname", "Example Organization");
			samlData.setProperty("onelogin.saml2.organization.url", "http://sp.example.com");
			samlData.setProperty("onelogin.saml2.organization.lang", "en");

			samlData.setProperty("onelogin.saml2.contacts.technical.given_name", "Support Team");
			samlData.setProperty("onelogin.saml2.contacts.technical.email_address", "team@company.example");
			samlData.setProperty("onelogin.saml2.contacts.support.given_name", "Support Team");
			samlData.setProperty("onelogin.saml2.contacts.support.email_address", "team@company.example");

			s_logger.error("Local SAML Properties loaded Successfully!");
			return samlData;
		}
		catch (Exception e)
		{
			s_logger.error("Failed to load local SAML Properties : " + ExceptionUtil.getDetails(e));
			return null;
		}
	}
}
