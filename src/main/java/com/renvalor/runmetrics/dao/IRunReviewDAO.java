/*
 * Data access for run reviews keyed by transaction id: insert a rating with or without contact
 * details, update either part later, select, and delete.
 */
package com.renvalor.runmetrics.dao;

import com.renvalor.runmetrics.entity.RunReview;

import java.util.List;

public interface IRunReviewDAO {

	void insert(String txnId, int starRating, String filePath);

	void insert(String txnId, int starRating, String email, String comment, String filePath);

	void update(String txnId, String email, String comment);

	void update(String txnId, Integer starRating, String filePath);

	List<RunReview> selectAll();

	List<RunReview> select(String txnId);

	void delete(String txnId);

	void delete();
}
