package com.renvalor.diamondgc.entity;

/**
 * Pause time and throughput limits for one user.
 */
public class GCThreshold {

	public GCThreshold() {
		
	}
	
	public GCThreshold(int userId, float pauseTimeLimit, float throughputLimit) {
		super();
		this.userId = userId;
		this.pauseTimeLimit = pauseTimeLimit;
		this.throughputLimit = throughputLimit;
	}

    /**
     * Class-wide defaults. They are not final, so a change affects every caller. Neither
     * constructor applies them: the no-arg one leaves both limits at 0.
     */
    public static float PAUSE_TIME_LIMIT = 5F;
	public static float THROUGHPUT_LIMIT = 95F;
	
	private int userId;
	private float pauseTimeLimit;
	private float throughputLimit;
	

	/**
	 * @return the userId
	 */
	public int getUserId() {
		return userId;
	}

	/**
	 * @param userId the userId to set
	 */
	public void setUserId(int userId) {
		this.userId = userId;
	}

	/**
	 * @return the pauseTimeLimit
	 */
	public float getPauseTimeLimit() {
		return pauseTimeLimit;
	}

	/**
	 * @param pauseTimeLimit the pauseTimeLimit to set
	 */
	public void setPauseTimeLimit(float pauseTimeLimit) {
		this.pauseTimeLimit = pauseTimeLimit;
	}

	/**
	 * @return the throughputLimit
	 */
	public float getThroughputLimit() {
		return throughputLimit;
	}

	/**
	 * @param throughputLimit the throughputLimit to set
	 */
	public void setThroughputLimit(float throughputLimit) {
		this.throughputLimit = throughputLimit;
	}
	
	
}
