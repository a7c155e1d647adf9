package com.wellelix.android.athena.core;

/**
 * A package-private class with only an empty constructor and no members.
 */
class Sentinel {

	Sentinel() {
	}

}
