/*
 * Carries one table page request, filled one field at a time through setters; this class offers no
 * getters.
 */
package com.renvalor.heaphero.entity.eat;

import com.eat.util.entity.Order;

/**
 * A page request for a troubleshooting table: page, sorting, grouping.
 */
public class DataTableRequest {
	/**
	 * Stays 0 until setPageNumber is called.
	 */
	private int pageNumber;
	private int pageSize;
	private String column;
	private Order order;
	/**
	 * A Boolean, so null (never set) stays distinct from false.
	 */
	private Boolean rootNode;
	private String type;
	private String groupBy;

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public void setColumn(String column) {
		this.column = column;
	}

	public void setOrder(Order order) {
		this.order = order;
	}

	public void setRootNode(Boolean rootNode) {
		this.rootNode = rootNode;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setGroupBy(String groupBy) {
		this.groupBy = groupBy;
	}
}
