package com.renvalor.ycrash.entity.ps;

import java.util.HashMap;
import java.util.Map;

/**
 * The processes of a ps listing, by pid.
 */
public class PSTable {

	private Map<Long, PSData> psDatas = new HashMap<>();

	public Map<Long, PSData> getPSDatas() {
		return psDatas;
	}
}
