/*
 * Pairs the incidents a search found with its count statistics. Both fields start non-null, as an
 * empty list and an empty stats object, until a setter replaces them.
 */
package com.renvalor.ycrash.entity.search;

import com.renvalor.ycrash.entity.Incident;

import java.util.ArrayList;
import java.util.List;

public class IncidentsSearchResult {

	private List<Incident> incidents = new ArrayList<>();
	private SearchStats stats = new SearchStats();

	public List<Incident> getIncidents() {
		return incidents;
	}

	public void setIncidents(List<Incident> incidents) {
		this.incidents = incidents;
	}

	public SearchStats getStats() {
		return stats;
	}

	public void setStats(SearchStats stats) {
		this.stats = stats;
	}
}
