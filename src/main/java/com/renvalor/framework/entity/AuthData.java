package com.renvalor.framework.entity;

import com.renvalor.common.entity.APIAccessData;

/**
 * Outcome of an API key check. apiAccessData is set only when the key was found in the database.
 */
public class AuthData {

	private boolean authorized;
	private APIAccessData apiAccessData;

	public AuthData(Boolean authorized, APIAccessData apiAccessData) {
		this.authorized = authorized;
		this.apiAccessData = apiAccessData;
	}

	public boolean isAuthorized() {
		return authorized;
	}

	public APIAccessData getApiAccessData() {
		return apiAccessData;
	}
}
