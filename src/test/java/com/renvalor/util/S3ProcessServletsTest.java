/*
 * For each of the GC, thread-dump and heap-dump areas, uploads a fixture through that area's form
 * to the local s3rver. It then calls that area's S3 process servlet with the key passed the way
 * the servlet expects, and checks the page path it answers with. The GC servlet takes the key as a
 * request parameter. The thread and heap servlets read it from a "filePaths" session list, and the
 * thread servlet also needs the storage session attribute set to S3.
 */
package com.renvalor.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.diamondgc.ui.DiamondGCS3ProcessServlet;
import com.renvalor.diamondgc.util.GCEasyS3FormBuilder;
import com.renvalor.fastthread.ui.FastThreadS3ProcessServlet;
import com.renvalor.fastthread.util.FTS3FormBuilder;
import com.renvalor.heaphero.HeapDumpTestSupport;
import com.renvalor.heaphero.ui.HDS3ProcessServlet;
import com.renvalor.heaphero.util.HDS3FormBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;

/**
 * A file uploaded through an area's direct-upload form to the local s3rver (.ci/s3.sh), then the
 * area's S3 process servlet called as the page S3 redirects to calls it.
 */
class S3ProcessServletsTest {

	@BeforeAll
	static void dirs() {
		// Set only when absent, so a value given to the JVM wins; nanoTime keeps runs apart.
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", System.getProperty("java.io.tmpdir") + "/s3-test-" + System.nanoTime());
		}
	}

	@AfterEach
	void s3Off() {
		S3TestSupport.unset();
	}

	/** Posts the file through the form and answers the key S3 hands to the success page. */
	private static String upload(S3FormBuilder form, String fileName, byte[] content) throws Exception {
		// Keys are set before build, because the form signs its policy with the static keys.
		S3FormTestSupport.useLocalS3();
		MockHttpServletRequest page = new MockHttpServletRequest();
		// build takes the success URL from this page request; the same request is passed to post
		// so the redirect field matches the signed policy.
		form.build(page);
		return S3FormTestSupport.param(S3FormTestSupport.post(form, page, fileName, content), "key");
	}

	private static String process(HttpServlet servlet, MockHttpServletRequest request) throws Exception {
		// init is called before service, as a container would do; MockServletConfig gives an empty
		// configuration.
		servlet.init(new MockServletConfig());
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		// The servlets answer with the path of the next page in the response body, which each test
		// compares.
		return response.getContentAsString();
	}

	@Test
	void gcLogGetsItsReport() throws Exception {
		String key = upload(new GCEasyS3FormBuilder(), "jdk8-serial.log", Files.readAllBytes(Path.of("src/test/resources/gc/jdk8-serial.log")));
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/diamondGCS3Process");
		request.setSession(new MockHttpSession());
		request.setParameter(DiamondGCS3ProcessServlet.KEY, key);
		assertEquals("./diamondgc-report.jsp", process(new DiamondGCS3ProcessServlet(), request));
		// The session keeps the uploaded file's own name, not the full S3 key.
		assertEquals("jdk8-serial.log", request.getSession().getAttribute("FILE"));
	}

	@Test
	void threadDumpGetsItsReport() throws Exception {
		String key = upload(new FTS3FormBuilder(), "jstack-deadlock.txt", Files.readAllBytes(Path.of("src/test/resources/fastthread/jstack-deadlock.txt")));
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/fastthreadS3Process");
		request.getSession().setAttribute("filePaths", List.of(key));
		// This servlet also needs the session to say the files are in S3, not on disk.
		request.getSession().setAttribute(Storage.STORAGE, Storage.S3);
		assertEquals("./ft-thread-report.jsp", process(new FastThreadS3ProcessServlet(), request));
	}

	@Test
	void heapDumpGetsItsReport() throws Exception {
		// The heap dump comes from HeapDumpTestSupport, and its bytes are uploaded as app.hprof.
		String key = upload(new HDS3FormBuilder(), "app.hprof", Files.readAllBytes(HeapDumpTestSupport.dump().toPath()));
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/heap-dump-s3-process");
		request.getSession().setAttribute("filePaths", List.of(key));
		assertEquals("./heap-report2_0.jsp", process(new HDS3ProcessServlet(), request));
	}
}
