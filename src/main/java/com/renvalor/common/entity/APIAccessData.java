package com.renvalor.common.entity;

/**
 * An API key of a user (table api_access): at most maxCount calls in timePeriod hours.
 */
public class APIAccessData {

	private int userId;
	private String apiKey;
	private int maxCount;
	private int timePeriod;
	private String ip;

	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public String getApiKey() { return apiKey; }
	public void setApiKey(String apiKey) { this.apiKey = apiKey; }
	public int getMaxCount() { return maxCount; }
	public void setMaxCount(int maxCount) { this.maxCount = maxCount; }
	public int getTimePeriod() { return timePeriod; }
	public void setTimePeriod(int timePeriod) { this.timePeriod = timePeriod; }
	public String getIp() { return ip; }
	public void setIp(String ip) { this.ip = ip; }
}
