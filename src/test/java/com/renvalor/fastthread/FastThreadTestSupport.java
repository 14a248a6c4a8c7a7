/*
 * Shared helpers that load a dump from the fastthread test resources and run it through the real
 * parser and analyser. lines turns the resource into text lines, parse feeds those lines to
 * FastThreadParserOrchestrator, analyze analyses the first parsed dump, and thread picks one
 * thread out of a dump by name.
 */
package com.renvalor.fastthread;

import com.renvalor.fastthread.analyzer.ThreadDumpAnalysisOrchestrator;
import com.renvalor.fastthread.entity.AnalysisResult;
import com.renvalor.fastthread.entity.FThread;
import com.renvalor.fastthread.entity.ThreadDump;
import com.renvalor.fastthread.parser.FastThreadParserOrchestrator;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Reads the dumps under src/test/resources/fastthread (see programs.txt there). */
public class FastThreadTestSupport {

	public static List<String> lines(String resource) throws Exception {
		// The path is resolved on the classpath under /fastthread/. The stream is closed when the
		// try block ends.
		try (InputStream in = FastThreadTestSupport.class.getResourceAsStream("/fastthread/" + resource)) {
			// The text is decoded as UTF-8 and split only on "\n", so a file with "\r\n" line ends
			// would keep a trailing "\r" on each line.
			return Arrays.asList(new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"));
		}
	}

	public static List<ThreadDump> parse(String resource) throws Exception {
		// The resource name is passed on as the dump's file name, which the parser tests later
		// compare against.
		return new FastThreadParserOrchestrator().parse(lines(resource), resource);
	}

	public static AnalysisResult analyze(String resource) throws Exception {
		// Only the first dump of a multi-dump file is analysed. The second orchestrate argument is
		// passed as null.
		return new ThreadDumpAnalysisOrchestrator().orchestrate(parse(resource).get(0), null);
	}

	public static FThread thread(ThreadDump dump, String name) {
		// The name has to match exactly, and the first match wins. If no thread matches,
		// orElseThrow throws NoSuchElementException and the calling test fails.
		return dump.getThreads().stream().filter(t -> name.equals(t.getName())).findFirst().orElseThrow();
	}
}
