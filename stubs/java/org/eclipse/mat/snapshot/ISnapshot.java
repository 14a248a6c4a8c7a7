/* STAND-IN for Eclipse MAT's snapshot interface (not served here): the project only passes it around. */
package org.eclipse.mat.snapshot;

public interface ISnapshot {
}
