package com.renvalor.ycrash.entity;

import java.util.List;

/**
 * A notification rule: when an incident of the app on the host comes in, notify the end points
 * (e-mail addresses or webhook URLs). Blank host or app match anything. Status is "true" when
 * active.
 */
public class NotificationRule {

	private Integer id;
	private String host;
	private String app;
	private List<String> endPoints;
	private String status;
	private NotificationType notificationType;

	public NotificationRule() {
	}

	public NotificationRule(String host, String app, List<String> endPoints, String status) {
		this(null, host, app, endPoints, status, null);
	}

	public NotificationRule(String host, String app, List<String> endPoints, String status, NotificationType notificationType) {
		this(null, host, app, endPoints, status, notificationType);
	}

	public NotificationRule(Integer id, String host, String app, List<String> endPoints, String status) {
		this(id, host, app, endPoints, status, null);
	}

	public NotificationRule(Integer id, String host, String app, List<String> endPoints, String status, NotificationType notificationType) {
		this.id = id;
		this.host = host;
		this.app = app;
		this.endPoints = endPoints;
		this.status = status;
		this.notificationType = notificationType;
	}

	public boolean isActive() {
		return Boolean.parseBoolean(status);
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	/**
	 * The e-mail addresses of an e-mail rule: its end points.
	 */
	public List<String> getEmails() {
		return endPoints;
	}

	public List<String> getEndPoints() {
		return endPoints;
	}

	public void setEndPoints(List<String> endPoints) {
		this.endPoints = endPoints;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public NotificationType getNotificationType() {
		return notificationType;
	}

	public void setNotificationType(NotificationType notificationType) {
		this.notificationType = notificationType;
	}
}
