/*
 * Checks PayloadReaderOne.readPayload when the request names a file through the LOCATION parameter
 * instead of sending it in the body. The before-all step makes sure the uploadDir system property
 * is set. One test reads a file under that folder, and the other shows that a path outside it is
 * refused.
 */
package com.renvalor.framework.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

/** A payload named by the location parameter instead of sent in the body. */
class PayloadReaderOneTest {

	@BeforeAll
	static void dirs() {
		// An uploadDir set from outside is kept. Otherwise a fresh folder name under the temp
		// directory is used, made unique with nanoTime.
		if (System.getProperty("uploadDir") == null) {
			System.setProperty("uploadDir", System.getProperty("java.io.tmpdir") + "/payload-test-" + System.nanoTime());
		}
	}

	private static MockHttpServletRequest request(Path location) {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/analyzeGC");
		request.setParameter(PayloadReaderOne.LOCATION, location.toString());
		return request;
	}

	@Test
	void readsALocationInTheUploadFolder() throws Exception {
		// The file has to sit inside the folder named by uploadDir, so the subfolder is created
		// there first.
		Path dir = Files.createDirectories(Paths.get(System.getProperty("uploadDir"), "payload-test"));
		Path log = Files.writeString(dir.resolve("payload-" + System.nanoTime() + ".log"), "line 1\nline 2\n");
		// In READ_TO_MEMORY mode the content is a list of lines without their terminators, and the
		// final newline adds no empty line.
		assertEquals(List.of("line 1", "line 2"), PayloadReaderOne.readPayload(request(log), PayloadReaderOne.Mode.READ_TO_MEMORY).getContent());
	}

	@Test
	void refusesALocationOutsideTheUploadFolder() {
		Path log = Paths.get("src/test/resources/gc/jdk8-serial.log").toAbsolutePath();
		// The file exists but lies outside the upload folder, so it is refused with
		// IllegalArgumentException. The message is NO_DATA_IN_LOCATION followed by the absolute
		// path.
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> PayloadReaderOne.readPayload(request(log), PayloadReaderOne.Mode.READ_TO_MEMORY));
		assertEquals(PayloadReaderOne.NO_DATA_IN_LOCATION + log, e.getMessage());
	}
}
