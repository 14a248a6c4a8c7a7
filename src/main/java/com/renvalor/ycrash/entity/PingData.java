package com.renvalor.ycrash.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * The round trip times (ms) of a ping run, one per reply.
 */
public class PingData {

	private List<Float> times = new ArrayList<>();

	public List<Float> getTimes() {
		return times;
	}
}
