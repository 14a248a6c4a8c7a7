/*
 * Declares the operations on reviews keyed by a transaction id: two insert forms, two partial
 * updates, reads of all reviews or one id's reviews, and single-id or full deletes.
 */
package com.renvalor.heaphero.dao;

import com.renvalor.heaphero.entity.HHReview;

import java.util.List;

public interface HHIReviewDAO {
    void insert(String txnId, int review, String fileName);

    void insert(String txnId, int review, String email, String comment, String fileName);

    void update(String txnId, String email, String comment);

    void update(String txnId,Integer starRating, String fileName);

    List<HHReview> selectAll();

    List<HHReview> select(String txnId);

    void delete(String txnId);


    void delete();

}
