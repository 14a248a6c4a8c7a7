package com.renvalor.heaphero.superpower.dump.objects;

import com.renvalor.heaphero.superpower.support.JTypes;

/**
 * An instance field of a class: its name, its HPROF basic type and the bytes it takes in an
 * object of the dumped JVM.
 */
public class JField {
	public final String name;
	public final int hprofType;
	private final int sizeInInstance;

	public JField(String name, int hprofType, int pointerSize) {
		this.name = name;
		this.hprofType = hprofType;
		this.sizeInInstance = isReference() ? pointerSize : JTypes.primitiveArrElementSize(JTypes.hprofTypeToSigId(hprofType));
	}

	public boolean isReference() {
		return hprofType == JTypes.HPROF_OBJECT;
	}

	public int sizeInInstance() {
		return sizeInInstance;
	}

	/** Bytes the field's value takes in the dump file. */
	public int sizeInFile(int idSize) {
		return isReference() ? idSize : JTypes.primitiveArrElementSize(JTypes.hprofTypeToSigId(hprofType));
	}

	@Override
	public String toString() {
		return name;
	}
}
