package com.renvalor.heaphero.superpower.dump.objects;

import java.util.List;

/**
 * A thread of the dump: its Thread object and its stack frames, innermost first, each written
 * like "java.lang.Thread.sleep(Thread.java:123)".
 */
public class ThreadStack {
	public final int threadSerial;
	public final long threadObjId;
	public final List<String> frames;

	public ThreadStack(int threadSerial, long threadObjId, List<String> frames) {
		this.threadSerial = threadSerial;
		this.threadObjId = threadObjId;
		this.frames = frames;
	}

	/**
	 * The Thread object's name field; "thread-<serial>" when it can't be read.
	 */
	public String getName(Heap heap) {
		JObject thread = heap.getJObject(threadObjId);
		if (thread != null) {
			int idx = thread.getClazz().getLastDefinedFieldIdxForNameAsOption("name").orElse(-1);
			JObject name = idx >= 0 ? heap.getJObject(thread.readField(idx)) : null;
			String value = name != null ? heap.stringReader.readString(name) : null;
			if (value != null) {
				return value;
			}
		}
		return "thread-" + threadSerial;
	}
}
