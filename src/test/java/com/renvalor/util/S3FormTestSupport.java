/*
 * Builds and sends the multipart POST that the upload form would send, using java.net.http, and
 * hands back the Location of S3's redirect. param then pulls one decoded value, such as the object
 * key, out of that redirect. useLocalS3 has to run before a form is built, so that the builders
 * sign with the keys of the current configuration.
 */
package com.renvalor.util;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

/**
 * The browser's side of the direct-upload form (s3-upload-form.jspf): posts a file with the form's
 * fields to its action URL, as the page does, and returns where S3 sends the browser on to.
 */
public class S3FormTestSupport {

	/** S3 on with the local s3rver; the form builders take the keys when the class loads, so set them here. */
	public static void useLocalS3() throws Exception {
		S3TestSupport.useLocalS3();
		// The static key fields are reassigned after the configuration is reloaded, so builders
		// created afterwards sign with these keys, not the ones read at class load.
		S3FormBuilder.AWS_ACCESS_KEY = StorageConfigurations.accessKey();
		S3FormBuilder.AWS_SECRET_KEY = StorageConfigurations.secreteKey();
	}

	public static URI post(S3FormBuilder form, HttpServletRequest request, String fileName, byte[] content) throws Exception {
		// LinkedHashMap keeps the fields in insertion order, and the file part is written after
		// all of them, since S3 form posts ignore fields placed after the file.
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("key", form.getUploadFilePath().replace(S3FormBuilder.FILE_NAME_STR, fileName));
		fields.put("AWSAccessKeyId", form.getAWSAccessKey());
		fields.put("acl", "private");
		fields.put("success_action_redirect", form.getSuccessURL(request));
		fields.put("policy", form.getPolicyDocument());
		fields.put("signature", form.getSignature());
		// A random boundary makes it unlikely that the delimiter also appears inside the uploaded
		// content.
		String boundary = "form" + UUID.randomUUID();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (Map.Entry<String, String> field : fields.entrySet()) {
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n" + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(content);
		// The closing delimiter starts with CRLF to end the file's bytes and ends with "--" to
		// mark the last part.
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(form.getFormActionURL()))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary).POST(BodyPublishers.ofByteArray(body.toByteArray())).build(),
				BodyHandlers.ofString());
		// With success_action_redirect set, a good upload answers 303; any other status throws
		// with S3's body, so a rejected signature or policy shows its reason.
		if (response.statusCode() != 303) {
			throw new IllegalStateException("S3 answered " + response.statusCode() + ": " + response.body());
		}
		// get() throws if the redirect carries no Location header.
		return URI.create(response.headers().firstValue("Location").get());
	}

	public static String param(URI uri, String name) {
		// The raw query is split before decoding, so an encoded '&' inside a value does not split
		// it; for "bucket=b&key=a%2Fx", param "key" returns "a/x".
		for (String pair : uri.getRawQuery().split("&")) {
			// Matching on name plus '=' keeps "key" from matching a parameter such as "keyId".
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		// Null when the query has no such parameter.
		return null;
	}
}
