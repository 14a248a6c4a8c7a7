/*
 * Mark stored on records, elements and text-view lines; unset means null.
 */
package io.cyrizo.entity;

public enum Highlight {
	ERROR, ERROR_WITHOUT_ICON
}
