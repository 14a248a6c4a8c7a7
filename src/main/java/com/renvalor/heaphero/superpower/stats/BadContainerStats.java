package com.renvalor.heaphero.superpower.stats;

import com.renvalor.heaphero.superpower.dump.objects.JClass;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Inefficient collections or arrays: how many containers were looked at (nObjs), how many are
 * wasteful (nBadObjs), the bytes they waste (ovhd), and per class and problem a record.
 */
public class BadContainerStats {
	public long nObjs;
	public int nBadObjs;
	public long ovhd;
	private final Map<String, BadContainerRec> recs = new LinkedHashMap<>();

	/**
	 * Wasted bytes of one class with one problem, over nObjs containers.
	 */
	public static class BadContainerRec {
		public final JClass clazz;
		public final ProblemKind.BadContainer kind;
		public long ovhd;
		public int nObjs;

		public BadContainerRec(JClass clazz, ProblemKind.BadContainer kind) {
			this.clazz = clazz;
			this.kind = kind;
		}
	}

	public void addBad(JClass clazz, ProblemKind.BadContainer kind, long objOvhd) {
		BadContainerRec rec = recs.computeIfAbsent(clazz.id + "/" + kind, k -> new BadContainerRec(clazz, kind));
		rec.nObjs++;
		rec.ovhd += objOvhd;
		nBadObjs++;
		ovhd += objOvhd;
	}

	/**
	 * Records wasting at least minSize bytes, largest first.
	 */
	public BadContainerRec[] topBadContainers(long minSize) {
		return recs.values().stream().filter(r -> r.ovhd >= minSize).sorted((a, b) -> Long.compare(b.ovhd, a.ovhd))
				.toArray(BadContainerRec[]::new);
	}
}
