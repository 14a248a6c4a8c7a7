/* STAND-IN for the patched Eclipse Platform class the external engine needs (initfakeOsgi is no standard Eclipse API); it does nothing here. */
package org.eclipse.core.runtime;

public class Platform {
	public static void initfakeOsgi() {
	}
}
