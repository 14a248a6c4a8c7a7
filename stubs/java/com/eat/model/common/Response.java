/* STAND-IN for the external heap analysis engine ("com.eat", not served by any registry): only the members the project calls. */
package com.eat.model.common;

import java.util.List;

/** An answer of the engine: a result or a list of results, and whether it succeeded. */
public class Response<T> {
	private final boolean status;
	private final T result;
	private final List<T> results;

	public Response(boolean status, T result, List<T> results) {
		this.status = status;
		this.result = result;
		this.results = results;
	}

	public boolean getStatus() {
		return status;
	}

	public T getResult() {
		return result;
	}

	public List<T> getResults() {
		return results;
	}
}
