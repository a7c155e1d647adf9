/*
 * Calls the root's public no-argument getContainerPolicy method by reflection, once at
 * construction, and keeps whatever object it returns.
 */
package com.wellelix.android.athena.core.policy;

/**
 * Reflective holder of the device's container policy. If the lookup fails, policy stays null.
 */
public final class ContainerPolicy {
	private Object policy = null;
	
	ContainerPolicy(Object root) {
		super();
		/*
		 * getContainerPolicy
		 */
		try {
			this.policy = root.getClass().getMethod("getContainerPolicy").invoke(root);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
