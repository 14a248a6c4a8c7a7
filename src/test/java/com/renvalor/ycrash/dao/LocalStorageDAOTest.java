/*
 * Exercises the notification rule store on a file in a temporary directory, by overriding the
 * DAO's storage path. It checks that a store with no file, or one emptied by deleteAll, accepts
 * new rules. It also checks that a file which cannot be parsed stays untouched when a write is
 * refused.
 */
package com.renvalor.ycrash.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.renvalor.ycrash.entity.NotificationRule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalStorageDAOTest {

	@TempDir
	Path dir;

	/**
	 * An anonymous subclass that changes only the storage path, so each test works on its own
	 * file.
	 */
	NotificationLSDAO dao(Path file) {
		return new NotificationLSDAO() {
			@Override
			public String getStoragePath() {
				return file.toString();
			}
		};
	}

	static NotificationRule rule(String host) {
		return new NotificationRule(host, "billing", Arrays.asList("ops@example.com"), "true");
	}

	@Test
	void missingAndEmptiedStoresStartAfresh() {
		NotificationLSDAO dao = dao(dir.resolve("notification.txt"));
		dao.insert(rule("db01"));
		dao.deleteAll();
		dao.insert(rule("db02"));
		List<NotificationRule> rules = dao.selectAll();
		assertEquals(1, rules.size());
		assertEquals("db02", rules.get(0).getHost());
	}

	@Test
	void storeThatFailsToParseIsNotOverwritten() throws Exception {
		Path file = dir.resolve("notification.txt");
		// A truncated JSON array, so any read of the store fails to parse.
		List<String> content = Arrays.asList("[{\"id\":1,\"values\":[\"db01\"");
		Files.write(file, content);
		NotificationLSDAO dao = dao(file);
		// Insert rejects the unreadable store with IllegalStateException and delete reports false.
		// The last assertion shows that neither call rewrote the file.
		assertThrows(IllegalStateException.class, () -> dao.insert(rule("db02")));
		assertFalse(dao.delete(1));
		assertEquals(content, Files.readAllLines(file));
	}
}
