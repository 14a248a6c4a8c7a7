package com.renvalor.fastthread.entity;

import com.renvalor.ycrash.entity.top.TopData;

import java.util.List;

/** The dumps read from one upload together with the top output found beside them. */
public class ThreadDumps {
	private List<ThreadDump> threadDumps;
	private List<TopData> topDatas;

	public ThreadDumps(List<ThreadDump> threadDumps, List<TopData> topDatas) {
		this.threadDumps = threadDumps;
		this.topDatas = topDatas;
	}

	public List<ThreadDump> getThreadDumps() {
		return threadDumps;
	}

	public List<TopData> getTopDatas() {
		return topDatas;
	}
}
