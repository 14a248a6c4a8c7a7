package com.renvalor.fastthread.entity;

/** States WebLogic puts in front of its execute threads' names, e.g. "[STUCK] ExecuteThread: '3' ...". */
public enum WeblogicThreadState {
	ACTIVE, STUCK, STANDBY, HOGGER, IDLE, UNABLE_DETERMINE;

	/** The state of a "[STATE] ..." thread name, UNABLE_DETERMINE for an unknown one, null for other names. */
	public static WeblogicThreadState fromThreadName(String name) {
		if (name == null || !name.startsWith("[") || name.indexOf(']') == -1 || !name.contains("ExecuteThread")) {
			return null;
		}
		String state = name.substring(1, name.indexOf(']')).trim();
		for (WeblogicThreadState value : values()) {
			if (value.name().equals(state)) {
				return value;
			}
		}
		return UNABLE_DETERMINE;
	}
}
