package com.renvalor.heaphero.superpower.stats;

/**
 * A group of equal objects: how many there are, one of them (its object table index) and the
 * bytes all but one of them take.
 */
public class DupObject {
	public int nInstances;
	public int objIdxInObjTable;
	public long ovhd;

	public DupObject(int nInstances, int objIdxInObjTable, long ovhd) {
		this.nInstances = nInstances;
		this.objIdxInObjTable = objIdxInObjTable;
		this.ovhd = ovhd;
	}
}
