package com.renvalor.heaphero.superpower.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * Duplicate strings: all strings, their distinct values, the bytes the duplicates take (string
 * objects and their value arrays), and per duplicated value a record, largest overhead first.
 */
public class DupStringStats {
	public int nStrings;
	public int nUniqueStringValues;
	public long dupStringsOvhd;
	public final List<DupString> dupStrings = new ArrayList<>();

	public int nUniqueDupStringValues() {
		return dupStrings.size();
	}

	public static class DupString {
		public final int nInstances;
		public final int objIdxInObjTable;
		public final long ovhd;

		public DupString(int nInstances, int objIdxInObjTable, long ovhd) {
			this.nInstances = nInstances;
			this.objIdxInObjTable = objIdxInObjTable;
			this.ovhd = ovhd;
		}
	}
}
