/*
 * Checks that df -k output selects the df parser, and that both 1K-block counts and human-readable
 * sizes are turned into bytes and usage percentages.
 */
package com.renvalor.ycrash.parser;

import static com.renvalor.ycrash.YCrashTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renvalor.ycrash.entity.df.DFData;

import java.util.List;

import org.junit.jupiter.api.Test;

class DiskUsageParserFactoryTest {

	@Test
	void parsesDfK() {
		List<String> content = lines("df.txt");
		DiskUsageParser parser = DiskUsageParserFactory.chooseDiskUsageParser(content);
		assertTrue(parser instanceof DFParser);
		List<DFData> rows = parser.parse(content);
		assertEquals(4, rows.size());
		DFData root = rows.get(2);
		assertEquals("/dev/vda", root.getFileSystem());
		assertEquals("/", root.getMountedOn());
		// Used and available are percentages of the total, here 22 and 78, which sum to 100.
		assertEquals(22f, root.getUsed());
		assertEquals(78f, root.getAvailable());
		// The raw total is the 1K-block count times 1024 bytes. The display total divides that by
		// 1024 three times: 264212084 / 1048576 ≈ 251.97 GB.
		assertEquals(264212084d * 1024, root.getRawTotal());
		assertEquals("251.97 GB", root.getTotal());
		assertEquals("/dev/shm", rows.get(1).getMountedOn());
	}

	@Test
	void parsesHumanReadableSizes() {
		List<DFData> rows = new DFParser().parse(lines("df-h.txt"));
		// The first human-readable row's size comes out as 252 binary gigabytes expressed in
		// bytes.
		assertEquals(252d * 1024 * 1024 * 1024, rows.get(0).getRawTotal());
		assertEquals(22f, rows.get(0).getUsed());
		assertEquals(0f, rows.get(1).getUsed());

		// Mac's df -h gives binary units such as Gi
		rows = new DFParser().parse(List.of("Filesystem       Size   Used  Avail Capacity iused      ifree %iused  Mounted on",
				"/dev/disk3s1s1  460Gi   15Gi  233Gi     7%  553757 2447619480    0%   /"));
		// The Gi suffix is read as 1024-based as well, and the extra inode columns do not shift
		// where the mount point is read from.
		assertEquals(460d * 1024 * 1024 * 1024, rows.get(0).getRawTotal());
		assertEquals("/", rows.get(0).getMountedOn());
	}
}
