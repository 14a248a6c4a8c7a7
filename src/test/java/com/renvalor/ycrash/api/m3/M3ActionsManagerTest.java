/*
 * Writes one capture action into a history file in a fresh temp directory and checks which pids
 * count as recently acted on at two points in time.
 */
package com.renvalor.ycrash.api.m3;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.entity.m3.M3ActionType;
import com.renvalor.ycrash.storage.LocalDiskHandler;
import com.renvalor.ycrash.storage.StoreMan;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.Set;

import org.junit.jupiter.api.Test;

class M3ActionsManagerTest {

	@Test
	void actionHistoryKeepsCapturesForTwoHours() throws Exception {
		StoreMan storeMan = new StoreMan(LocalDiskHandler.getInstance());
		String path = Files.createTempDirectory("m3").resolve("m3-action-history.txt").toString();
		Calendar now = M3ActionsManager.buildCalendar("2026-12-17T02-00-00");
		assertTrue(M3ActionsManager.saveActions(storeMan, path, Set.of(M3ActionType.CAPTURE.getCommand() + "27813"),
				Set.of("high CPU"), Set.of("2026-12-17T01-00-00")));
		// The capture was saved one hour before now, so pid 27813 counts as recent, while pid 4242
		// has no entry.
		assertTrue(M3ActionsManager.isActionTakenRecently(storeMan, path, "27813", now));
		assertFalse(M3ActionsManager.isActionTakenRecently(storeMan, path, "4242", now));
		// add changes now in place: three hours after the capture it no longer counts as recent,
		// yet the file still holds the one action.
		now.add(Calendar.HOUR_OF_DAY, 2);
		assertFalse(M3ActionsManager.isActionTakenRecently(storeMan, path, "27813", now));
		assertEquals(1, M3ActionsManager.readActions(storeMan, path).getActions().size());
	}
}
