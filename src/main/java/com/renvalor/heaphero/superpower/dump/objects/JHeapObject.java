package com.renvalor.heaphero.superpower.dump.objects;

/**
 * An object of the dumped heap: an instance, an array or a class.
 */
public abstract class JHeapObject implements JThing {

	public abstract JClass getClazz();

	public abstract long readId();

	/** Shallow size in the dumped JVM's memory. */
	public abstract long getSize();

	public abstract String valueAsString();
}
