/*
 * Public fields telling whether finalization was detected, with its overhead and object tree.
 */
package com.renvalor.heaphero.entity.web;

public class FinalizationResponse {
	public boolean isFinalizationDetected;
	public String finalizationOverhead;
	public String finalizationObjectTree;
}
