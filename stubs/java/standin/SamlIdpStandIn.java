/*
 * Answers any path on port 9103 through StandIns.serve: it Base64-decodes and inflates the
 * SAMLRequest, takes its ID and AssertionConsumerServiceURL with a regex, and returns an
 * auto-submitting form carrying an unencrypted SAMLResponse for the fixed user.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

/**
 * STAND-IN for a SAML 2.0 identity provider (saml.xml points its SSO URL here). GET /sso takes the
 * AuthnRequest of the HTTP-Redirect binding and answers, for one fixed user and without a
 * signature, with a page that POSTs a SAMLResponse to the request's assertion consumer URL.
 */
public class SamlIdpStandIn {

	public static final int PORT = 9103;
	public static final String USER = "saml.user@idp.standin.example";
	public static final String ENTITY_ID = "http://127.0.0.1:" + PORT + "/metadata";

	public static HttpServer start() throws IOException {
		return StandIns.serve(PORT, exchange -> {
			java.util.Map<String, String> params = StandIns.params(exchange);
			String request = inflate(Base64.getMimeDecoder().decode(params.get("SAMLRequest")));
			String acs = attribute(request, "AssertionConsumerServiceURL");
			String response = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\""
					+ " ID=\"_standin_response\" InResponseTo=\"" + attribute(request, "ID") + "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\" Destination=\"" + acs + "\">"
					+ "<saml:Issuer>" + ENTITY_ID + "</saml:Issuer><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
					+ "<saml:Assertion ID=\"_standin_assertion\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\"><saml:Issuer>" + ENTITY_ID + "</saml:Issuer>"
					+ "<saml:Subject><saml:NameID Format=\"urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress\">" + USER + "</saml:NameID></saml:Subject>"
					+ "</saml:Assertion></samlp:Response>";
			String encoded = Base64.getEncoder().encodeToString(response.getBytes(StandardCharsets.UTF_8));
			String relayState = params.getOrDefault("RelayState", "");
			StandIns.reply(exchange, 200, "text/html", "<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" + acs + "\">"
					+ "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + encoded + "\"/><input type=\"hidden\" name=\"RelayState\" value=\"" + relayState + "\"/>"
					+ "<input type=\"submit\" value=\"Continue\"/></form></body></html>");
		});
	}

	static String attribute(String xml, String name) {
		Matcher matcher = Pattern.compile("\\b" + name + "=\"([^\"]*)\"").matcher(xml);
		return matcher.find() ? matcher.group(1) : "";
	}

	/** The HTTP-Redirect binding sends the request raw-deflated. */
	static String inflate(byte[] deflated) throws Exception {
		Inflater inflater = new Inflater(true);
		inflater.setInput(deflated);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		while (!inflater.finished()) {
			int n = inflater.inflate(buffer);
			if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
				break;
			}
			out.write(buffer, 0, n);
		}
		return out.toString(StandardCharsets.UTF_8);
	}
}
