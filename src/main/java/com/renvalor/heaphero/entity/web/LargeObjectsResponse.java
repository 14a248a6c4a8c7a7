/*
 * Holds the large-object text, which is empty by default, and page details keyed by counter.
 */
package com.renvalor.heaphero.entity.web;

import com.renvalor.heaphero.api.pojo.PageDetail;

import java.util.HashMap;
import java.util.Map;

public class LargeObjectsResponse {
	
	public String largeObjects = "";
	
	public Map<Integer, PageDetail> objectDetails;
	
	public void addObjectDetail(int counter, PageDetail pageDetail) {
		// The map is created on the first add; a repeated counter replaces the earlier entry.
		if(objectDetails == null) {
			objectDetails = new HashMap<>();
		}
		this.objectDetails.put(counter, pageDetail);
	}
}
