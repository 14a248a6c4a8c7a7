/*
 * Analyses the dump once before all tests and keeps the HeapStats in a static field that each test
 * only reads. The checks match the waste planted by HeapDumpTestSupport.main to the analyser's
 * sections: 3000 copies of one text, 3000 empty ArrayLists, 3000 Integers, 3000 zeroed long[16],
 * 3000 equal Pair2, five finalizable objects, a part-zero int[100] and an ArrayList of capacity
 * 100 holding one element.
 */
package com.renvalor.heaphero.superpower;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.heaphero.HeapDumpTestSupport;
import com.renvalor.heaphero.parser.SuperPowerInvoker;
import com.renvalor.heaphero.superpower.report.ReportGenerator;
import com.renvalor.heaphero.superpower.stats.BadContainerStats;
import com.renvalor.heaphero.superpower.stats.ClassStats;
import com.renvalor.heaphero.superpower.stats.DupStringStats;
import com.renvalor.heaphero.superpower.stats.HeapStats;
import com.renvalor.heaphero.superpower.stats.ProblemKind;
import com.renvalor.heaphero.superpower.util.Flags;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dump of the small program of HeapDumpTestSupport, analysed once through SuperPowerInvoker
 * (which reads and analyses it with Main.readDump and Main.analyzeDump).
 */
class TopAnalyzerTest {
	static HeapStats hs;

	@BeforeAll
	static void analyse() throws Throwable {
		hs = SuperPowerInvoker.invoke(HeapDumpTestSupport.dump().getPath());
	}

	@Test
	void reportsEachPlantedWasteWithItsSize() {
		DupStringStats.DupString same = hs.dupStrings.dupStrings.get(0);
		// 3000 equal strings leave 2999 extra copies; counting at least 24 bytes each gives the
		// lower bound 2999 * 24 = 71,976 bytes.
		assertTrue(same.nInstances >= 3000 && same.ovhd >= 2999L * 24, "duplicate strings " + same.nInstances);
		BadContainerStats.BadContainerRec empty = Arrays.stream(hs.badCollections().topBadContainers(0))
				.filter(r -> r.clazz.name.equals("java.util.ArrayList") && r.kind == ProblemKind.BadContainer.EMPTY).findFirst().get();
		// 3000 empty lists at no less than 24 bytes each give at least 72,000 bytes.
		assertTrue(empty.nObjs >= 3000 && empty.ovhd >= 3000L * 24);
		ClassStats integers = hs.boxedNumbers().boxedNumByType.stream().filter(cs -> cs.clazz.name.equals("java.lang.Integer")).findFirst().get();
		// Each Integer.valueOf(100000 + i) lies outside the small-value cache, so all 3000 are
		// separate objects; at 12 bytes each that is at least 36,000 bytes.
		assertTrue(integers.numInstances >= 3000 && integers.ovhd >= 3000L * 12);
		assertTrue(hs.dupPrimitiveArrays.dupObjs.get(0).nInstances >= 3000);
		// All 3000 Pair2 hold a = 7 and b = 8, so they form one duplicated type with a single
		// unique value.
		assertTrue(hs.dupOtherObjects.dupObjTypes.stream().anyMatch(t -> t.objClazz.name.endsWith("Pair2") && t.nObjs == 3000 && t.nUniqObjs == 1));
		// Five Finalizable objects each hold a 1000-byte payload, and the first blocks the
		// finalizer; the bound expects at least four payloads, 4000 bytes, still retained.
		assertTrue(hs.unfinalizedObjsRetainedMemory >= 4 * 1000, "finalization " + hs.unfinalizedObjsRetainedMemory);
	}

	@Test
	void containerRules() {
		// The int[100] holds 60 fives and then 40 zeros, which must be flagged as trailing zeroes.
		assertTrue(Arrays.stream(hs.badPrimitiveArrays().topBadContainers(0))
				.anyMatch(r -> r.clazz.name.equals("[I") && r.kind == ProblemKind.BadContainer.TRAIL_ZEROES));
		// An ArrayList of capacity 100 with one element leaves 99 unused slots; at 4 bytes per
		// slot that is at least 396 bytes.
		assertTrue(Arrays.stream(hs.badCollections().topBadContainers(0))
				.anyMatch(r -> r.clazz.name.equals("java.util.ArrayList") && r.kind == ProblemKind.BadContainer.SMALL && r.ovhd >= 99 * 4));
		// zero-filled long[16] are empty arrays and duplicates of each other
		assertTrue(Arrays.stream(hs.badPrimitiveArrays().topBadContainers(0))
				.anyMatch(r -> r.clazz.name.equals("[J") && r.kind == ProblemKind.BadContainer.EMPTY && r.nObjs >= 3000));
	}

	@Test
	void reportGeneratorPrintsTheTextReport() {
		// The text report must quote the duplicated text, name the empty ArrayLists and quote the
		// planted thread's name.
		String report = new ReportGenerator(hs, new Flags("2.0", false)).generateReport();
		assertTrue(report.contains("\"the same text again\""), report);
		assertTrue(report.contains("ArrayList EMPTY"));
		assertTrue(report.contains("\"" + HeapDumpTestSupport.THREAD_NAME + "\""));
	}
}
