package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Per-class figures: instance count, their shallow size, the size they take together with the
 * objects only they hold (implementation-inclusive size) and the overhead found in them.
 */
public class ClassStats {
	public final JClass clazz;
	public int numInstances;
	public long totalShallowInstanceSize;
	public long ovhd;
	public final AtomicLong totalImplInclusiveSize = new AtomicLong();

	public ClassStats(JClass clazz) {
		this.clazz = clazz;
	}

	public long avgObjSize() {
		return numInstances == 0 ? 0 : totalShallowInstanceSize / numInstances;
	}

	/** For classes whose instances all have the class's instance size. */
	public void setTotalShallowInstanceSize() {
		totalShallowInstanceSize = (long) numInstances * clazz.instanceSize;
	}

	/**
	 * Figures of an array class.
	 */
	public static class Container extends ClassStats {
		public enum Type {
			OBJ_ARRAY, PRIM_ARRAY
		}

		public final Type type;

		public Container(JClass clazz, Type type) {
			super(clazz);
			this.type = type;
		}
	}
}
