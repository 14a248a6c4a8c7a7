package com.renvalor.ycrash.parser;

import static com.renvalor.ycrash.YCrashTestSupport.lines;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.renvalor.ycrash.entity.KernelData;
import com.renvalor.ycrash.parser.KernelParser.KernelParameterType;

import org.junit.jupiter.api.Test;

class KernelParserTest {

	@Test
	void groupsSysctlParameters() {
		KernelData data = KernelParser.parse(lines("kernel.txt"));
		assertEquals(6, data.getParameters().get(KernelParameterType.NET).size());
		assertEquals("fs.aio-max-nr", data.getParameters().get(KernelParameterType.FS).get(0).el0);
		assertEquals("65536", data.getParameters().get(KernelParameterType.FS).get(0).el1);
		assertEquals(1, data.getParameters().get(KernelParameterType.KERNEL).size());
	}
}
