package com.renvalor.entity;

/**
 * Outcome of a JSON request, written out with Gson: status, message and optional results.
 */
public class Response {

	private boolean status;
	private String message;
	private String results;

	public void setStatus(boolean status) { this.status = status; }
	public void setMessage(String message) { this.message = message; }
	public void setResults(String results) { this.results = results; }
}
