/* STAND-IN for the external heap analysis engine ("com.eat", not served by any registry): only the members the project calls. */
package com.eat.util.entity;

public class PaginationRequest {
	public final int pageNumber;
	public final int pageSize;

	public PaginationRequest(int pageNumber, int pageSize, String column, String order, String search) {
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}
}
