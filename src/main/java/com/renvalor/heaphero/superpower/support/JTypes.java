package com.renvalor.heaphero.superpower.support;

/**
 * Primitive types of the heap model. A primitive's "sig id" is its index in
 * boolean, byte, char, short, int, long, float, double.
 */
public class JTypes {
	public static final String[] PRIMITIVE_NAMES = { "boolean", "byte", "char", "short", "int", "long", "float", "double" };
	private static final String SIG_CHARS = "ZBCSIJFD";
	private static final byte[] SIZES = { 1, 1, 2, 2, 4, 8, 4, 8 };
	/** HPROF basic type (4..11) to sig id. */
	private static final int[] HPROF_TYPE_TO_SIG_ID = { -1, -1, -1, -1, 0, 2, 6, 7, 1, 3, 4, 5 };
	/** HPROF basic type of an object reference. */
	public static final int HPROF_OBJECT = 2;

	public static int primitiveSigId(char sigChar) {
		return SIG_CHARS.indexOf(sigChar);
	}

	public static int primitiveSigId(String typeName) {
		for (int i = 0; i < PRIMITIVE_NAMES.length; i++) {
			if (PRIMITIVE_NAMES[i].equals(typeName)) {
				return i;
			}
		}
		return -1;
	}

	public static int hprofTypeToSigId(int hprofType) {
		return hprofType >= 0 && hprofType < HPROF_TYPE_TO_SIG_ID.length ? HPROF_TYPE_TO_SIG_ID[hprofType] : -1;
	}

	public static byte primitiveArrElementSize(int sigId) {
		return SIZES[sigId];
	}

	public static String primitiveArrElementName(int sigId) {
		return PRIMITIVE_NAMES[sigId];
	}

	/**
	 * Size of the value a boxed number class holds (java.lang.Integer gives 4), 0 for any other
	 * class.
	 */
	public static byte boxedNumberSize(String className) {
		switch (className) {
			case "java.lang.Boolean":
			case "java.lang.Byte":
				return 1;
			case "java.lang.Character":
			case "java.lang.Short":
				return 2;
			case "java.lang.Integer":
			case "java.lang.Float":
				return 4;
			case "java.lang.Long":
			case "java.lang.Double":
				return 8;
			default:
				return 0;
		}
	}

	/**
	 * Drops the package of classes directly in java.lang and java.util ("java.util.HashMap" gives
	 * "HashMap"); other names stay as they are.
	 */
	public static String shortNameForPopularClass(String className) {
		for (String pkg : new String[] { "java.lang.", "java.util." }) {
			if (className.startsWith(pkg) && className.indexOf('.', pkg.length()) == -1) {
				return className.substring(pkg.length());
			}
		}
		return className;
	}
}
