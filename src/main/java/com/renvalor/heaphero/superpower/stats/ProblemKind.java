package com.renvalor.heaphero.superpower.stats;

/**
 * The kinds of waste the analysis looks for.
 */
public enum ProblemKind {
	DUP_STRINGS, DUP_OTHER_OBJECTS, DUP_PRIMITIVE_ARRAYS, BAD_COLLECTIONS, BAD_OBJ_ARRAYS, BAD_PRIMITIVE_ARRAYS, BOXED_NUMBERS;

	/**
	 * What is wrong with a collection or array: SMALL - a collection with very few elements for
	 * its storage; EMPTY - no elements (a collection) or only null/zero elements (an array);
	 * LEN_ZERO / LEN_ONE - an array of length 0 or 1; TRAIL_ZEROES - an array whose tail is
	 * null/zero; SPARSE - an array that is mostly null/zero; SINGLE_ELEM - an array with one
	 * non-null element.
	 */
	public enum BadContainer {
		SMALL, EMPTY, LEN_ZERO, LEN_ONE, TRAIL_ZEROES, SPARSE, SINGLE_ELEM
	}
}
