package com.renvalor.yccloud.entity;

/**
 * One app setting of a team: whether it is on, and its value (a text, a percentage or a modal id).
 */
public class AppSettingsProperty {

	private Boolean status;
	private String value;

	public AppSettingsProperty() {
	}

	public AppSettingsProperty(boolean status, String value) {
		this.status = status;
		this.value = value;
	}

	public Boolean getStatus() { return status; }
	public void setStatus(Boolean status) { this.status = status; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
