/*
 * Chooses which record list CyriZoSearchEngine filters; the other is copied unfiltered.
 */
package io.cyrizo.entity;

public enum CyriZoView {
	TABLE_VIEW, TEXT_VIEW
}
