/*
 * Declares an empty package-private class with no state or behavior.
 */
package com.wellelix.android.athena.host;

class HostPlaceholder {}
