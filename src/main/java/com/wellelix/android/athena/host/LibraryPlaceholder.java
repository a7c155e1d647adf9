/*
 * Declares an empty package-private class that has no members or behavior.
 */
package com.wellelix.android.athena.host;

class LibraryPlaceholder {}
