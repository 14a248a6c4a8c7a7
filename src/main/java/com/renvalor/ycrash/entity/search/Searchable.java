package com.renvalor.ycrash.entity.search;

import com.renvalor.fastthread.search.MatchCriteria;
import com.renvalor.ycrash.entity.metadata.MetaData;
import com.renvalor.ycrash.entity.notes.Notes;

/**
 * One incident directory with its metadata and notes, as searched on the recent incidents
 * dashboard.
 */
public class Searchable {

	private String storagePath;
	private MetaData metaData;
	private Notes notes;

	public Searchable(String storagePath) {
		this.storagePath = storagePath;
	}

	/**
	 * Case-insensitive match of the word in the app name, host name, process id, tags or storage
	 * path.
	 */
	public Boolean contains(String word) {
		if (metaData != null && (MatchCriteria.isMatch(metaData.getAppName(), word, MatchCriteria.NONE)
				|| MatchCriteria.isMatch(metaData.getHostName(), word, MatchCriteria.NONE)
				|| MatchCriteria.isMatch(metaData.getProcessId(), word, MatchCriteria.NONE))) {
			return Boolean.TRUE;
		}
		if (notes != null && MatchCriteria.isMatch(notes.getTags(), word, MatchCriteria.NONE)) {
			return Boolean.TRUE;
		}
		return MatchCriteria.isMatch(storagePath, word, MatchCriteria.NONE);
	}

	public String getStoragePath() {
		return storagePath;
	}

	public MetaData getMetaData() {
		return metaData;
	}

	public void setMetaData(MetaData metaData) {
		this.metaData = metaData;
	}

	public Notes getNotes() {
		return notes;
	}

	public void setNotes(Notes notes) {
		this.notes = notes;
	}
}
