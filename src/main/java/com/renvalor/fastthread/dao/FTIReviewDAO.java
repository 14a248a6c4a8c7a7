/*
 * Declares storage for reviews keyed by a transaction id: inserts with or without email and
 * comment, two partial updates, lookups and deletes.
 */
package com.renvalor.fastthread.dao;

import com.renvalor.fastthread.entity.FTReview;

import java.util.List;

public interface FTIReviewDAO {
	void insert(String txnId, int starRating, String filePath);

	void insert(String txnId, int starRating, String email, String comment, String filePath);

	void update(String txnId, String email, String comment);

	void update(String txnId, Integer starRating, String filePath);

	List<FTReview> selectAll();

	List<FTReview> select(String txnId);

	void delete(String txnId);

	void delete();
}
