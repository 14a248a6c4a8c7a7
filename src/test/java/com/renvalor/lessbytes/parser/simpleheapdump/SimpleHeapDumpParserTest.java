/*
 * Checks SimpleHeapDumpParser against a text heap dump fixture: units come back in file order as
 * class, object, array and root, each with its fields parsed, and an empty line list gives null
 * rather than an empty dump.
 */
package com.renvalor.lessbytes.parser.simpleheapdump;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.renvalor.lessbytes.entity.ArrayUnit;
import com.renvalor.lessbytes.entity.ClassUnit;
import com.renvalor.lessbytes.entity.HeapDump;
import com.renvalor.lessbytes.entity.ObjectUnit;
import com.renvalor.lessbytes.entity.RootUnit;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

class SimpleHeapDumpParserTest {

	@Test
	void readsClassObjectArrayAndRootInOrder() throws Exception {
		List<String> lines = Files.readAllLines(Paths.get("src/test/resources/heaphero/simple-heap-dump.txt"));
		HeapDump dump = new SimpleHeapDumpParser().parse(lines);

		// The casts that follow depend on this order; if units came back in another order they
		// would fail with ClassCastException before any field is compared.
		assertEquals(4, dump.getMemoryUnits().size());
		ClassUnit cls = (ClassUnit) dump.getMemoryUnits().get(0);
		assertEquals("java.lang.String", cls.getClassName());
		assertEquals("50000a00", cls.getSuperType().getAddress());
		assertEquals("serialVersionUID", cls.getStaticMembers().get(0).getName());

		ObjectUnit obj = (ObjectUnit) dump.getMemoryUnits().get(1);
		assertEquals(24, obj.getSize());
		// The object's class name keeps the "@address" suffix from the dump, unlike the class
		// unit's plain name.
		assertEquals("java.lang.String@50000a28", obj.getClassName());
		assertEquals("50000c20", obj.getMembers().get(0).getValue().getAddress());

		ArrayUnit arr = (ArrayUnit) dump.getMemoryUnits().get(2);
		assertEquals(2, arr.getElementsCount());
		// Element addresses are indexed from zero, so get(1) is the second of the two elements.
		assertEquals("50000d00", arr.getElementsAddress().get(1).getAddress());

		RootUnit root = (RootUnit) dump.getMemoryUnits().get(3);
		assertEquals("<thread>", root.getRootUnitType());
		assertEquals(3, root.getFrameId());
	}

	@Test
	void emptyContentGivesNoDump() {
		// Null, not an empty HeapDump, is the expected answer for no input, so callers must check
		// for null.
		assertNull(new SimpleHeapDumpParser().parse(List.of()));
	}
}
