package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.util.JFormatter;

import java.util.List;

/**
 * A GC root record of the dump: what kind of root it is and the object it keeps alive.
 */
public class HeapGCRoot {
	public enum RootType {
		UNKNOWN("Unknown root"), JNI_GLOBAL("JNI global"), JNI_LOCAL("JNI local"), JAVA_LOCAL("Local variable"),
		NATIVE_STACK("Native stack"), STICKY_CLASS("System class"), THREAD_BLOCK("Thread block"),
		MONITOR_USED("Busy monitor"), THREAD_OBJECT("Thread");

		public final String text;

		RootType(String text) {
			this.text = text;
		}
	}

	public final RootType rootType;
	public final long objId;

	public HeapGCRoot(RootType rootType, long objId) {
		this.rootType = rootType;
		this.objId = objId;
	}

	public String getDescription(Heap heap) {
		return rootType.text;
	}

	/**
	 * A local variable of a thread's stack frame (frameIdx counts from the innermost frame).
	 */
	public static class JavaLocal extends HeapGCRoot {
		public final int threadSerial;
		public final int frameIdx;

		public JavaLocal(long objId, int threadSerial, int frameIdx) {
			super(RootType.JAVA_LOCAL, objId);
			this.threadSerial = threadSerial;
			this.frameIdx = frameIdx;
		}

		/** Both locals hold objects of the same class. */
		public boolean typeEquals(Heap heap, JavaLocal other) {
			JHeapObject o0 = heap.getObjectForId(objId), o1 = heap.getObjectForId(other.objId);
			return o0 != null && o1 != null && o0.getClazz() == o1.getClazz();
		}

		/** Both locals sit in frames with the same stack below them. */
		public boolean stackTraceEquals(Heap heap, JavaLocal other) {
			return getFrames(heap).equals(other.getFrames(heap));
		}

		/** The frames from this local's frame outwards; empty when the dump has no stack for it. */
		public List<String> getFrames(Heap heap) {
			ThreadStack stack = heap.threadStacksTable.get(threadSerial);
			if (stack == null || frameIdx < 0 || frameIdx >= stack.frames.size()) {
				return List.of();
			}
			return stack.frames.subList(frameIdx, stack.frames.size());
		}

		public String getStackTraceAsSingleString(Heap heap, JFormatter f) {
			ThreadStack stack = heap.threadStacksTable.get(threadSerial);
			StringBuilder b = new StringBuilder();
			if (stack != null) {
				b.append('"').append(stack.getName(heap)).append('"').append('\n');
			}
			for (String frame : getFrames(heap)) {
				b.append("\tat ").append(frame).append('\n');
			}
			return b.toString();
		}

		@Override
		public String getDescription(Heap heap) {
			ThreadStack stack = heap.threadStacksTable.get(threadSerial);
			List<String> frames = getFrames(heap);
			return rootType.text + (stack != null ? " in thread " + stack.getName(heap) : "") + (frames.isEmpty() ? "" : " at " + frames.get(0));
		}
	}
}
