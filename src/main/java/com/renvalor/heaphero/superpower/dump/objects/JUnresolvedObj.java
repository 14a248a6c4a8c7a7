package com.renvalor.heaphero.superpower.dump.objects;

/**
 * A reference read from the dump before the object it points to is known.
 */
public class JUnresolvedObj implements JThing {
	private final long id;

	public JUnresolvedObj(long id) {
		this.id = id;
	}

	public long readId() {
		return id;
	}
}
