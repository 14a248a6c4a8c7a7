/*
 * Builds agent bundles in memory as zip files, posts them as multipart uploads to the bundle
 * upload servlet, then checks the incident it stores under the bundle folder. An API key row for a
 * random user id is inserted once before the tests, and each upload passes the same CSRF token in
 * session and parameter. A bundle without agent files is refused, while one with meta, top and
 * disk outputs becomes a single incident with renamed artifact files and a notes file carrying the
 * tags.
 */
package com.renvalor.ycrash.api;

import static com.renvalor.ycrash.YCrashTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.common.dao.APIAccessDAO;
import com.renvalor.util.FileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockPart;

/** A user uploads the zip the agent made; its artifacts become one tagged incident. */
class BundleUploadServletTest {

	static {
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", System.getProperty("java.io.tmpdir") + "/ycrash-test-" + System.nanoTime());
		}
	}

	/**
	 * The modulo keeps the value below one billion in size, so the cast to int cannot overflow.
	 */
	static final int USER_ID = (int) (System.nanoTime() % 1_000_000_000);
	static final String KEY = "bundle-key-" + USER_ID;

	@BeforeAll
	static void apiKey() {
		// Only the API access row is inserted; no user row with this id is created here.
		new APIAccessDAO().insert(USER_ID, KEY, 20, 24, "127.0.0.1");
	}

	/**
	 * Takes name and content pairs and puts each entry under a yc-agent/ folder in the zip; a
	 * trailing name without content is skipped by the loop bound.
	 */
	static byte[] zip(String... nameContent) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (int i = 0; i + 1 < nameContent.length; i += 2) {
				zip.putNextEntry(new ZipEntry("yc-agent/" + nameContent[i]));
				zip.write(nameContent[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	static JSONObject upload(byte[] bundle) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/bundle-upload");
		request.setContentType("multipart/form-data");
				// The session token and the yc-csrf-token parameter carry the same value.
				request.getSession().setAttribute("yc-csrf-token", "t1");
		request.setParameter("yc-csrf-token", "t1");
		request.setParameter("apiKey", "bundle@" + KEY);
		request.setParameter("tags", "checkout");
		request.addPart(new MockPart("bundleFile", "bundle.zip", bundle));
		MockHttpServletResponse response = new MockHttpServletResponse();
		new BundleUploadServlet().doPost(request, response);
		return new JSONObject(response.getContentAsString());
	}

	@Test
	void bundleIsSplitIntoTheIncidentsArtifacts() throws Exception {
		// A zip holding only readme.txt has no agent output and is refused with the named message.
		assertEquals(BundleUploadServlet.NOT_AGENT_FILE_ERROR_MSG, upload(zip("readme.txt", "hello")).getString("message"));

		JSONObject answer = upload(zip("meta-info.txt", "hostName=web07\nappName=shop\nprocessId=27813\n",
				"top.out", String.join("\n", lines("top.txt")), "disk.out", String.join("\n", lines("df.txt"))));
		assertTrue(answer.getBoolean("status"), answer.toString());
		assertTrue(answer.getString("results").contains("ou=bundle&de=host"), answer.toString());
		// The incident is expected under bundle/, then the current day from getTimeStamp as year,
		// month and day folders, then host/yc; the newest folder by name is this upload's
		// incident.
		File host = new File(FileUtil.getYcrashDir(), "bundle/" + BundleUploadServlet.getTimeStamp().split("T")[0].replace("-", "/") + "/host/yc");
		File incident = Arrays.stream(host.listFiles()).max(Comparator.comparing(File::getName)).orElse(null);
		assertNotNull(incident);
		// Agent file names map to stored names: top.out becomes top.txt, disk.out df.txt and
		// meta-info.txt metadata.txt, and the notes join manual upload with the given tag.
		assertEquals(lines("top.txt"), Files.readAllLines(new File(incident, "top.txt").toPath()));
		assertTrue(new File(incident, "df.txt").exists());
		assertTrue(Files.readString(new File(incident, "metadata.txt").toPath()).contains("web07"));
		assertTrue(Files.readString(new File(incident, "notes.txt").toPath()).contains("manual upload,checkout"));
	}
}
