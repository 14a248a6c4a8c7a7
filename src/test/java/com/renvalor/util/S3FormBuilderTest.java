/*
 * Exercises the direct-upload form builders against the local s3rver. One test posts a GC log
 * through the GCEasy form as a browser would and follows S3's redirect to the progress page,
 * checking the key and the stored content. The other decodes the heap area's policy and recomputes
 * its signature from the storage keys.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.heaphero.util.HDS3FormBuilder;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** Against the local s3rver (.ci/s3.sh). */
class S3FormBuilderTest {

	@AfterEach
	void s3Off() {
		S3TestSupport.unset();
	}

	@Test
	void browserFormUploadsTheGCLogAndS3SendsTheKeyOnToTheProgressPage() throws Exception {
		S3FormTestSupport.useLocalS3();
		MockHttpServletRequest request = new MockHttpServletRequest();
		GCEasyS3FormBuilder form = new GCEasyS3FormBuilder();
		form.build(request);
		// The action URL is the s3rver endpoint with the bucket as its path, so the post goes
		// straight to the bucket.
		assertEquals("http://127.0.0.1:4568/gceasydumps/", form.getFormActionURL());
		Path log = Path.of("src/test/resources/gc/jdk8-serial.log");
		URI next = S3FormTestSupport.post(form, request, "jdk8-serial.log", Files.readAllBytes(log));
		assertEquals("/gc-easy-s3-progress.jsp", next.getPath());
		String key = S3FormTestSupport.param(next, "key");
		// The key S3 passes on is the form's upload path with the FILE_NAME_STR placeholder
		// replaced by the uploaded file's name.
		assertEquals(form.getUploadFilePath().replace(S3FormBuilder.FILE_NAME_STR, "jdk8-serial.log"), key);
		// Reading the object back by that key and comparing lines shows the whole log was stored.
		assertEquals(Files.readAllLines(log, StandardCharsets.UTF_8), S3Reader.readS3FileContents(GCEasyS3FormBuilder.BUCKET_NAME, key));
	}

	@Test
	void formIsSignedWithTheStorageKeysForTheAreasBucketAndRedirect() throws Exception {
		S3FormTestSupport.useLocalS3();
		MockHttpServletRequest request = new MockHttpServletRequest();
		HDS3FormBuilder form = new HDS3FormBuilder();
		form.build(request);
		// The policy document is the Base64 of a JSON text, decoded here to look for its bucket
		// and redirect conditions.
		String policy = new String(Base64.getDecoder().decode(form.getPolicyDocument()), StandardCharsets.UTF_8);
		assertTrue(policy.contains("{\"bucket\": \"" + HDS3FormBuilder.BUCKET_NAME + "\"}"), policy);
		// The redirect is built from the mock request, whose defaults are host localhost and port
		// 80, hence this URL.
		assertTrue(policy.contains("{\"success_action_redirect\": \"http://localhost:80/heap-s3-progress.jsp\"}"), policy);
		assertEquals("S3RVER", form.getAWSAccessKey());
		// The signature is expected to be the Base64 of an HMAC-SHA1 over the Base64 policy
		// string, keyed with the secret that storage.xml gives here as S3RVER.
		Mac hmac = Mac.getInstance("HmacSHA1");
		hmac.init(new SecretKeySpec("S3RVER".getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		assertEquals(Base64.getEncoder().encodeToString(hmac.doFinal(form.getPolicyDocument().getBytes(StandardCharsets.UTF_8))), form.getSignature());
	}
}
