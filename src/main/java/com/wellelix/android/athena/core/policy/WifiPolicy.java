/*
 * Calls the root's public no-argument getWifiPolicy method by reflection, once at construction,
 * and keeps the object it returns.
 */
package com.wellelix.android.athena.core.policy;

/**
 * Reflective holder of the device's wifi policy. If the lookup fails, policy stays null.
 */
public final class WifiPolicy {
	private Object policy = null;
	
	WifiPolicy(Object root) {
		super();
		/*
		 * getWifiPolicy
		 */
		try {
			this.policy = root.getClass().getMethod("getWifiPolicy").invoke(root);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
