package com.renvalor.ycrash.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A record of the file-backed LocalStorageDAO: an id and positional string values, stored as JSON.
 */
public class UniversalObject {

	private Integer id;
	private List<String> values = new ArrayList<>();

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Sets the value at index, growing the list with nulls where needed.
	 */
	public void addListValue(int index, String value) {
		while (values.size() <= index) {
			values.add(null);
		}
		values.set(index, value);
	}

	public String getListValue(int index) {
		return (values != null && index < values.size()) ? values.get(index) : null;
	}

	/**
	 * Takes over the values of the other record; the id stays.
	 */
	public void update(UniversalObject other) {
		this.values = new ArrayList<>(other.values);
	}
}
