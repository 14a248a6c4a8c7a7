/*
 * Parses the shared test dump with HprofFileParser and checks it against what the dumping program
 * planted: the instance count and label text of Planted, and the stack of the parked thread. Two
 * damaged inputs, the first half of the dump and a line of plain text, must each fail with its own
 * user-facing exception type and message.
 */
package com.renvalor.heaphero.superpower;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.heaphero.HeapDumpTestSupport;
import com.renvalor.heaphero.superpower.dump.objects.Heap;
import com.renvalor.heaphero.superpower.dump.objects.JClass;
import com.renvalor.heaphero.superpower.dump.objects.JObject;
import com.renvalor.heaphero.superpower.dump.objects.ThreadStack;
import com.renvalor.heaphero.superpower.dump.read.HprofFileParser;
import com.renvalor.heaphero.superpower.util.Flags;
import com.renvalor.util.UserErrorUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HprofFileParserTest {

	/**
	 * Every parse closes the parser's file handles in finally, also when read throws, so the
	 * temporary file can be rewritten for the next case.
	 */
	private static Heap read(File file) throws Exception {
		HprofFileParser parser = new HprofFileParser(file, new Flags("2.0", false));
		try {
			return parser.read();
		} finally {
			parser.closeFileHandles();
		}
	}

	@Test
	void readsClassesInstancesStringsAndThreads() throws Exception {
		Heap heap = read(HeapDumpTestSupport.dump());
		JClass planted = heap.classes.stream().filter(c -> c.name.equals(HeapDumpTestSupport.Planted.class.getName())).findFirst().get();
		assertEquals(HeapDumpTestSupport.PLANTED_COUNT, planted.getClassStats().numInstances);
		// Position of the label field in Planted's field layout, used to read that field from each
		// instance.
		int labelIdx = planted.getLastDefinedFieldIdxForName("label");
		long marked = 0;
		for (int i = 0; i < heap.numObjects(); i++) {
			JObject obj = heap.getObjectForObjTableIdx(i);
			// Walks every object in the table; for Planted instances, the label reference is
			// resolved to its string object and read as text.
			if (obj.clazz == planted && "planted-marker".equals(heap.stringReader.readString(heap.getJObject(obj.readField(labelIdx))))) {
				marked++;
			}
		}
		assertEquals(HeapDumpTestSupport.PLANTED_COUNT, marked);
		// The planted thread is found by name, and its frames must include parkHere, where it
		// waits on the latch.
		ThreadStack stack = heap.threadStacksTable.values().stream().filter(t -> t.getName(heap).equals(HeapDumpTestSupport.THREAD_NAME)).findFirst().get();
		assertTrue(stack.frames.stream().anyMatch(f -> f.contains("HeapDumpTestSupport.parkHere")), stack.frames.toString());
	}

	@Test
	void truncatedOrForeignFilesGiveTheUserErrors() throws Exception {
		byte[] bytes = Files.readAllBytes(HeapDumpTestSupport.dump().toPath());
		File cut = File.createTempFile("cut", ".hprof");
		cut.deleteOnExit();
		// The first half keeps the start of the file, so it reads as a dump cut short and must
		// give a message starting with FILE_CORRUPTED.
		Files.write(cut.toPath(), Arrays.copyOf(bytes, bytes.length / 2));
		Exception e = assertThrows(IllegalStateException.class, () -> read(cut));
		assertTrue(e.getMessage().startsWith(UserErrorUtil.FILE_CORRUPTED));

		Files.write(cut.toPath(), "not a heap dump at all".getBytes());
		// Plain text must be rejected with IllegalArgumentException and exactly the
		// HEAP_PARSING_FAILED message.
		e = assertThrows(IllegalArgumentException.class, () -> read(cut));
		assertEquals(UserErrorUtil.HEAP_PARSING_FAILED, e.getMessage());
	}
}
