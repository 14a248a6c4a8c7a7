/*
 * Checks that HsErrPidParser turns the lines of an hs_err_pid crash report into an HsErrPid
 * entity: the header, the problematic frame, threads, VM state, libraries, VM arguments,
 * environment and system data. The first test reads a trimmed crash report from the test
 * classpath. The second builds an out-of-memory header by hand and appends that same report from
 * its summary banner onward, so only the header differs between the two inputs.
 */
package com.renvalor.hserrpid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.hserrpid.entity.FrameType;
import com.renvalor.hserrpid.entity.HsErrPid;
import com.renvalor.hserrpid.parser.HsErrPidParser;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HsErrPidParserTest {

	/** hs_err_pid8245.log: written by a JVM on this machine crashed through Unsafe.putAddress(0, 0), cut down to a few lines per section. */
	@Test
	void parsesCrashReasonThreadsAndSystemData() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get(getClass().getResource("/hserrpid/hs_err_pid8245.log").toURI()));
		// The check is expected to pass with a name that does not follow the hs_err_pid pattern,
		// so recognising the report must not depend on the file name matching.
		assertTrue(HsErrPidParser.isHsErrPidFile(lines, "applog.txt"));
		HsErrPid hsErrPid = HsErrPidParser.analyze(lines, "hs_err_pid8245.log");

		assertEquals("SIGSEGV (0xb) at pc=0x00007f05dc0d2f94, pid=8245, tid=8247", hsErrPid.getProblemStatement().trim());
		assertEquals(FrameType.V, hsErrPid.getProblematicFrameType());
		assertEquals("[libjvm.so+0xed2f94]  Unsafe_PutLong+0x124", hsErrPid.getProblematicFrame());
		assertTrue(hsErrPid.getJreVersion().startsWith("OpenJDK Runtime Environment (17.0.15+6)"));
		assertEquals("main", hsErrPid.getCurrentThread().getName());
		// Threads keep the report's order, so index 1 is the second thread entry listed, while the
		// current thread is held separately.
		assertEquals(5, hsErrPid.getThreads().size());
		assertEquals("Reference Handler", hsErrPid.getThreads().get(1).getName());
		assertEquals("_thread_blocked", hsErrPid.getThreads().get(1).getState());
		assertEquals("8254", hsErrPid.getThreads().get(1).getNativeThreadId());
		assertEquals(" not at safepoint (normal execution)", hsErrPid.getVMState());
		assertEquals(2, hsErrPid.getDynamicLibraries().size());
		assertEquals("Crash", hsErrPid.getVmArguments().get("java_command"));
		assertEquals("C.UTF-8", hsErrPid.getEnvironmentVariables().get("LANG"));
		assertTrue(hsErrPid.getSysData().getCpu().contains("total 4"));
		assertTrue(hsErrPid.getSysData().getMemory().startsWith("4k page, physical 24683064k"));
		assertTrue(hsErrPid.getSysData().getVmInfo().startsWith("OpenJDK 64-Bit Server VM"));
	}

	/** An out-of-memory header: the solutions end at the lone '#', and a frame whose class name holds a 'V' is cut at its return type. */
	@Test
	void outOfMemoryHeaderKeepsTheJreVersionAndTheWholeFrame() throws Exception {
		List<String> lines = new ArrayList<>(List.of("#", "# There is insufficient memory for the Java Runtime Environment to continue.",
				"# Possible reasons:", "#   The system is out of physical RAM or swap space", "# Possible solutions:",
				"#   Reduce memory load on the system", "#", "# JRE version: OpenJDK Runtime Environment (17.0.15+6) (build 17.0.15+6)",
				"# Problematic frame:", "# j  com.acme.Validator.run()V", "#", ""));
		List<String> crash = Files.readAllLines(Paths.get(getClass().getResource("/hserrpid/hs_err_pid8245.log").toURI()));
		// indexOf needs the exact banner line; without it the result is -1 and subList throws, so
		// the fixture must keep that banner unchanged.
		lines.addAll(crash.subList(crash.indexOf("---------------  S U M M A R Y ------------"), crash.size()));
		HsErrPid hsErrPid = HsErrPidParser.analyze(lines, "hs_err_pid1.log");

		// Only the lines between "Possible solutions:" and the lone "#" are kept, with "# "
		// stripped: "#   Reduce memory load..." loses two characters and keeps two leading spaces.
		assertEquals(List.of("  Reduce memory load on the system"), hsErrPid.getRecommendedSolutions());
		assertTrue(hsErrPid.getJreVersion().startsWith("OpenJDK Runtime Environment (17.0.15+6)"));
		// The frame "...Validator.run()V" must lose only its trailing return-type V, not stop at
		// the capital V inside the class name.
		assertEquals("com.acme.Validator.run()", hsErrPid.getProblematicFrame());
	}
}
