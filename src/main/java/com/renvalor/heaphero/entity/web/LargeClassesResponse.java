package com.renvalor.heaphero.entity.web;

import com.renvalor.heaphero.api.pojo.PageDetail;

import java.util.Map;

/**
 * Rows of the large classes table and, per row id, the detail page of that class.
 */
public class LargeClassesResponse {
	public String buildLargeClasses;
	public Map<Integer, PageDetail> classDetails;

	public Map<Integer, PageDetail> getClassDetails() {
		return classDetails;
	}
}
