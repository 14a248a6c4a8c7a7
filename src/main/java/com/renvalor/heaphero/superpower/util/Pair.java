package com.renvalor.heaphero.superpower.util;

/**
 * Two values kept together.
 */
public class Pair<A, B> {
	public final A el1;
	public final B el2;

	public Pair(A el1, B el2) {
		this.el1 = el1;
		this.el2 = el2;
	}
}
