package com.renvalor.diamondgc.api.pojo;

/**
 * Allocation stall section of the API response; no field is filled yet.
 */
public class AllocationStall {
}
