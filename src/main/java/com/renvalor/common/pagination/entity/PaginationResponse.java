package com.renvalor.common.pagination.entity;

import java.util.List;

/**
 * One page of a report table as JSON: the rows, how many rows there are in all, and whether the
 * table could be built (else the error).
 */
public class PaginationResponse<T> {
	private Boolean status;
	private String error;
	private int recordsTotal;
	private List<T> data;

	public List<T> getData() {
		return data;
	}

	public void setData(List<T> data) {
		this.data = data;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setRecordsTotal(int recordsTotal) {
		this.recordsTotal = recordsTotal;
	}
}
