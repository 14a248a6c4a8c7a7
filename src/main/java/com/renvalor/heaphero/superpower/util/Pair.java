/*
 * Two final fields, el0 and el1, each set once by the constructor.
 */
package com.renvalor.heaphero.superpower.util;

/**
 * Two values kept together.
 */
public class Pair<A, B> {
	public final A el0;
	public final B el1;

	public Pair(A el0, B el1) {
		this.el0 = el0;
		this.el1 = el1;
	}
}
