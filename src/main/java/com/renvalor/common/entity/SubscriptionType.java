package com.renvalor.common.entity;

/**
 * Plan of a bill (bill.plan_type).
 */
public enum SubscriptionType { PRO }
