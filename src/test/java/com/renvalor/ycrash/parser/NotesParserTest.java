/*
 * Checks that key=value note lines are read: tags are kept as written, and a nonzero error count
 * anywhere, even in a line appended later, sets the app error flag.
 */
package com.renvalor.ycrash.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.ycrash.entity.notes.Notes;

import java.util.List;

import org.junit.jupiter.api.Test;

class NotesParserTest {

	@Test
	void addsUpAppendedErrorCountsAndReadsTags() {
		// as written by TagServlet (zeroed counts) and then appended by NotesUtil
		Notes notes = NotesParser.parse(List.of("gcError=0 ", "tdError=0 ", "heapError=0 ", "tags=prod,oom", "tdError=2"));
		assertEquals("prod,oom", notes.getTags());
		assertEquals(true, notes.isAppError());
		// With every error count at zero the flag stays false, and an empty tags value is
		// accepted.
		assertEquals(false, NotesParser.parse(List.of("gcError=0", "tags=")).isAppError());
	}
}
