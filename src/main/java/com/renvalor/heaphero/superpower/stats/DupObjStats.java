package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Duplicate objects (or primitive arrays): all objects looked at, the distinct values among
 * them, the bytes the duplicates take, the groups of equal objects and the figures per class,
 * each list largest overhead first.
 */
public class DupObjStats {
	public int nObjs;
	public int nUniqObjs;
	public long dupObjsOvhd;
	public final List<DupObject> dupObjs = new ArrayList<>();
	public final List<DupObjType> dupObjTypes = new ArrayList<>();

	public static class DupObjType {
		public final JClass objClazz;
		public int nObjs;
		public int nUniqObjs;
		public long ovhd;

		public DupObjType(JClass objClazz) {
			this.objClazz = objClazz;
		}
	}
}
