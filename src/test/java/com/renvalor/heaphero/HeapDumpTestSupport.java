package com.renvalor.heaphero;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A small heap dump taken on this machine: main() is a small program that makes known objects and
 * dumps its own heap (HotSpotDiagnosticMXBean, live objects only); dump() runs it once per test
 * JVM.
 */
public class HeapDumpTestSupport {
	public static final int N = 3000;
	public static final int PLANTED_COUNT = 1234;
	public static final String SAME_TEXT = "the same text again";
	public static final String THREAD_NAME = "planted-thread";

	static final List<Object> PLANTED = new ArrayList<>();
	static final CountDownLatch RELEASE = new CountDownLatch(1);
	private static File dump;

	public static class Planted {
		String label = "planted-" + "marker";
	}

	public static class Pair2 {
		int a = 7;
		long b = 8;
	}

	/** The first one blocks the finalizer thread, so the others stay queued. */
	static class Finalizable {
		final byte[] payload = new byte[1000];

		@Override
		protected void finalize() throws Throwable {
			RELEASE.await();
		}
	}

	public static synchronized File dump() throws Exception {
		if (dump == null) {
			File file = File.createTempFile("planted", ".hprof");
			file.delete();
			file.deleteOnExit();
			String cp = Paths.get(HeapDumpTestSupport.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
			Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Xmx64m", "-cp", cp,
					HeapDumpTestSupport.class.getName(), file.getPath()).inheritIO().start();
			if (p.waitFor() != 0) {
				throw new IllegalStateException("The dumping program failed");
			}
			dump = file;
		}
		return dump;
	}

	/** A copy of the dump under the given name in a folder of its own (removed on exit, with the report written next to it). */
	public static File copy(String name) throws Exception {
		Path dir = Files.createTempDirectory("hd");
		File copy = dir.resolve(name).toFile();
		Files.copy(dump().toPath(), copy.toPath());
		dir.toFile().deleteOnExit();
		copy.deleteOnExit();
		new File(copy.getPath() + ".json").deleteOnExit();
		return copy;
	}

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < N; i++) {
			PLANTED.add(new String(SAME_TEXT));
			PLANTED.add(new ArrayList<>());
			PLANTED.add(Integer.valueOf(100000 + i));
			PLANTED.add(new long[16]);
			PLANTED.add(new Pair2());
		}
		for (int i = 0; i < PLANTED_COUNT; i++) {
			PLANTED.add(new Planted());
		}
		int[] trailing = new int[100];
		Arrays.fill(trailing, 0, 60, 5); // 40% trailing zeroes
		PLANTED.add(trailing);
		ArrayList<Object> small = new ArrayList<>(100);
		small.add("x");
		PLANTED.add(small);
		for (int i = 0; i < 5; i++) {
			new Finalizable();
		}
		Thread thread = new Thread(HeapDumpTestSupport::parkHere, THREAD_NAME);
		thread.setDaemon(true);
		thread.start();
		while (thread.getState() != Thread.State.WAITING) {
			Thread.sleep(10);
		}
		System.gc();
		Thread.sleep(300);
		ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(args[0], true);
		System.exit(0);
	}

	private static void parkHere() {
		try {
			RELEASE.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
