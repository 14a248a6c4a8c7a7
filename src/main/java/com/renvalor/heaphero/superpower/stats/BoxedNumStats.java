package com.renvalor.heaphero.superpower.stats;

import java.util.ArrayList;
import java.util.List;

/**
 * Boxed numbers (Integer, Long, ...): their count, the bytes they take beyond the value they
 * hold, and the figures per boxed class, largest overhead first.
 */
public class BoxedNumStats {
	public long nObjs;
	public long ovhd;
	public final List<ClassStats> boxedNumByType = new ArrayList<>();
}
