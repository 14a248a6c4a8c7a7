package com.renvalor.heaphero.superpower.dump.objects;

/**
 * Anything a reference or a static field of the heap model can hold.
 */
public interface JThing {
}
